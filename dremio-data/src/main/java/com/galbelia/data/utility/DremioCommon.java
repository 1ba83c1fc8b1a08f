/*
 * Reads the catalog of a JDBC source through DatabaseMetaData and returns it as maps keyed by
 * object name. Each method first merges additionalDetails into the caller's map. It then connects
 * with the driver and URL from its "ext_ds" entry, re-encoding the token parameter when the URL
 * contains "token", and picks the catalog and schema to search from "databaseType".
 * getDataSourceDetailsALL lists tables, views and similar types with their column names,
 * optionally limited to a "tableslist" selection. getDataSourceDetails lists stored procedures,
 * tables and views without columns, and can write the same structure as JSON to "filePath". Each
 * logs a failure and returns null.
 */
package com.galbelia.data.utility;

import cfjd.com.google.gson.stream.JsonWriter;

import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.logs.AuditLoggerUtil;

import io.micrometer.core.instrument.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DremioCommon implements Serializable {

    public Map<String, Object> getDataSourceDetailsALL(final Map<String, Object> dsDetailsIN, Map<String, Object> additionalDetails, String deptCode, String traceid) {
        Connection con = null;
        String catalog = null, schema = null;
        ResultSet rs = null;
        Map<String, Object> details = new HashMap<>();
        // putAll changes the caller's map: keys from additionalDetails overwrite same-named keys,
        // so ext_ds, databaseType or tableslist may come from either map.
        dsDetailsIN.putAll(additionalDetails);
        // An absent tableslist becomes an empty list, which below means every table is kept.
        List<String> tableslist = dsDetailsIN.containsKey("tableslist") ? (List<String>) dsDetailsIN.get("tableslist") : new ArrayList<>();
        try {
            Map<String, String> ext_ds = (Map<String, String>) dsDetailsIN.get("ext_ds");



            // Any occurrence of "token" in the URL takes the re-encoding branch; if "token="
            // itself is absent, split(...)[1] throws and the method logs and returns null.
            if (ext_ds.get("url").contains("token") == false) {
                Class.forName(ext_ds.get("driver_class_name"));
                String updatedUrl = ext_ds.get("url");
                con = DriverManager.getConnection(updatedUrl);
            } else {
                Class.forName(ext_ds.get("driver_class_name"));
                // For "...?token=abc&ssl=true", splitting on "token=" and then "&" yields "abc".
                // replaceFirst then swaps in the encoded value for the first token parameter, up
                // to the next "&".
                String currentToken = ext_ds.get("url").split("token=")[1].split("&")[0];
                //encode url
                String updatedUrl = ext_ds.get("url").replaceFirst("token=[^&]+", "token=" + DataCommonUtility.urlEncode(currentToken));
                con = DriverManager.getConnection(updatedUrl);
            }



            DatabaseMetaData dmd = con.getMetaData();

            if (((String)dsDetailsIN.get("databaseType")).equalsIgnoreCase("oracle")) {
                schema = dmd.getUserName();
            }
            String types[] = {"TABLE", "VIEW", "ALIAS", "SYNONYM", "GLOBAL TEMPORARY", "LOCAL TEMPORARY"};
            Map<String, List> tableColumnList = new HashMap<>();

            // For oracle the schema filter is the login user name. mysql narrows to the
            // connection's schema, or to its catalog when getSchemas returns no rows, and to its
            // catalog. Other types keep both null, which JDBC treats as no narrowing.
            if (((String)dsDetailsIN.get("databaseType")).equalsIgnoreCase("oracle")) {
                schema = dmd.getUserName();
            } else if (((String)dsDetailsIN.get("databaseType")).equalsIgnoreCase("mysql")) {
                schema = dmd.getSchemas().next() ? con.getSchema() : con.getCatalog();
                catalog = con.getCatalog();
            }

            Map<String, Object> tables = new HashMap();
            rs = dmd.getTables(catalog, schema, "%", types);
            while (rs.next()) {
                List<String> columnsList = new ArrayList<>();
                // Columns are fetched for every table row, with schema pattern "%", so same-named
                // tables in other schemas contribute columns too. rs1 is closed at the end of each
                // pass even when it is not read.
                ResultSet rs1 = dmd.getColumns(catalog, "%",
                        rs.getString(3), "%");
                AuditLoggerUtil.log(1, 2, DremioCommon.class, "NAme: " + rs.getString("TABLE_NAME"), traceid, deptCode, null);
                AuditLoggerUtil.log(1, 2, DremioCommon.class, "TYPE: " + rs.getString("TABLE_TYPE"), traceid, deptCode, null);


                // Key format: TABLE_NAME "orders", TABLE_TYPE "TABLE" and TABLE_SCHEM "public"
                // give "orders_TABLE_public" for postgresql and "orders_TABLE" otherwise.
                // tableslist entries must use the same format to match. This postgresql check is
                // case-sensitive, unlike the equalsIgnoreCase checks above.
                String tableName = dsDetailsIN.get("databaseType").toString().equals("postgresql") ? rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE") + "_" + rs.getString("TABLE_SCHEM") : rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE");

                // add all columns only if table which is present in user selection
                if (tableslist.contains(tableName)) {
                    AuditLoggerUtil.log(1, 2, DremioCommon.class, tableslist.toString(), traceid, deptCode, null);
                    AuditLoggerUtil.log(1, 2, DremioCommon.class, tableName, traceid, deptCode, null);
                    while (rs1.next()) {
                        AuditLoggerUtil.log(1, 2, DremioCommon.class, rs1.getString(4), traceid, deptCode, null);
                        columnsList.add(rs1.getString(4));
                    }
                    if (dsDetailsIN.get("databaseType").toString().equals("postgresql")) {
                        tables.put(rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE") + "_" + rs.getString("TABLE_SCHEM"), columnsList);
                    } else {
                        tables.put(rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE"), columnsList);
                    }
                } else if (tableslist.size() == 0) {
                    while (rs1.next()) {
                        columnsList.add(rs1.getString(4));
                    }
                    if (dsDetailsIN.get("databaseType").toString().equals("postgresql")) {
                        tables.put(rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE") + "_" + rs.getString("TABLE_SCHEM"), columnsList);
                    } else {
                        tables.put(rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE"), columnsList);
                    }

                }
                rs1.close();
            }
            // Result shape is {"TABLES": {key: [column names]}}.
            details.put("TABLES", tables);
            rs.close();
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DremioCommon.class, e.getMessage(), traceid, deptCode, e);
            // A failure yields null rather than a partial map.
            return null;
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
                AuditLoggerUtil.log(6, 2, DremioCommon.class, e.getMessage(), traceid, deptCode, e);
            }
        }
        return details;
    }

    /**
     * The filePath key must be present, since its toString is called; a missing key throws inside
     * the try and yields null.
     */
    public Map<String, Object> getDataSourceDetails(final Map<String, Object> dsDetailsIN, Map<String, Object> additionalDetails, final String deptCode, final String traceid) {
        Connection con = null;
        String catalog = null, schema = null;
        ResultSet rs = null;
        Map<String, Object> details = new HashMap();
        dsDetailsIN.putAll(additionalDetails);
        JsonWriter writer = null;
        try {
            // Without a file path the JSON is written nowhere and only the returned map is filled.
            writer = StringUtils.isNotBlank(dsDetailsIN.get("filePath").toString()) ? new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(dsDetailsIN.get("filePath").toString())), StandardCharsets.UTF_8)) : new JsonWriter(Writer.nullWriter());
            // The JSON is built in step with the returned map: {"StoreProcedures": {name: []},
            // "TABLES": {key: []}}.
            writer.beginObject();
            Map<String, String> ext_ds = (Map<String, String>) dsDetailsIN.get("ext_ds");
            if (ext_ds.get("url").contains("token") == false) {
                Class.forName(ext_ds.get("driver_class_name"));
                String updatedUrl = ext_ds.get("url");
                con = DriverManager.getConnection(updatedUrl);
            } else {
                Class.forName(ext_ds.get("driver_class_name"));
                String currentToken = ext_ds.get("url").split("token=")[1].split("&")[0];
                //encode url
                String updatedUrl = ext_ds.get("url").replaceFirst("token=[^&]+", "token=" + DataCommonUtility.urlEncode(currentToken));
                con = DriverManager.getConnection(updatedUrl);
            }

            DatabaseMetaData dmd = con.getMetaData();
            if (((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("oracle")) {
                schema = dmd.getUserName();
            } else if (((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("postgresql")) {
                catalog = con.getCatalog();
                schema = dmd.getURL().contains("?") ? Arrays.stream(URLDecoder.decode(dmd.getURL(), "UTF-8").split("\\?")[1].split("&")).filter(p -> p.startsWith("currentSchema=")).map(p -> p.split("=")[1]).findFirst().orElse(null) : null;
            } else if (((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("mysql")) {
                schema = dmd.getSchemas().next() ? con.getSchema() : con.getCatalog();
                catalog = con.getCatalog();
            } else {
                // Any other type, dremio included, uses the same rule as mysql.
                schema = dmd.getSchemas().next() ? con.getSchema() : con.getCatalog();
                catalog = con.getCatalog();
            }

            //stored procedure
            rs = dmd.getProcedures(con.getCatalog(), schema, "%");
            Map<String, Object> procedure = new HashMap<>();
            writer.name("StoreProcedures");
            writer.beginObject();
            while (rs.next()) {
                // Each row has its own try, so a failing row is logged and skipped while the
                // remaining rows are still listed.
                try {
                    String procedureName = rs.getString("PROCEDURE_NAME");
                    if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("postgresql")){
                        String procedureSchema = rs.getString("PROCEDURE_SCHEM");
                        // The postgresql system schemas pg_catalog and information_schema are left
                        // out of the procedure list.
                        if (procedureSchema != null && (procedureSchema.equals("pg_catalog") || procedureSchema.equals("information_schema"))) {
                            continue;
                        }
                    }
                    List<String> columnsList = new ArrayList<>();
                    if (dmd == null || rs == null || procedureName == null) {
                        // Skip if any required information is null
                        continue;
                    }
                    // Procedures that share a name keep one map entry per name, and every column
                    // list here stays empty.
                    procedure.put(procedureName, columnsList);
                    writer.name(procedureName);
                    writer.jsonValue(new JSONArray(columnsList).toString());
                }
                catch (Exception e) {
                    AuditLoggerUtil.log(7, 2, DremioCommon.class, e.getMessage(), traceid, deptCode, e);
                }
            }
            rs.close();
            writer.endObject();
            details.put("StoreProcedures", procedure);

            // Only TABLE and VIEW are listed, a narrower set than getDataSourceDetailsALL
            // requests.
            ResultSet tablesAndViews = dmd.getTables(catalog, schema, "%", new String[]{"TABLE", "VIEW"});
            Map<String, List<String>> tables = new HashMap<>();
            writer.name("TABLES");
            writer.beginObject();
            while (tablesAndViews.next()) {
                List<String> columnsList = new ArrayList<>();
                String tableName = tablesAndViews.getString("TABLE_NAME");
                String tableType = tablesAndViews.getString("TABLE_TYPE");
                String tableSchema = tablesAndViews.getString("TABLE_SCHEM");
                if(dsDetailsIN.get("databaseType").toString().equals("postgresql")){
                    // Keys use the same format as getDataSourceDetailsALL, "orders_TABLE_public"
                    // for postgresql and "orders_TABLE" otherwise, so they fit its tableslist
                    // filter.
                    tables.put(tableName + "_" + tableType+ "_" + tableSchema, columnsList);
                    writer.name(tablesAndViews.getString("TABLE_NAME") + "_" + tablesAndViews.getString("TABLE_TYPE")+ "_" + tablesAndViews.getString("TABLE_SCHEM"));
                }else{ writer.name(tablesAndViews.getString("TABLE_NAME") + "_" + tablesAndViews.getString("TABLE_TYPE"));
                    tables.put(tableName + "_" + tableType, columnsList);}
                writer.jsonValue(new JSONArray(columnsList).toString());
            }
               writer.endObject();
            details.put("TABLES", tables);

            rs.close();
            // Closing the root object and then the writer flushes the complete JSON to the file.
            writer.endObject();
            writer.close();
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DremioCommon.class, e.getMessage(), traceid, deptCode, e);
            return null;
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
                // The writer is closed again here to release the file when an exception skipped
                // the close above.
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                AuditLoggerUtil.log(6, 2, DremioCommon.class, e.getMessage(), traceid, deptCode, e);
            }
        }
        return details;
    }
}
