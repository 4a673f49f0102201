/*
 * Maps sys_unit rows, each pointing at its parent unit through parentId. The string key id is
 * filled by evaluating uuid() before an insert.
 */
package io.v.nutz.sys.models;

import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 单位；child 只用于单位树，不是表的列
 */
@Data
@Table("sys_unit")
public class Sys_unit {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String parentId;
    @Column
    private String name;
    @Column
    private String unitcode;
    @Column
    private Integer unitlevel;
    @Column
    private Integer location;
    @Column
    private Boolean hasChildren;
    private List<Sys_unit> child;
}
