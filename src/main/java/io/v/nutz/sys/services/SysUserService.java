package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;

@IocBean(args = "refer:dao")
@CacheDefaults(cacheName = "sys_user")
public class SysUserService extends ViService<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }

    @CacheRemoveAll
    public void clearCache() {
    }
}
