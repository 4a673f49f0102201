/*
 * Writes user-role pairs into sys_user_role through the injected Dao. addRole counts the pair
 * first and inserts only when the count is zero, so repeated calls leave one row.
 */
package io.v.nutz.sys.services;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SysUserRoleService {
    @Inject
    private Dao dao;

    /**
     * 给用户授予角色，已有则不重复授予
     */
    public void addRole(String userId, String roleId) {
        if (dao.count("sys_user_role", Cnd.where("userId", "=", userId).and("roleId", "=", roleId)) == 0) {
            dao.insert("sys_user_role", Chain.make("userId", userId).add("roleId", roleId));
        }
    }
}
