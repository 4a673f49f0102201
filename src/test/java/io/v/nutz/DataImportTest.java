/*
 * Tests the data import actions over HTTP against the running application. It covers listing
 * tables and columns, then importing generated spreadsheets into sys_user and a throwaway table
 * with import methods 1, 2 and 3. Every test starts from a sys_user holding one known user and an
 * empty sys_user_role. Results are read straight from the database through the Harness dao.
 */
package io.v.nutz;

import static cn.hutool.poi.excel.cell.CellUtil.setCellValue;
import static io.v.nutz.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

class DataImportTest {
    /**
     * Maps the loginname and username columns to the sheet headers 登录名 and 姓名. Tests add more
     * mappings by replacing the closing bracket.
     */
    static final String RELATION = "[{\"column_name\":\"loginname\",\"relation\":\"登录名\"},{\"column_name\":\"username\",\"relation\":\"姓名\"}]";

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @BeforeEach
    void clear() {
        dao.clear("sys_user");
        dao.clear("sys_user_role");
        // The seeded user known, with id k1 and username old, lets update tests watch its username
        // change to new.
        dao.insert("sys_user", Chain.make("id", "k1").add("loginname", "known").add("username", "old"));
    }

    /** Imports a sheet into table, matched by loginname; 备注 holds x and the row number, a null loginname leaves a blank row. */
    static NutMap importRows(String table, String relation, int method, String plugins, Object... loginnames) throws Exception {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        // Row 0 is the header and row i holds loginnames[i - 1]. For 12345678, null, "b1", rows 1
        // and 3 are written and row 2 stays empty, so 备注 reads x1 and x3.
        for (int i = 0; i <= loginnames.length; i++) {
            if (i > 0 && loginnames[i - 1] == null) {
                continue;
            }
            List<Object> cells = i == 0 ? List.of("登录名", "姓名", "备注") : List.of(loginnames[i - 1], "new", "x" + i);
            Row row = sheet.createRow(i);
            for (int j = 0; j < cells.size(); j++) {
                setCellValue(row.createCell(j), cells.get(j));
            }
        }
        File file = File.createTempFile("import", ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        // field names loginname as the column that rows are matched on. A null plugins value is
        // left out of the request by call.
        return call("/platform/data/import/importData", "file", file, "tableName", table, "relation", relation,
                "method", method, "field", "loginname", "plugins", plugins).getAs("data", NutMap.class);
    }

    static String username(String loginname) {
        return dao.fetch("sys_user", Cnd.where("loginname", "=", loginname)).getString("username");
    }

    @Test
    void tableNamesListsTheSchemaTables() {
        assertTrue(call("/platform/data/import/tableNames").getList("data", NutMap.class).stream()
                .anyMatch(table -> "sys_user".equals(table.getString("table_name"))));
    }

    @Test
    void columnsShowThePrimaryKeyFirst() {
        // The first column listed must be id with column_key PRI, so the primary key comes first.
        NutMap id = call("/platform/data/import/columns", "tableName", "sys_user").getList("data", NutMap.class).get(0);
        assertEquals("id", id.getString("column_name"));
        assertEquals("PRI", id.getString("column_key"));
    }

    @Test
    void addingRowsGivesEachUserTheRoleAndTakesTheSheetAsWritten() throws Exception {
        String relation = RELATION.replace("]", ",{\"column_name\":\"id\",\"relation\":\"备注\"}]");
        // 12345678 is written as a numeric cell. The next assertion checks that it arrives as the
        // text 12345678 and that the id came from 备注 (x1). The blank row is not counted, so
        // success is 2, sys_user ends with known plus two users, and the USER_ROLE plugin gave x3
        // the role user.
        assertEquals(2, importRows("sys_user", relation, 2, "USER_ROLE", 12345678, null, "b1").getInt("success"));
        assertEquals("x1", dao.fetch("sys_user", Cnd.where("loginname", "=", "12345678")).getString("id"));
        assertEquals(3, dao.count("sys_user"));
        assertEquals(1, dao.count("sys_user_role", Cnd.where("userId", "=", "x3").and("roleId", "=", "user")));
    }

    @Test
    void addingRowsToATableWithAnIntKeyGivesEachItsOwnKey() throws Exception {
        // Uses MariaDB syntax. The relation maps no id, so all 300 rows can succeed only if the
        // import supplies a distinct integer key for each.
        dao.execute(Sqls.create("CREATE OR REPLACE TABLE int_key (id INT PRIMARY KEY, loginname TEXT, username TEXT)"));
        Object[] loginnames = IntStream.range(0, 300).mapToObj(i -> "n" + i).toArray();
        assertEquals(300, importRows("int_key", RELATION, 2, null, loginnames).getInt("success"));
    }

    @Test
    void updatingAnUnknownRowFailsAndItsRowIsExported() throws Exception {
        // Method 3 only updates: known gets username new while unknown fails, so total is 2 and
        // success is 1.
        NutMap result = importRows("sys_user", RELATION, 3, null, "known", "unknown");
        assertEquals(2, result.getInt("total"));
        assertEquals(1, result.getInt("success"));
        assertEquals("new", username("known"));
        Workbook errors = WorkbookFactory.create(send("/platform/data/import/exportErrors", "admin",
                NutMap.NEW().setv("cacheKey", result.getString("cacheKey"))).getStream());
        // A getLastRowNum of 1 means a header plus exactly one failed row, whose first cell holds
        // the row data with "unknown" in quotes.
        assertEquals(1, errors.getSheetAt(0).getLastRowNum());
        assertTrue(errors.getSheetAt(0).getRow(1).getCell(0).getStringCellValue().contains("\"unknown\""));
    }

    @Test
    void methodOneUpdatesTheKnownRowAndAddsTheNewOne() throws Exception {
        // Method 1 both updates the existing user known and inserts fresh.
        assertEquals(2, importRows("sys_user", RELATION, 1, null, "known", "fresh").getInt("success"));
        assertEquals("new", username("known"));
        assertEquals("new", username("fresh"));
    }
}
