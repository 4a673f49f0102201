/*
 * Calling clearCache empties the sys_role cache through the wkcache @CacheRemoveAll annotation;
 * the method body itself does nothing.
 */
package io.v.nutz.sys.services;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;

@IocBean
@CacheDefaults(cacheName = "sys_role")
public class SysRoleService {

    @CacheRemoveAll
    public void clearCache() {
    }
}
