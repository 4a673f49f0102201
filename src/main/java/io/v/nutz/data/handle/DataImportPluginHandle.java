/*
 * Enumerates the plugins an import can run after writing a row. Each constant carries its location
 * and implements carry, which receives the row map.
 */
package io.v.nutz.data.handle;

import io.v.nutz.sys.services.SysUserRoleService;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.nutz.boot.AppContext;
import org.nutz.ioc.Ioc;

/**
 * 数据导入插件，按 location 顺序执行；map 中 chain 为将写入的行数据，pk 为该行主键
 */
@Getter
@AllArgsConstructor
public enum DataImportPluginHandle {
    /**
     * 给导入的用户（pk 为 sys_user 的 id）授予设置 data.import.roleId 指定的角色
     */
    USER_ROLE(1) {
        @Override
        public void carry(Map<String, Object> map) {
            // The enum is not an IoC bean, so the service and the role setting are fetched from
            // the default AppContext on each call. addRole skips a user who already holds the
            // role.
            Ioc ioc = AppContext.getDefault().getIoc();
            String roleId = AppContext.getDefault().getConf().get("data.import.roleId");
            ioc.get(SysUserRoleService.class).addRole(String.valueOf(map.get("pk")), roleId);
        }
    };

    private final int location;

    public abstract void carry(Map<String, Object> map);
}
