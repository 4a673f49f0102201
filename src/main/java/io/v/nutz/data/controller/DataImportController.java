/*
 * Imports rows from an uploaded spreadsheet into a table of the current database and exports the
 * rows that failed. importData reads the table's columns from information_schema to find its
 * primary key. It turns the first sheet into maps keyed by column name, using the header-to-column
 * relation, then inserts or updates each row. Before each write, daoBefore settles the row's
 * primary key and hands the chain and key to the chosen plugins. Failed rows are stored as JSON in
 * Redis under a random key, and exportErrors later reads them back to build a spreadsheet
 * download.
 */
package io.v.nutz.data.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.data.handle.DataImportPluginHandle;
import io.v.nutz.lang.Enum;
import io.v.nutz.service.AsyncService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserRoleService;
import io.v.nutz.sys.services.SysUserService;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/data/import")
public class DataImportController {

    private static final Logger log = LoggerFactory.getLogger(DataImportController.class);
    @Inject
    private ViService viService;
    @Inject
    private SysUserRoleService sysUserRoleService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private SysRoleService sysRoleService;
    @Inject
    private AsyncService asyncService;
    @Inject
    private RedisService redisService;

    /**
     * Shared formatter for date-formatted numeric cells; DateTimeFormatter is immutable, so one
     * static instance can serve every call.
     */
    static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Renders the import page; the upload itself goes to importData.
     */
    @At("")
    @Ok("beetl:/platform/data/tool/DataImport.html")
    @RequiresPermissions("sys.data.import")
    public void index() {

    }


    /**
     * Settles the primary key for one row and passes it to the plugins before the insert or
     * update. With save true, the key comes from the row when the relation maps a spreadsheet
     * column to the key column; otherwise a random key chosen by column type is generated. With
     * save false, the existing record is fetched by the match field and its key is read. PK is the
     * record found by getPK, relation is the header-to-column mapping and field is the match
     * column.
     */
    private void daoBefore(String tableName, Record PK, NutMap[] relation, String field, List<DataImportPluginHandle> pluginHandles, boolean save, Chain chain, NutMap row) {
        if (PK == null) {//没有主键列，则不处理
            return;
        }
        String column_name = PK.getString("column_name");
        String column_type = PK.getString("column_type");
        Object pk = null;
        if (save) {
            NutMap map = Arrays.stream(relation).filter(x -> x.getString("column_name").equals(column_name)).findFirst().orElse(null);
            if (map == null) {//没有主键列的映射字段，则按主键列类型随机生成主键
                // The int types get a random int between 1 and Integer.MAX_VALUE, while
                // varchar(16), varchar(64) and every other type get ids from R.UU16, R.UU64 and
                // R.UU32 respectively.
                switch (column_type) {
                    case "int":
                    case "int(11)":
                        pk = R.random(1, Integer.MAX_VALUE);
                        break;
                    case "varchar(16)":
                        pk = R.UU16();
                        break;
                    case "varchar(64)":
                        pk = R.UU64();
                        break;
                    default:
                        pk = R.UU32();
                        break;
                }
                // Adding the generated key to the chain makes the insert write it.
                chain.add(column_name, pk);
            } else {// 有主键列的映射字段，则使用映射字段的值作为主键列的值
                // The row is keyed by column name, so the mapped key is read under the key
                // column's own name and is already part of the chain built from the row.
                pk = row.get(column_name);
            }
        } else {
            // The record is looked up by the match field, the same condition importData uses for
            // the update itself.
            Cnd cnd = Cnd.where(field, "=", row.get(field));
            Record record = viService.dao().fetch(tableName, cnd);
            if (record != null) {
                pk = record.getString(column_name);
            }
        }
        // A missing key throws here, for example an empty mapped key cell or no record for the
        // match value; importData catches it and reports the row as an error. Checking first also
        // matters because Map.of below rejects null values.
        Assert.notNull(pk, "未找到行记录");
        Map<String, Object> map = Map.of("chain", chain, "pk", pk);
        // Plugins run in the order importData sorted them by getLocation, each receiving the same
        // chain object that the caller then writes.
        for (DataImportPluginHandle handle : pluginHandles) {
            handle.carry(map);
        }
    }

    /**
     * Takes the first column whose column_key is PRI, so with a composite key only the first key
     * column in ordinal order is used, and a table without a key yields empty.
     */
    private Optional<Record> getPK(List<Record> columns) {
        return columns.stream().filter(v -> v.getString("column_key").equals("PRI")).findFirst();
    }

