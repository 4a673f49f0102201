/*
 * Tests the unit endpoints under URL by seeding a small sys_unit tree, calling an endpoint through
 * call, and checking the stored rows or the JSON answer. dao reads and writes the unit table
 * directly, while source holds the rows that dataUpdate imports; both are cleared before each test
 * so no test sees another's rows.
 */
package io.v.nutz;

import static io.v.nutz.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

class UnitTest {
    static final String URL = "/platform/data/unit/";

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    /** The tree 0 > a > a1, with b under 0; the unitcode of a unit is its id in capitals. */
    @BeforeEach
    void units() {
        dao.clear("sys_unit");
        source.clear("unit");
        // a and b both sit at level 2 with location 2 and 1, so ordering by location puts b before
        // a, which getUnit2 expects.
        unit("0", null, 1, 1);
        unit("a", "0", 2, 2);
        unit("b", "0", 2, 1);
        unit("a1", "a", 3, 1);
    }

    static void unit(String id, String parentId, int unitlevel, int location) {
        dao.insert("sys_unit", Chain.make("id", id).add("parentId", parentId).add("name", id)
                .add("unitcode", id.toUpperCase()).add("unitlevel", unitlevel).add("location", location));
    }

    static Record fetch(String id) {
        return dao.fetch("sys_unit", Cnd.where("id", "=", id));
    }

    static boolean hasChildren(String id) {
        // The flag is stored as an integer and only 1 counts as set.
        return fetch(id).getInt("hasChildren") == 1;
    }

    @Test
    void dataUpdateAddsAndUpdatesWithoutNullsAndMarksParents() {
        // The null unitcode checks that an imported null keeps the stored value "A" rather than
        // overwriting it; b1 is new under b, so b must gain its children flag.
        source.insert("unit", Chain.make("id", "a").add("parentId", "0").add("name", "A2").add("unitcode", null));
        source.insert("unit", Chain.make("id", "b1").add("parentId", "b").add("name", "B1").add("unitcode", "B1"));
        call(URL + "dataUpdate");
        assertEquals("A2", fetch("a").getString("name"));
        assertEquals("A", fetch("a").getString("unitcode"));
        assertEquals("b", fetch("b1").getString("parentId"));
        assertTrue(hasChildren("b"));
        assertFalse(hasChildren("b1"));
    }

    @Test
    void pageDataListsTheUnitsUnderAParent() {
        // Unit 0 has two children, a and b, so with pageSize 1 the total is 2 while the list holds
        // 1.
        NutMap page = call(URL + "pageData", "parentId", "0", "pageSize", 1).getAs("data", NutMap.class);
        assertEquals(2, page.getInt("total"));
        assertEquals(1, page.getList("list", NutMap.class).size());
    }

    @Test
    void findOneAnswersTheUnit() {
        assertEquals("A1", call(URL + "findOne", "id", "a1").getAs("data", NutMap.class).getString("unitcode"));
    }

    @Test
    void doAddRefusesAUnitcodeInUse() {
        // The first add with code N succeeds; the repeat is refused and the count stays 1.
        assertEquals(0, call(URL + "doAdd", "parentId", "b", "unitcode", "N").getInt("code"));
        assertEquals("单位代码已存在", call(URL + "doAdd", "parentId", "b", "unitcode", "N").getString("msg"));
        assertEquals(1, dao.count("sys_unit", Cnd.where("unitcode", "=", "N")));
        assertTrue(hasChildren("b"));
    }

    @Test
    void doEditSavesAndRefusesAnotherUnitsCode() {
        // A belongs to unit a, so b may not take it; the next edit keeps b's own code B, which
        // must not count as a clash.
        assertEquals("单位代码已存在", call(URL + "doEdit", "id", "b", "unitcode", "A").getString("msg"));
        call(URL + "doEdit", "id", "b", "parentId", "0", "unitcode", "B", "name", "B2");
        assertEquals("B2", fetch("b").getString("name"));
    }

    @Test
    void doDeleteRemovesSubUnitsAndClearsTheParentsFlag() {
        call(URL + "doDelete", "id", "a1");
        assertFalse(hasChildren("a"));
        // Deleting the root removes its whole subtree, leaving no rows.
        call(URL + "doDelete", "id", "0");
        assertEquals(0, dao.count("sys_unit"));
    }

    @Test
    void getUnitTreeDataNestsGrandchildrenAndFailsWithoutRoot() {
        // The first data entry is root 0; its children come in no checked order, so a is found by
        // id.
        List<NutMap> children = call(URL + "getUnitTreeData").getList("data", NutMap.class).get(0).getList("child", NutMap.class);
        NutMap a = children.stream().filter(unit -> "a".equals(unit.getString("id"))).findFirst().get();
        assertEquals("a1", a.getList("child", NutMap.class).get(0).getString("id"));
        // Only the root row goes; a, b and a1 remain, yet the tree call must fail.
        dao.clear("sys_unit", Cnd.where("id", "=", "0"));
        assertEquals("获取单位信息失败", call(URL + "getUnitTreeData").getString("msg"));
    }

    @Test
    void getUnit2OrdersLevelTwoByLocation() {
        List<NutMap> units = call(URL + "getUnit2").getList("data", NutMap.class);
        assertEquals(List.of("b", "a"), units.stream().map(unit -> unit.getString("id")).toList());
    }
}
