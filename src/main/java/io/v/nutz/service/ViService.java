/*
 * Extends Nutz's NameEntityService with raw Sql queries whose rows come back as Records, NutMaps
 * or entities of T. It also returns paged lists as a map of total and list. Every query funnels
 * through execute, which runs the Sql on the service's Dao and reads the list the callback filled.
 * IoC uses the no-argument constructor and injects the dao field; the other constructor is for
 * code that builds a service for a given entity type.
 */
package io.v.nutz.service;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.service.NameEntityService;

/**
 * 基础 Service：Nutz 的实体 Service 加上 Sql 查询与分页
 */
@IocBean(fields = "dao")
public class ViService<T> extends NameEntityService<T> {

    public ViService() {
    }

    public ViService(Dao dao, Class<T> entityType) {
        super(dao, entityType);
    }

    public List<Record> list(Sql sql) {
        return execute(sql.setCallback(Sqls.callback.records()), Record.class);
    }

    public List<NutMap> listMap(Sql sql) {
        return execute(sql.setCallback(Sqls.callback.maps()), NutMap.class);
    }

    public List<T> listEntity(Sql sql) {
        // setEntity tells the entities callback how to map each row onto T.
        return execute(sql.setCallback(Sqls.callback.entities()).setEntity(getEntity()), getEntityClass());
    }

    public NutMap list(PageForm pageForm, Sql sql) {
        // The count runs before the pager is attached, so total is the full row count: 25 rows
        // with page size 10 give total 25 and a list of at most 10.
        long total = Daos.queryCount(dao(), sql);
        sql.setPager(pager(pageForm));
        return NutMap.NEW().setv("total", total).setv("list", list(sql));
    }

    public NutMap list(PageForm pageForm, Cnd cnd) {
        return NutMap.NEW().setv("total", count(cnd)).setv("list", query(cnd, pager(pageForm)));
    }

    public T insert(T obj) {
        return dao().insert(obj);
    }

    public void insert(String tableName, Chain chain) {
        dao().insert(tableName, chain);
    }

    public int update(T obj) {
        return dao().update(obj);
    }

    public int updateIgnoreNull(Object obj) {
        return dao().updateIgnoreNull(obj);
    }

    private Pager pager(PageForm pageForm) {
        return dao().createPager(pageForm.getPageNumber(), pageForm.getPageSize());
    }

    private <E> List<E> execute(Sql sql, Class<E> type) {
        dao().execute(sql);
        return sql.getList(type);
    }
}
