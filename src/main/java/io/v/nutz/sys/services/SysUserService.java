/*
 * Entity service for sys_user, with its dao injected by field. Calling clearCache empties the
 * sys_user cache through @CacheRemoveAll, since its body is empty.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;

@IocBean(fields = "dao")
@CacheDefaults(cacheName = "sys_user")
public class SysUserService extends ViService<Sys_user> {

    @CacheRemoveAll
    public void clearCache() {
    }
}
