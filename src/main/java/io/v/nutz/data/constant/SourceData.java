/*
 * Reads units and users from the source system's database through a Dao that is built once, on
 * first use, from the source.jdbc settings of the running application. Both readers go through
 * query, which runs a SELECT over the whole table with an optional condition and maps the rows
 * onto the given entity type.
 */
package io.v.nutz.data.constant;

import io.v.nutz.data.models.User_source;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_unit;

import java.util.Date;
import java.util.List;

import org.nutz.boot.AppContext;
import org.nutz.dao.Cnd;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.nutz.ioc.impl.PropertiesProxy;

/**
 * 源系统（数据中心）的最新数据，按设置 source.jdbc.* 连接源系统的数据库读取
 */
public class SourceData {
    private static Dao dao;

    public static List<Sys_unit> units() {
        return query("unit", Sys_unit.class, null);
    }

    /**
     * 源系统的用户；since 不为空时只取 updateTime 晚于它的
     */
    public static List<User_source> users(Date since) {
        // Incremental pulls pass the pullTime of the previous batch as since; the test's full pull
        // with null returns every source row.
        return query("`user`", User_source.class, since == null ? null : Cnd.where("updateTime", ">", since));
    }

    private static <T> List<T> query(String table, Class<T> type, Condition cnd) {
        return new ViService<>(dao(), type).listEntity(Sqls.create("SELECT * FROM " + table + " $condition").setCondition(cnd));
    }

    /**
     * Synchronized so that concurrent first calls build a single Dao. It needs
     * AppContext.getDefault() to hold a started application's conf, and the password setting is
     * optional.
     */
    public static synchronized Dao dao() {
        if (dao == null) {
            PropertiesProxy conf = AppContext.getDefault().getConf();
            SimpleDataSource dataSource = new SimpleDataSource();
            dataSource.setJdbcUrl(conf.get("source.jdbc.url"));
            dataSource.setUsername(conf.get("source.jdbc.username"));
            dataSource.setPassword(conf.get("source.jdbc.password", ""));
            dao = new NutDao(dataSource);
        }
        return dao;
    }
}