    /**
     * Upload endpoint: method selects the write mode and field names the column used to match
     * existing rows. Returns the total and success counts plus cacheKey, which is empty when every
     * row succeeded and otherwise names the Redis entry for exportErrors.
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.data.import")
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    public Object importData(@Param("file") TempFile file, String tableName, NutMap[] relation, Integer method, String field, String[] plugins) throws IOException {
        List<Record> columns = getColumns(tableName);
        Record PK = getPK(columns).orElse(null);
        List<NutMap> dataList = getDataForXls(file, relation);

        AtomicInteger totalNum = new AtomicInteger();
        AtomicInteger successNum = new AtomicInteger();
        List<DataImportPluginHandle> pluginHandles = new ArrayList<>();
        // plugins may be absent from the request, in which case no plugin runs.
        for (String plugin : plugins == null ? new String[0] : plugins) {
            pluginHandles.add(Enum.instance(DataImportPluginHandle.class, plugin));
        }
        // Sorting by getLocation fixes the order in which daoBefore calls the plugins.
        pluginHandles.sort(Comparator.comparing(DataImportPluginHandle::getLocation));
        // The counters and the error list are thread-safe types, so the callback passed to exe2
        // may update them from any thread.
        List<Error> errors = Collections.synchronizedList(new ArrayList<>());
        asyncService.exe2(dataList, item -> {
            NutMap data = (NutMap) item;
            try {
                // Stores the match value as a string, so a numeric cell read as BigDecimal 1001 is
                // written and matched as "1001".
                data.setv(field, data.getString(field));
                // The chain holds every mapped column of the row, including the match field
                // itself.
                Chain chain = Chain.from(data);
                if (method == 1) {//有则更新无则新增
                    Cnd cnd = Cnd.where(field, "=", data.get(field));
                    Record record = viService.dao().fetch(tableName, cnd);
                    if (record != null) {//数据库存在该行数据，执行更新操作
                        daoBefore(tableName, PK, relation, field, pluginHandles, false, chain, data);
                        viService.dao().update(tableName, chain, cnd);
                    } else {//数据库不存在该行数据，执行新增操作
                        daoBefore(tableName, PK, relation, field, pluginHandles, true, chain, data);
                        viService.dao().insert(tableName, chain);
                    }
                } else if (method == 2) {//新增
                    daoBefore(tableName, PK, relation, field, pluginHandles, true, chain, data);
                    viService.dao().insert(tableName, chain);
                } else if (method == 3) {//更新
                    daoBefore(tableName, PK, relation, field, pluginHandles, false, chain, data);
                    viService.dao().update(tableName, chain, Cnd.where(field, "=", data.get(field)));
                }

                successNum.getAndIncrement();
            } catch (Exception e) {
                errors.add(new Error(Json.toJson(data)));
            } finally {
                // Counted in finally so that total includes failed rows; total minus success gives
                // the failure count.
                totalNum.getAndIncrement();
            }
        });
        // Stays empty when no row failed, which tells the caller there is nothing to export.
        String cacheKey = "";
        if (!errors.isEmpty()) {
            cacheKey = R.UU32();
            // The error list expires from Redis after 18000 seconds, which is five hours, so
            // exportErrors works only within that window.
            redisService.setex(cacheKey, 18000, Json.toJson(errors));
        }
        // Both caches are cleared after every import, whatever table was written.
        sysUserService.clearCache();
        sysRoleService.clearCache();
        return Map.of("total", totalNum.get(),
                "success", successNum.get(),
                "cacheKey", cacheKey);
    }

    /**
     * Streams the failed rows stored by importData as a spreadsheet download, one failed row per
     * sheet row. cacheKey must be a key that importData returned and that still exists in Redis.
     */
    @At
    public void exportErrors(HttpServletResponse response, String cacheKey) throws IOException {

        String json = redisService.get(cacheKey);
        List<Error> errors = Json.fromJsonAsList(Error.class, json);

        response.setContentType("application/octet-stream");
        // The filename is ASCII, so the round trip from UTF-8 bytes to ISO-8859-1 leaves
        // records.xls unchanged.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String("records.xls".getBytes("utf-8"), "ISO8859-1"));
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), Error.class, errors);
        workbook.write(response.getOutputStream());
    }

    /**
     * Reads the first sheet, where row 0 holds the headers; each header equal to a relation
     * entry's relation value maps to that entry's column_name. Example: headers Name and Age with
     * one relation {relation: Name, column_name: user_name} give {0: user_name}, so a data row
     * Tom, 30 becomes {user_name: Tom} and Age is dropped.
     */
    private List<NutMap> getDataForXls(TempFile file, NutMap[] relation) throws IOException {
        List<NutMap> result = new ArrayList<>();
        Map<Integer, String> namesMap = new HashMap<>();
        Workbook workbook = WorkbookFactory.create(file.getInputStream());
        Sheet sheet = workbook.getSheetAt(0);// 获取第1个sheet的内容
        Row namesRow = sheet.getRow(0);
        // The column count comes from the header row's physical cells and bounds the columns read
        // in every data row.
        int columnNum = namesRow.getPhysicalNumberOfCells();//获取列数
        for (int i = 0; i < columnNum; i++) {
            String name = namesRow.getCell(i).getStringCellValue();
            int finalI = i;
            Arrays.stream(relation).filter(v -> v.getString("relation").equals(name)).findFirst().ifPresent(v -> {
                namesMap.put(finalI, v.getString("column_name"));
            });
        }
        // getLastRowNum is zero-based, so adding one gives the row count and the loop ends at the
        // last row.
        int rowNum = sheet.getLastRowNum() + 1;// 获取行数
        for (int i = 1; i < rowNum; i++) {// 获取第2行到最后一行,表头为0行
            NutMap map = NutMap.NEW();
            Row row = sheet.getRow(i);
            // Rows never written in the sheet come back null and are skipped.
            if (row == null) {
                continue;
            }
            for (int j = 0; j < columnNum; j++) {
                // Unmapped columns are stored under a null key, which is removed below.
                map.setv(namesMap.get(j), getCellValue(row.getCell(j)));
            }
            map.remove(null);
            // A row with no entries left is not imported.
            if (map.size() > 0) {
                result.add(map);
            }
        }
        workbook.close();
        return result;
    }

    /**
     * 获取表格内容
     */
    private static Object getCellValue(Cell cell) {
        // A missing cell reads as null.
        if (cell == null) {
            return null;
        }
        // Formula cells are read by the type of their cached result, so a formula showing a number
        // yields that number.
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        Object cellValue = null;
        if (cellType != CellType._NONE) {
            if (cellType == CellType.NUMERIC) {
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date d = cell.getDateCellValue();
                    // Date-formatted numbers become yyyy-MM-dd HH:mm:ss text in the server's
                    // default time zone.
                    cellValue = dateTimeFormatter.format(LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()));
                } else {
                    double numericCellValue = cell.getNumericCellValue();
                    // new BigDecimal(double) keeps the exact binary value, so a whole number such
                    // as 12.0 gets scale 0 and is returned as BigDecimal 12, while 2.5 has scale 1
                    // and goes to the branch below.
                    BigDecimal bdVal = new BigDecimal(numericCellValue);
                    if (bdVal.scale() == 0) {
                        cellValue = bdVal;
                    } else {
                        // A fraction is returned as a Double unless Double.toString shows it with
                        // the exponent E10; in that case the plain-digit string of the exact
                        // BigDecimal is returned.
                        if (String.valueOf(numericCellValue).contains("E10")) {
                            cellValue = bdVal.toPlainString();
                        } else {
                            cellValue = numericCellValue;
                        }
                    }
                }
            } else if (cellType == CellType.STRING) {
                cellValue = cell.getStringCellValue();
            } else if (cellType == CellType.FORMULA || cellType == CellType.BLANK) {
            } else if (cellType == CellType.BOOLEAN) {
                cellValue = cell.getBooleanCellValue();
            } else if (cellType == CellType.ERROR) {
                // Error cells yield POI's byte error code rather than text.
                cellValue = cell.getErrorCellValue();
            }
        }
        // Every cell read is logged at info level, including the nulls from blank cells.
        log.info("cellType={}, cellValue={}", cellType.name(), cellValue);
        return cellValue;
    }

    /**
     * Lists the current database's tables with table_rows and comment, sorted by name, for
     * choosing the import target.
     */
    @At
    @ViReturn
    public Object tableNames() {
        Sql sql = Sqls.create("""
                            SELECT
                        	table_name,table_rows,table_comment
                        FROM
                        	information_schema.TABLES 
                        WHERE
                        	table_schema =(SELECT DATABASE())
                            ORDER BY table_name
                """);
        return viService.list(sql);
    }

    /**
     * Returns the same column metadata that importData reads to find the primary key.
     */
    @At
    @ViReturn
    public Object columns(String tableName) {
        return getColumns(tableName);
    }

    /**
     * Column name, nullability, type, key and comment for the named table in the current database,
     * in ordinal order; tableName is bound as a parameter rather than spliced into the text.
     */
    private List<Record> getColumns(String tableName) {
        Sql sql = Sqls.create("""
                            SELECT
                            	column_name,is_nullable,column_type,column_key,column_comment
                            FROM
                            	information_schema.COLUMNS 
                            WHERE
                            	table_name = @tableName
                            	AND table_schema = (SELECT DATABASE())
                                ORDER BY ordinal_position
                """).setParam("tableName", tableName);
        return viService.list(sql);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Error {
        @Excel(name = "行数据", width = 100)
        private String row;
    }
}
