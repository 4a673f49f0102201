/*
 * Starts the NutzBoot application. As an IoC bean created at startup, it runs the schema script
 * through its own Dao. It then publishes two beans built in code: the upload adaptor and a generic
 * Sys_unit service. The static execute can run a script against any Dao, and the test harness uses
 * it that way.
 */
package io.v.nutz;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_unit;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 * 启动类：建表，并声明控制器用到的 ioc bean（Shiro 注解由 Nutz 默认动作链中的 NutShiroProcessor 检查）
 */
@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    public static void main(String[] args) {
        new NbApp().run();
    }

    /**
     * IoC calls this after injecting the dao field, because of create = "init", so the schema
     * script runs each time this bean is created.
     */
    public void init() {
        execute(dao, "db/schema.sql");
    }

    /**
     * 逐条执行一个 SQL 脚本
     */
    public static void execute(Dao dao, String path) {
        // Splitting on every semicolon means no statement in the script may contain one inside a
        // literal or a body. The blank piece after the last semicolon is skipped by the check
        // below.
        for (String statement : Files.read(path).split(";")) {
            if (!Strings.isBlank(statement)) {
                dao.execute(Sqls.create(statement));
            }
        }
    }

    @IocBean(name = "fileUpload")
    public UploadAdaptor fileUpload() {
        return new UploadAdaptor(System.getProperty("java.io.tmpdir") + "/vnutz-upload");
    }

    @IocBean(name = "Sys_unit")
    public ViService<Sys_unit> sysUnitService() {
        return new ViService<>(dao, Sys_unit.class);
    }
}
