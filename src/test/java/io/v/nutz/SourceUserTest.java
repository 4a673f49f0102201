/*
 * Exercises the source pull and roster update actions over HTTP. Fixtures are written directly
 * into the local tables and the source database's user table through the Harness daos. Each test
 * starts with user_source, sys_user, user_history and the source user table emptied. BATCH is the
 * pullTime string that fixture batches share and that update requests pass as sourceTime.
 */
package io.v.nutz;

import static io.v.nutz.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/** The source user jobs and the roster update jobs. */
class SourceUserTest {
    static final String BATCH = "2026-01-01 10:00:00";
    static final String ROSTER = "/platform/data/user/update/";

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @BeforeEach
    void clear() {
        for (String table : List.of("user_source", "sys_user", "user_history")) {
            dao.clear(table);
        }
        source.clear("user");
    }

    /** A row of sys_user, of user_source with its pullTime or of the source's user table with its updateTime. */
    static void user(Dao dao, String table, String time, String loginname, String unitid, String mobile) {
        // Each row gets a random id, uses loginname as username and has personType 教师, so the
        // personType filter can tell rows apart once a test changes some of them.
        Chain chain = Chain.make("id", R.UU32()).add("loginname", loginname).add("unitid", unitid).add("username", loginname)
                .add("personType", "教师").add("mobile", mobile);
        // A null time writes a sys_user row with no time column. The source table user takes
        // updateTime, and any other table takes pullTime.
        dao.insert(table, time == null ? chain : chain.add(table.equals("user") ? "updateTime" : "pullTime", time));
    }

    static void batch(String loginname, String unitid, String mobile) {
        user(dao, "user_source", BATCH, loginname, unitid, mobile);
    }

    static void rosterUser(String loginname, String unitid, String mobile) {
        user(dao, "sys_user", null, loginname, unitid, mobile);
    }

    static Record rosterUser(String loginname) {
        return dao.fetch("sys_user", Cnd.where("loginname", "=", loginname));
    }

    static List<String> changes(String loginname) {
        return dao.query("user_history", Cnd.where("loginname", "=", loginname)).stream().map(h -> h.getString("changeType")).toList();
    }

    @Test
    void pullTakesEveryUserThenOnlyThoseChangedSince() throws Exception {
        // Both source rows date from 2020, before any pull, so the first full pull copies both.
        user(source, "user", "2020-01-01 00:00:00", "old", "a", "1");
        user(source, "user", "2020-01-01 00:00:00", "changed", "a", "1");
        call("/platform/data/user/pull");
        assertEquals(2, dao.count("user_source"));
        source.update("user", Chain.make("updateTime", "2099-01-01 00:00:00"), Cnd.where("loginname", "=", "changed"));
        // pullTime is cut to whole seconds, so waiting a second gives the incremental batch a
        // later pullTime than the first.
        Thread.sleep(1000);
        call("/platform/data/user/pull", "isIncrement", true);
        // Only changed, updated in 2099 and so after the first batch's pullTime, is pulled again.
        // It now has two rows and old still has one, making 3 in all.
        assertEquals(2, dao.count("user_source", Cnd.where("loginname", "=", "changed")));
        assertEquals(3, dao.count("user_source"));
    }

    @Test
    void pageDataFiltersByPersonType() {
        batch("u1", "a", "1");
        // A null condition updates every row, so u1 alone becomes 学生 before u2 is added as 教师.
        dao.update("user_source", Chain.make("personType", "学生"), null);
        batch("u2", "a", "1");
        NutMap page = call("/platform/data/user/pageData", "personType", "教师").getAs("data", NutMap.class);
        assertEquals("u2", page.getList("list", NutMap.class).get(0).getString("loginname"));
        assertEquals(1, page.getInt("total"));
    }

    @Test
    void deleteRemovesTheChosenRows() {
        batch("u1", "a", "1");
        batch("u2", "a", "1");
        String id = dao.fetch("user_source", Cnd.where("loginname", "=", "u1")).getString("id");
        // ids is sent as an array, here holding only u1's generated id.
        call("/platform/data/user/delete", "ids", new String[] {id});
        assertEquals(List.of("u2"), dao.query("user_source", null).stream().map(u -> u.getString("loginname")).toList());
    }

