/*
 * Maps user_history rows: every Sys_user column plus changeType and changeTime. SourceUserService
 * writes one per added or changed user, copied from the roster row.
 */
package io.v.nutz.data.models;

import io.v.nutz.sys.models.Sys_user;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

/**
 * 花名册变更记录：变更后的用户数据、变更类型与时间
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("user_history")
public class User_history extends Sys_user {
    @Column
    private String changeType;
    @Column
    private Date changeTime;
}
