/*
 * Maps user_source rows: the Sys_user columns plus pullTime. SourceUserService stamps one
 * second-resolution pullTime per pull and later selects a batch by it.
 */
package io.v.nutz.data.models;

import io.v.nutz.sys.models.Sys_user;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

/**
 * 从源系统拉取的一批用户，同一批的 pullTime 相同
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("user_source")
public class User_source extends Sys_user {
    @Column
    private Date pullTime;
}
