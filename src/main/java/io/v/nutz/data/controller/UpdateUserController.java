/*
 * Backs an authenticated roster-update page. pageData lists users joined with their latest history
 * record and applies optional filters. latelyUpdateTimes reports recent source pulls. update and
 * clearHistory hand the work to the services. updateBirthday fills in missing birthdays from ID
 * card numbers using a small thread pool. The page and the three write endpoints also require the
 * data.user.update permission.
 */
package io.v.nutz.data.controller;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.SyncFinisher;
import cn.hutool.core.util.IdcardUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.service.HistoryUserService;
import io.v.nutz.data.service.SourceUserService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * @Description 花名册更新 Controller
 */
@At("/platform/data/user/update")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class UpdateUserController {

    @Inject private HistoryUserService historyUserService;
    @Inject private SourceUserService sourceUserService;
    @Inject private SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/data/user/UpdateUser.html")
    @RequiresPermissions("data.user.update")
    public void index(){}

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String unitId, String personType, String userState, String changeDate, String changeType){
        // The LEFT JOIN keeps users who have no history row. For those users changeType and
        // changeTime are null and hasHis is FALSE. The $condition placeholder is filled by the
        // condition set a few lines below.
        Sql sql = Sqls.create("SELECT\n" +
                "	u.*,his.changeType,his.changeTime,IF(his.id is null,FALSE,TRUE) hasHis,TRUE as flag\n" +
                "FROM\n" +
                "	`user` u\n" +
                "LEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
                "$condition\n");
        // Descending change time is set as the default sort, so the most recently changed users
        // come first.
        pageForm.defaultSortDesc("his.changeTime");
        CndPlus cnd = CndPlus.create();
        cnd.and(pageForm); //基本分页查询
        cnd.andExcludeEmpty("u.unitid", "=", unitId);
        cnd.andExcludeEmpty("u.personType", "=", personType);
        cnd.andExcludeEmpty("u.userState", "=", userState);
        // Only the date part of changeTime is compared, so a day value matches a change at any
        // time on that day.
        cnd.andExcludeEmpty("Date(his.changeTime)", "=", changeDate);
        cnd.andExcludeEmpty("his.changeType", "=", changeType);
        sql.setCondition(cnd);

        return historyUserService.list(pageForm, sql);
    }

    /**
     * @Description 最近更新花名册日期
     */
    @At
    @ViReturn
    public Object latelyUpdateTimes(){
        // Counts source rows per distinct pullTime, leaving out rows with no pullTime. It keeps
        // the five newest pulls.
        Sql sql = Sqls.create("SELECT\n" +
                "	pullTime pullTime,\n" +
                "	count( 1 ) num\n" +
                "FROM\n" +
                "	`user_source`\n" +
                "WHERE\n" +
                "	pullTime IS NOT NULL\n" +
                "GROUP BY\n" +
                "	pullTime\n" +
                "ORDER BY\n" +
                "	pullTime DESC\n" +
                "	LIMIT 5\n");
        return historyUserService.listMap(sql);
    }

    @At
    @ViReturn
    public Object historyUsers(String loginname){
        return historyUserService.historyUsers(loginname);
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object update(String sourceTime, String sourceType, @Param("columnNames") String[] columnNames,
                         @Param("partGroupId") String partGroupId, @Param("isInvert") boolean isInvert){
        // The endpoint returns null, so callers get no data back, only success or failure.
        sourceUserService.updateSysUser(sourceTime, sourceType, columnNames, partGroupId, isInvert);
        return null;
    }

    /**
     * @Description 更新生日
     **/
    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object updateBirthday(){
        // Only users with a non-empty ID card and a missing birthday are selected, so running this
        // again skips users whose birthday is already filled.
        Sql sql = Sqls.create("SELECT\n" +
                "	id,\n" +
                "	idcard\n" +
                "FROM\n" +
                "	sys_user\n" +
                "WHERE\n" +
                "	idcard IS NOT NULL\n" +
                "	AND idcard != ''\n" +
                "	AND (\n" +
                "	birthday IS NULL\n" +
                "	OR birthday = '')\n");
        List<Sys_user> userList = sysUserService.listEntity(sql);
        List<Sys_user> updateList = new ArrayList<>(userList.size());
        userList.forEach(v -> {
            // Card numbers that fail validation are skipped, and those users keep an empty
            // birthday.
            boolean isCard = IdcardUtil.isValidCard(v.getIdcard());

            if(isCard) {
                String birthday = IdcardUtil.getBirthDate(v.getIdcard()).toDateStr();
                // The new entity carries only the id and birthday, so updateIgnoreNull writes just
                // the birthday column.
                updateList.add(new Sys_user().setId(v.getId()).setBirthday(birthday));
            }
        });
        SyncFinisher syncFinisher = new SyncFinisher(5);//5个线程
        // For example, 12 pending updates split into batches of 5, 5 and 2. Each batch becomes one
        // worker on the 5-thread finisher.
        List<List<Sys_user>> splitList = CollectionUtil.split(updateList, 5);//每批5条更新
        for (int i = 0; i < splitList.size(); i++) {
            // The lambda needs an effectively final copy of the loop index.
            int finalI = i;
            syncFinisher.addWorker(() -> sysUserService.updateIgnoreNull(splitList.get(finalI)));
        }
        // start waits until every worker has finished, then stop shuts the thread pool down.
        syncFinisher.start();
        syncFinisher.stop();
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object clearHistory(){
        // All clearing is done by the history service, and the response carries no data.
        historyUserService.clear();
        return null;
    }
}