    @Test
    void deleteUserEmptiesTheBatchInTheBackground() throws Exception {
        batch("u1", "a", "1");
        user(dao, "user_source", "2026-01-02 10:00:00", "u2", "a", "1");
        call("/platform/data/user/deleteUser", "sourceTime", BATCH);
        // deleteUser returns before its rows are gone, so the test polls up to 50 times at 100 ms,
        // about five seconds, until only the other batch's row is left.
        for (int i = 0; i < 50 && dao.count("user_source") > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals("u2", dao.fetch("user_source", Cnd.NEW()).getString("loginname"));
    }

    @Test
    void latelyUpdateTimesCountsTheBatch() {
        batch("u1", "a", "1");
        batch("u2", "a", "1");
        // The newest batch is listed first, with num as its row count; two rows share BATCH here.
        NutMap latest = call(ROSTER + "latelyUpdateTimes").getList("data", NutMap.class).get(0);
        assertEquals(BATCH, latest.getString("pullTime"));
        assertEquals(2, latest.getInt("num"));
    }

    @Test
    void updateAddsChangesAndLeavesTheUnchangedAlone() {
        rosterUser("same", "a", "1");
        rosterUser("moved", "a", "1");
        batch("same", "a", "1");
        // moved differs in both unitid and mobile yet gets one 修改 entry. same matches on every
        // column and gets none. new is absent from the roster and gets 新增.
        batch("moved", "b", "2");
        batch("new", "a", "1");
        call(ROSTER + "update", "sourceTime", BATCH);
        assertEquals(List.of(), changes("same"));
        assertEquals(List.of("修改"), changes("moved"));
        assertEquals(List.of("新增"), changes("new"));
        assertEquals("b", rosterUser("moved").getString("unitid"));
        // The history row holds the mobile after the update, 2 rather than 1.
        assertEquals("2", dao.fetch("user_history", Cnd.where("loginname", "=", "moved")).getString("mobile"));
    }

    @Test
    void updateOfTheOtherUnitsTouchesOnlyThem() {
        batch("inA", "a", "1");
        batch("inB", "b", "1");
        // isInvert with partGroupId a applies only the batch rows outside unit a, so inA is never
        // added.
        call(ROSTER + "update", "sourceTime", BATCH, "partGroupId", "a", "isInvert", true);
        assertNull(rosterUser("inA"));
        assertEquals("b", rosterUser("inB").getString("unitid"));
    }

    @Test
    void updateSetsOnlyTheNamedColumns() {
        rosterUser("u1", "a", "1");
        batch("u1", "b", "2");
        // With columnNames mobile, only that column is compared and copied, so unitid keeps a
        // although the batch says b.
        call(ROSTER + "update", "sourceTime", BATCH, "columnNames", "mobile");
        assertEquals("2", rosterUser("u1").getString("mobile"));
        assertEquals("a", rosterUser("u1").getString("unitid"));
    }

    @Test
    void historyUsersAndRosterPageShowTheNewestChangeFirst() {
        dao.insert("user_history", Chain.make("id", "h1").add("loginname", "u1").add("changeType", "新增").add("changeTime", "2026-01-01 00:00:00"));
        dao.insert("user_history", Chain.make("id", "h2").add("loginname", "u1").add("changeType", "修改").add("changeTime", "2026-01-02 00:00:00"));
        rosterUser("u1", "a", "1");
        // h2, changed a day after h1, comes first.
        assertEquals("h2", call(ROSTER + "historyUsers", "loginname", "u1").getList("data", NutMap.class).get(0).getString("id"));
        NutMap page = call(ROSTER + "pageData", "changeType", "修改").getAs("data", NutMap.class);
        assertEquals("u1", page.getList("list", NutMap.class).get(0).getString("loginname"));
        // u1's older change is 新增 and its newest is 修改. The roster page matches 修改 but finds
        // nothing for 新增, so it filters on the newest change only.
        assertEquals(0, call(ROSTER + "pageData", "changeType", "新增").getAs("data", NutMap.class).getInt("total"));
    }

    @Test
    void updateBirthdayFillsItFromAValidIdCardOnly() {
        rosterUser("valid", "a", "1");
        rosterUser("invalid", "a", "1");
        // An 18-character ID number carries the birth date in characters 7 to 14, here 19491231,
        // which becomes 1949-12-31. The 3-character 123 has none, so its birthday stays null.
        dao.update("sys_user", Chain.make("idcard", "11010519491231002X"), Cnd.where("loginname", "=", "valid"));
        dao.update("sys_user", Chain.make("idcard", "123"), Cnd.where("loginname", "=", "invalid"));
        call(ROSTER + "updateBirthday");
        assertEquals("1949-12-31", rosterUser("valid").getString("birthday"));
        assertNull(rosterUser("invalid").getString("birthday"));
    }

    @Test
    void clearHistoryEmptiesIt() {
        dao.insert("user_history", Chain.make("id", "h1").add("loginname", "u1"));
        call(ROSTER + "clearHistory");
        assertEquals(0, dao.count("user_history"));
    }
}
