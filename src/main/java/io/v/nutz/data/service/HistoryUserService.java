/*
 * Reads user_history rows through the generic entity service, whose dao is injected into the
 * inherited field by fields = "dao". A login name with no changes gives an empty list.
 */
package io.v.nutz.data.service;

import io.v.nutz.data.models.User_history;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(fields = "dao")
public class HistoryUserService extends ViService<User_history> {

    /**
     * 某用户的变更记录，最新的在前
     */
    public List<User_history> historyUsers(String loginname) {
        return query(Cnd.where("loginname", "=", loginname).desc("changeTime"));
    }
}
