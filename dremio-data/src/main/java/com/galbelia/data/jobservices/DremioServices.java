/*
 * Connects the job layer to a Dremio source through the CommonDatasource contract. Data and
 * metadata requests hand the dataset and source to DremioUtils, which pushes results into the
 * caller's consumer; a "STOP" marker follows. On a caught failure, the error is logged and sent as
 * an error map before that marker. Schema discovery goes to DremioCommon, which returns either the
 * full table-and-column listing or the lighter listing, chosen by a flag in the request map.
 * Connection testing opens and closes one connection and reports the outcome in a small result map
 * instead of throwing.
 */
package com.galbelia.data.jobservices;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.data.utility.DremioCommon;
import com.galbelia.data.utility.DremioUtils;
import com.galbelia.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DremioServices implements CommonDatasource, Serializable {


    public String name() {
        return "dremio";
    }

    @Override
    public void getData(DatasetDetails datasetDetails, DatasetDetails.Source source, Map<String, Object> dbParams, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
                int record_limit = datasetDetails.getRecordLimit();
                List<MetaData> metaData = datasetDetails.getMetaData();
                List<String> colRequested = source.getRequiredCols();
                // DremioUtils gets the consumer both here and in fillBuffer, and control returns
                // here only after fillBuffer has finished feeding it.
                DremioUtils par = new DremioUtils(source, colRequested, source.getName(), metaData, datasetDetails.isMetaFlag(), datasetDetails, traceid, consumer);
                // The dept code and trace id given to fillBuffer come from datasetDetails, while
                // the error log below uses this method's own deptCode and traceid arguments.
                par.fillBuffer(consumer, source.getType(), record_limit, datasetDetails.getDeptCode(), datasetDetails.getTraceid());
                // "STOP" is the last item sent on success, and the catch block sends it as well,
                // so the consumer also gets an end marker after a caught failure.
                consumer.accept("STOP");
                return;
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DremioServices.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept(DataCommonUtility.errorMap(e));
            consumer.accept("STOP");
        }
    }

    @Override
    public void getMetaData(DatasetDetails dataset_details, DatasetDetails.Source source, Map<String, Object> database_params, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
                int record_limit = dataset_details.getRecordLimit();
                List<MetaData> metaData = dataset_details.getMetaData();
                List<String> colRequested = source.getRequiredCols();
                // Same steps as getData: the metadata request also runs through
                // DremioUtils.fillBuffer, with the dataset's meta flag passed to the constructor.
                DremioUtils par = new DremioUtils(source, colRequested, source.getName(), metaData, dataset_details.isMetaFlag(), dataset_details, traceid, consumer);
                par.fillBuffer(consumer, source.getType(), record_limit, dataset_details.getDeptCode(), dataset_details.getTraceid());
                consumer.accept("STOP");
                return;
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DremioServices.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept(DataCommonUtility.errorMap(e));
            consumer.accept("STOP");
        }
    }

    @Override
    public Map<String, Object> getDataSourceDetails(final Map<String, Object> dsDetails, Map<String, Object> additionalDetails) {

        // deptCode is required: if the key is missing, toString throws, and nothing here catches
        // it. traceid falls back to "JDBC".
        final String deptCode = dsDetails.get("deptCode").toString();
        final String traceid = dsDetails.containsKey("traceid") ? dsDetails.get("traceid").toString() : "JDBC";
        // Boolean.parseBoolean accepts only "true", in any case, so only that value selects the
        // full listing with column names; any other value, or no key, takes the lighter listing.
        if (dsDetails.containsKey("allinfo") && Boolean.parseBoolean(dsDetails.get("allinfo").toString())) {
            return new DremioCommon().getDataSourceDetailsALL(dsDetails, additionalDetails,deptCode,traceid);
        } else {
            return new DremioCommon().getDataSourceDetails(dsDetails,additionalDetails,deptCode,traceid);
        }
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> dsDetails) {
        Map<String, Object> result = new HashMap<>();
        try {
            Connection connection = null;
            try {
                // A jndi value of "1" treats url as a JNDI name for a container DataSource rather
                // than a JDBC URL.
                if (dsDetails.get("jndi").toString().equals("1")) {
                    Context ctx = new InitialContext();
                    DataSource ds = (DataSource) ctx.lookup(dsDetails.get("url").toString());
                    if (ds != null) {
                        connection = ds.getConnection();
                    }
                    if (connection != null) {
                        result.put("connection", "Success");
                    } else {
                        result.put("connection", "Failed");
                    }
                    connection.close();
                } else {
                    Class.forName((String) dsDetails.get("driver_class_name"));
                    // DriverManager's login timeout is JVM-wide, so this 10 second limit also
                    // holds for later DriverManager connections in the same process.
                    DriverManager.setLoginTimeout(10);

                    // A non-blank password selects user/password login. Otherwise, a dremio URL
                    // containing "token" has its token re-encoded: in "...?token=abc&ssl=true",
                    // the text "abc" between "token=" and the next "&" goes through urlEncode and
                    // is put back in place.
                    if (dsDetails.get("password") != null && !dsDetails.get("password").toString().isBlank()) {
                        connection = DriverManager.getConnection((String) dsDetails.get("url"), (String) dsDetails.get("username"), dsDetails.get("password").toString());
                    } else if (dsDetails.get("type_database").toString().equals("dremio") && dsDetails.get("url").toString().contains("token")) {
                        String currentToken = dsDetails.get("url").toString().split("token=")[1].split("&")[0];
                        String updatedUrl = dsDetails.get("url").toString().replaceFirst("token=[^&]+", "token=" + DataCommonUtility.urlEncode(currentToken));
                        connection = DriverManager.getConnection(updatedUrl);
                    } else {
                        connection = DriverManager.getConnection(dsDetails.get("url").toString());
                    }

                    // Later calls on this connection time out after 1000 ms, with the timeout
                    // handled through a one-thread executor.
                    connection.setNetworkTimeout(Executors.newFixedThreadPool(1), 1000);

                    if (connection != null) {
                        result.put("connection", "Success");
                    } else {
                        result.put("connection", "Failed");
                    }
                }
            } catch (ClassNotFoundException e) {
                AuditLoggerUtil.log(7, 2, DremioServices.class, e.getMessage(), dsDetails.containsKey("traceid") ? dsDetails.get("traceid").toString() : "Dremio", dsDetails.get("deptCode").toString(), e);
                result.put("connection", "Failed");
                // Failure results carry an HTML fragment with the exception's toString under
                // "message"; success results have only the "connection" key.
                result.put("message", "<h4>Class not found</h4> <br> <p>" + e + "</p>");
            } catch (Exception e) {
                AuditLoggerUtil.log(7, 2, DremioServices.class, e.getMessage(), dsDetails.containsKey("traceid") ? dsDetails.get("traceid").toString() : "Dremio", dsDetails.get("deptCode").toString(), e);
                result.put("connection", "Failed");
                result.put("message", "<h4>Connection Failed</h4> <br> <p>" + e + "</p>");
            } finally {
                // Closes the connection whether the test passed or failed; the isClosed check
                // skips a connection already closed in the JNDI branch.
                try {
                    if (connection != null && !connection.isClosed()) {
                        connection.close();
                    }
                } catch (Exception e) {
                    AuditLoggerUtil.log(7, 2, DremioServices.class, e.getMessage(), dsDetails.containsKey("traceid") ? dsDetails.get("traceid").toString() : "Dremio", dsDetails.get("deptCode").toString(), e);
                }
            }
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DremioServices.class, e.getMessage(), dsDetails.containsKey("traceid") ? dsDetails.get("traceid").toString() : "Dremio", dsDetails.get("deptCode").toString(), e);
            result.put("connection", "Failed");
            result.put("message", "<h4>Connection Failed</h4> <br> <p>" + e + "</p>");
        }
        return result;
    }
}
