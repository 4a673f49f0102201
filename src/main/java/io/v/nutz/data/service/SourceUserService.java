/*
 * Moves source-system users into the local roster in two steps. pullSourceData copies them from
 * the source database into user_source as a batch stamped with one pullTime, and updateSysUser
 * later applies a chosen batch to sys_user. Roster rows are matched by loginname: a missing one is
 * inserted, and an existing one has only the chosen columns compared and overwritten. Each insert
 * or actual change also writes a User_history row through HistoryUserService.
 */
package io.v.nutz.data.service;

import cn.hutool.core.bean.BeanUtil;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.constant.SourceData;
import io.v.nutz.data.models.User_history;
import io.v.nutz.data.models.User_source;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;

@IocBean(fields = "dao")
public class SourceUserService extends ViService<User_source> {
    /**
     * 花名册中可由源数据更新的列
     */
    private static final String[] COLUMNS = {"unitid", "username", "sex", "idcard", "birthday", "mobile", "personType", "userState"};

    @Inject
    private SysUserService sysUserService;
    @Inject
    private HistoryUserService historyUserService;

    /**
     * 把源系统的用户作为一批拉取到 user_source；增量拉取只取上一批之后有更新的用户
     */
    public void pullSourceData(Boolean isIncrement) {
        // Null or false means a full pull. Otherwise the row with the newest pullTime marks where
        // the last batch ended; an empty user_source also falls back to a full pull.
        User_source latest = Boolean.TRUE.equals(isIncrement) ? fetch(Cnd.orderBy().desc("pullTime")) : null;
        List<User_source> users = SourceData.users(latest == null ? null : latest.getPullTime());
        // Drops the milliseconds, e.g. 1700000000123 becomes 1700000000000, so the stored batch
        // time equals the second-resolution sourceTime string later passed to updateSysUser.
        Date pullTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        users.forEach(user -> user.setPullTime(pullTime));
        dao().insert(users);
    }

    /**
     * 用 pullTime 为 sourceTime 的一批数据更新花名册，并记录变更
     */
    public void updateSysUser(String sourceTime, String sourceType, String[] columnNames, String partGroupId, boolean isInvert) {
        CndPlus cnd = CndPlus.create();
        cnd.and("pullTime", "=", sourceTime);
        cnd.andExcludeEmpty("personType", "=", sourceType);
        // isInvert turns the unit filter into its complement: partGroupId "a" with isInvert true
        // selects every batch row whose unitid is not "a". A blank partGroupId drops the filter
        // either way.
        cnd.andExcludeEmpty("unitid", isInvert ? "!=" : "=", partGroupId);
        String[] columns = Lang.isEmpty(columnNames) ? COLUMNS : columnNames;
        for (User_source source : query(cnd)) {
            Sys_user user = sysUserService.fetch(Cnd.where("loginname", "=", source.getLoginname()));
            String changeType = null;
            if (user == null) {
                user = BeanUtil.copyProperties(source, Sys_user.class);
                sysUserService.insert(user);
                changeType = "新增";
            } else {
                // Only the chosen columns are compared, using Objects.equals so two nulls count as
                // equal. Any number of differences still produce a single update and one history
                // row.
                for (String column : columns) {
                    Object value = BeanUtil.getFieldValue(source, column);
                    if (!Objects.equals(value, BeanUtil.getFieldValue(user, column))) {
                        BeanUtil.setFieldValue(user, column, value);
                        changeType = "修改";
                    }
                }
                if (changeType != null) {
                    sysUserService.update(user);
                }
            }
            if (changeType != null) {
                // Copied after the insert or update, so the history holds the new values, e.g. the
                // changed mobile rather than the old one.
                User_history history = BeanUtil.copyProperties(user, User_history.class);
                history.setChangeType(changeType);
                history.setChangeTime(new Date());
                historyUserService.insert(history);
            }
        }
    }
}
