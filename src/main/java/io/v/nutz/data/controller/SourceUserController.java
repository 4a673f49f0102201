/*
 * Serves the page and endpoints for source users held in user_source. It offers a filtered, paged
 * listing joined to sys_unit for the unit name and code, a pull from the source, and deletion by
 * ids or by pull time. Pulls and deletions go through SourceUserService and require the data.user
 * permission.
 */
package io.v.nutz.data.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.service.SourceUserService;
import io.v.nutz.lang.Carry;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.aop.interceptor.async.Async;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.springframework.util.StringUtils;

@At("/platform/data/user")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class SourceUserController {
    @Inject
    private SourceUserService sourceUserService;

    @At("")
    @Ok("beetl:/platform/data/user/SourceUser.html")
    @RequiresPermissions("data.user")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String unitId, String personType, String userState, String importDate) {
        // $condition is replaced by the CndPlus built below from the page form and the filters.
        Sql sql = Sqls.create("""
                SELECT
                	u.pullTime,
                	date_format(u.pullTime,'%Y-%m-%d') importDate,
                	u.id,
                	u.unitid,
                	u.loginname,
                	u.username,
                	u.sex,
                	u.idcard,
                	u.birthday,
                	u.mobile,
                	u.personType,
                	u.userState,
                	un.`name` unitname,
                	un.unitcode 
                FROM
                	`user_source` u
                	LEFT JOIN sys_unit un ON u.unitid = un.id 
                $condition
                """);
        pageForm.defaultSortDesc("pullTime");
        CndPlus cnd = CndPlus.create();
        cnd.and(pageForm);
        cnd.andExcludeEmpty("unitid", "=", unitId);
        cnd.andExcludeEmpty("personType", "=", personType);
        cnd.andExcludeEmpty("userState", "=", userState);
        // The import-date filter compares the calendar day of pullTime with importDate, the same
        // yyyy-MM-dd form as the importDate column in the result.
        Carry.IF(StringUtils.isEmpty(importDate))
                .fail(() -> cnd.and("DATE(u.pullTime)", "=", importDate));
        sql.setCondition(cnd);
        return sourceUserService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user")
    public Object pull(Boolean isIncrement) {
        // isIncrement is passed straight to the service, and the endpoint returns no data.
        sourceUserService.pullSourceData(isIncrement);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user")
    public Object delete(String[] ids) {
        // Removes every row whose id is in ids.
        sourceUserService.clear(Cnd.where("id", "in", ids));
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user")
    @Async
    public Object deleteUser(String sourceTime) {
        sourceUserService.clear(Cnd.where("pullTime", "=", sourceTime));
        return null;
    }
}
