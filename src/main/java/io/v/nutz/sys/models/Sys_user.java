/*
 * Maps sys_user rows keyed by a string id that is filled by evaluating uuid() before insert.
 * loginname is the column that imports and source updates match on, and setters return the object
 * so calls can be chained.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 用户（花名册）
 */
@Data
@Accessors(chain = true)
@Table("sys_user")
public class Sys_user {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String loginname;
    @Column
    private String username;
    @Column
    private String unitid;
    @Column
    private String sex;
    @Column
    private String idcard;
    @Column
    private String birthday;
    @Column
    private String mobile;
    @Column
    private String personType;
    @Column
    private String userState;
}
