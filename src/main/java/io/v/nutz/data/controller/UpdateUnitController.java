/*
 * Maintains the sys_unit organisation tree. It syncs the table with the source unit list, pages,
 * adds, edits and deletes units, and builds the nested tree for display. Adds, deletes and the
 * sync also set the hasChildren flag of the parents they affect, and deleting a unit also deletes
 * all its descendants. Unit codes are checked for uniqueness before each add and edit.
 */
package io.v.nutz.data.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.constant.SourceData;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.AsyncService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.services.SysDqService;
import io.v.nutz.sys.services.SysGxService;
import io.v.nutz.sys.services.SysUnitClassService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/data/unit")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class UpdateUnitController {
    private static final Log log = Logs.get();
    @Inject("Sys_unit")
    private ViService<Sys_unit> sysUnitService;
    @Inject
    private SysUnitClassService sysUnitClassService;
    @Inject
    private SysDqService sysDqService;
    @Inject
    private SysGxService sysGxService;
    @Inject
    private Dao dao;

    @Inject
    private AsyncService asyncService;

    @At("")
    @Ok("beetl:/platform/data/unit/UpdateUnit.html")
    @RequiresPermissions("data.user.update")
    public void index() {
    }

    /**
     * Merges SourceData.units into sys_unit: units whose id already exists are updated and the
     * rest are inserted, then hasChildren is set on every unit that has at least one child.
     */
    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object dataUpdate() {
        List<Sys_unit> sys_units = sysUnitService.query();//sys_unit 数据表中的数据
        // ids is a List, so each contains check below scans all existing ids.
        List<String> ids = sys_units.stream().map(Sys_unit::getId).collect(Collectors.toList());
        List<Sys_unit> units = SourceData.units();//最新的源单位数据
        for (Sys_unit unit : units) {
            if (ids.contains(unit.getId())) {
                //不把 null 值更新到数据库中去，也就是说 拉取的最新数据中如果有 null 值的话，就不更新到数据库中去
                sysUnitService.updateIgnoreNull(unit);
            } else {
                Map<String, Object> beanMap = BeanUtil.beanToMap(unit);
                // child holds nested units set by the tree builder and is removed so that it is
                // not written as a column.
                beanMap.remove("child");
                sysUnitService.insert("sys_unit", Chain.from(beanMap));
            }
        }

        // 维护 HasChildren 字段
        List<Sys_unit> allUnits = sysUnitService.query();
        // This pass only turns the flag on, so a unit already marked true with no children left
        // keeps true.
        allUnits.forEach(v -> {
            if (sysUnitService.count(Cnd.where("parentId", "=", v.getId())) > 0) {
                v.setHasChildren(true);
                sysUnitService.update(v);
            }
        });
        return null;
    }

    @At
    @ViReturn
    public Object pageData(String parentId,PageForm pageForm) {
        CndPlus cnd = CndPlus.create();
        cnd.andExcludeEmpty("parentId", "=", parentId);
        return sysUnitService.list(pageForm, cnd);
    }

    @At
    @ViReturn
    public Object findOne(String id) {
        return sysUnitService.fetch(id);
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object doAdd(Sys_unit sys_unit) {
        // The new unit's code must not match any stored unit.
        if (sysUnitService.count(Cnd.where("unitcode", "=", sys_unit.getUnitcode())) > 0) {
            return Result.error("单位代码已存在");
        }
        // The parent is marked as having children before the child row is inserted.
        sysUnitService.update(Chain.make("hasChildren", true), Cnd.where("id", "=", sys_unit.getParentId()));
        sysUnitService.insert(sys_unit);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object doEdit(Sys_unit sys_unit) {
        // The edited unit itself is excluded, so keeping its own code passes the check.
        if (sysUnitService.count(Cnd.where("unitcode", "=", sys_unit.getUnitcode()).and("id", "!=", sys_unit.getId())) > 0) {
            return Result.error("单位代码已存在");
        }
        sysUnitService.update(sys_unit);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("data.user.update")
    public Object doDelete(String id) {
        Sys_unit unit = sysUnitService.fetch(id);
        if (unit == null) {
            return null;
        }
        // Counts the siblings that remain: for a parent with children A and B, deleting A gives 1
        // and the flag stays true, while deleting B afterwards gives 0 and clears it.
        int count = sysUnitService.count(Cnd.where("parentId", "=", unit.getParentId()).and("id", "!=", id));
        sysUnitService.update(Chain.make("hasChildren", count > 0), Cnd.where("id", "=", unit.getParentId()));
        delete(id);
        return null;
    }

    /**
     * Deletes depth-first: each child's subtree is removed, then the rows under this parent, then
     * the unit itself.
     */
    private void delete(String id) {
        Cnd cnd = Cnd.where("parentId", "=", id);
        List<Sys_unit> units = sysUnitService.query(cnd);
        for (Sys_unit unit : units) {
            delete(unit.getId());
        }
        sysUnitService.clear(cnd);
        sysUnitService.delete(id);
    }

    @At
    public Object getUnitTreeData() {
        try {
            List list = new ArrayList<>();
            Sys_unit school = sysUnitService.fetch("0");
            school.setChild(child(school.getId()));
            list.add(school);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取单位信息失败");
        }
    }


    /**
     * Fetches the direct children and fills each one's child list by calling itself through
     * asyncService.exe2, which means one query per unit in the tree.
     */
    private List<Sys_unit> child(String parentId) {
        List<Sys_unit> units = sysUnitService.query(Cnd.where("parentId", "=", parentId));
        asyncService.exe2(units, item -> {
            Sys_unit unit = (Sys_unit) item;
            unit.setChild(child(unit.getId()));
        });
        return units;
    }


    @At
    @Ok("json")
    public Object getUnit2() {
        try {
            // Returns the units at level 2 in location order; failures are logged and answered
            // with an error result.
            return Result.success().addData(sysUnitService.query(Cnd.where("unitlevel", "=", 2).asc("location")));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Result.error();
        }
    }
}
