/*
 * Fetches data for one dataset source from an HTTP endpoint and streams it into a consumer. The
 * constructor copies the source and dataset settings. fillBuffer fills {{name}} placeholders from
 * parameter values, sends a GET or POST, and hands the response text to the CSV or JSON reader,
 * which pushes results into the consumer. Every path, including an empty response or an exception,
 * ends with a STOP marker to the consumer, and the HTTP client is closed when fillBuffer exits.
 */
package com.galbelia.data.Utils;

import com.aivdata.data.utility.CSVCommon;
import com.aivdata.data.utils.JsonCommon;
import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalServiceUtils implements Serializable {
    private DatasetDetails dsdetails;
    private List<String> colRequested;
    private String sourceName;
    private List<MetaData> metadataIN;
    private boolean metaFlag;
    private String hdsName;
    private String uName;
    private String query;
    final DatasetDetails.Source source;
    boolean isAdvanceScript;

    /**
     * The user name, query and advance-script flag are read from the source once here; the trace
     * id argument is not stored.
     */
    public ExternalServiceUtils(DatasetDetails.Source source, List<String> colRequested, String name, List<MetaData> metadataIN,
            boolean metaFlag, final DatasetDetails details, final String traceid){
        this.dsdetails = details;
        this.colRequested =  colRequested;
        this.sourceName = name;
        this.metadataIN = metadataIN;
        this.metaFlag = metaFlag;
        this.uName = source.getuName();
        this.query = source.getNewquery();
        this.source = source;
        isAdvanceScript = source.getisAdvanceScript();

    }
    /**
     * Runs the whole fetch for the stored source and reports through buf: reader output, an error
     * map on failure, and a closing STOP.
     */
    public void fillBuffer(final Consumer<Object> buf,
            String executedFrom,
              int recordLimit,
            String DataDeptid,String traceid) {
                CloseableHttpClient client = null;
                try {
                    String expOutput="";
        
                    // With no expected output set, the response is read as JSON; only a value
                    // equal to csv, ignoring case, selects the CSV reader.
                    if(source.getExpectedOutput()!=null) {
                        expOutput=source.getExpectedOutput();
                    } else {
                        expOutput="json";
                    }
                    Map<String, Object> paramValues =new HashMap<>();
                    Set<String> keys = null;
                    // Placeholder substitution happens only for ParameterDataset sources. For any
                    // other type, keys stays null and the URL, headers and body are sent as
                    // stored.
                    if (source.getType().equals("ParameterDataset")) {
                        paramValues = dsdetails.getParamValues();
                        keys = dsdetails.getParamValues().keySet();
                    }
                    int total = dsdetails.isLazyLoad() ? dsdetails.getLimit() : -1;
                    int lazyLoadLimit = dsdetails.getBatchSize();
                    String resultSet = null;
                    client = HttpClients.createDefault();
                    // Only a method of exactly POST (case-sensitive) sends a POST; null or any
                    // other value falls through to GET.
                    if (source.getMethod() != null && source.getMethod().equals("POST")) {
                        StringBuilder bdy = null;
                        JSONObject bodyJson = null;
                        StringEntity entity = null;
                        List<Map<String, Object>> params1 = source.getHeaders();
                        StringBuilder param = new StringBuilder();
                        // Headers are turned into JSON text first, so the same placeholder
                        // replacement used on the URL and body can run over them before they are
                        // parsed back into a list.
                        if (params1 != null) {
                            param.append(new JSONArray(params1));
                        }
                        if(source.isRawBody() ) {
                            bdy = new StringBuilder(source.getRawBody());
                        } else {
                            bdy = new StringBuilder(source.getRawBody());
                        }
                        HttpPost httppost = null;
                        if (keys != null) {
                            StringBuilder stUrl = new StringBuilder(source.getUrl());
                            for (String key : keys) {
                                // Each {{key}} occurrence is replaced by the value's text with
                                // brackets and whitespace removed. A list value printed as [7, 9]
                                // becomes 7,9, so a path items/{{id}} turns into items/7,9.
                                // quoteReplacement keeps $ and backslashes in values literal.
                                stUrl.replace(0, stUrl.length(), Pattern.compile("\\{\\{" + key + "}}")
                                        .matcher(stUrl)
                                        .replaceAll(Matcher.quoteReplacement(paramValues.get(key).toString().replaceAll("\\[|\\]|\\s", ""))));
                            }
                            httppost = new HttpPost(stUrl.toString());
                        } else {
                            httppost = new HttpPost(source.getUrl());
                        }
                        // keys is non-null here because it is set exactly when the type is
                        // ParameterDataset.
                        if ("ParameterDataset".equals(source.getType())) {
                            for (String key : keys) {
                                param.replace(0, param.length(), Pattern.compile("\\{\\{" + key + "}}")
                                        .matcher(param)
                                        .replaceAll(Matcher.quoteReplacement(paramValues.get(key).toString().replaceAll("\\[|\\]|\\s", ""))));
                                bdy.replace(0, bdy.length(), Pattern.compile("\\{\\{" + key + "}}")
                                        .matcher(bdy)
                                        .replaceAll(Matcher.quoteReplacement(paramValues.get(key).toString().replaceAll("\\[|\\]|\\s", ""))));
                            }
                        }
                        List<Map<String, Object>> headers = new ArrayList<>();
                        if (param.length() > 0) {
                            headers = new ObjectMapper().readValue(new JSONArray(param.toString()).toString(),
                                    new TypeReference<List<Map<String, Object>>>() {
                                    });
                        }
        
                        // Each header entry must carry key and value fields; their text becomes
                        // the header name and value.
                        for (Map<String, Object> h : headers) {
                            httppost.addHeader(h.get("key").toString(), h.get("value").toString());
                        }
        
                        // A raw body is sent verbatim with JSON Accept and Content-type headers.
                        // Otherwise the body text must be a JSON array of bodyKey and bodyValue
                        // pairs, which is flattened into one object. For example,
                        // [{"bodyKey":"q","bodyValue":"x"}] is sent as {"q":"x"}, with every value
                        // sent as a string.
                        if (source.isRawBody() ) {
                            entity = new StringEntity(bdy.toString());
                            httppost.setHeader("Accept", "application/json");
                            httppost.setHeader("Content-type", "application/json");
                            httppost.setEntity(entity);
                        } else {
                            List<Map<String, Object>> body = new ObjectMapper().readValue(new JSONArray(bdy.toString()).toString(),
                                new TypeReference<List<Map<String, Object>>>() {
                                });
                                bodyJson = new JSONObject();
                                for(Map<String, Object> m : body) {
                                    bodyJson.put(m.get("bodyKey").toString(), m.get("bodyValue").toString());
                                }
                                entity = new StringEntity(bodyJson.toString());
                                httppost.setEntity(entity);
                        }
                        // BasicResponseHandler returns the body text for a success status and
                        // throws for a status of 300 or above, which lands in the catch below.
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        resultSet = client.execute(httppost, responseHandler);
                    } else {
                        HttpGet request = null;
        
                        if (keys != null) {
                            StringBuilder stUrl = new StringBuilder(source.getUrl());
                            for (String key : keys) {
                                stUrl.replace(0, stUrl.length(), Pattern.compile("\\{\\{" + key + "}}")
                                        .matcher(stUrl)
                                        .replaceAll(Matcher.quoteReplacement(paramValues.get(key).toString().replaceAll("\\[|\\]|\\s", ""))));
                            }
                            request = new HttpGet(stUrl.toString());
                        } else {
                            request = new HttpGet(source.getUrl());
                        }
        
                        // For GET, headers are read straight from the source list, without
                        // placeholder replacement.
                        JSONArray headers = new JSONArray(source.getHeaders());
                        for (int i = 0; i < headers.length(); i++) {
                            request.addHeader(headers.getJSONObject(i).getString("key"), headers.getJSONObject(i).getString("value"));
                        }
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        resultSet = client.execute(request, responseHandler);
        
                    }
                    if (resultSet != null) {
                        if (expOutput.equalsIgnoreCase("csv")) {
                            CSVCommon csvService = new CSVCommon();
                            if (dsdetails.isMetaFlag()) {
                                csvService.iterateCSV(dsdetails, source, false,
                                        resultSet, null, null,
                                        buf, DataDeptid, traceid);
                            } else {
                                csvService.iterateCSV(dsdetails, source, false,
                                         resultSet, null, null,
                                        buf, DataDeptid, traceid);
                            }
                            // Sent after the reader finishes, marking the end of this source's
                            // output.
                            buf.accept("STOP");
                            return;
                        } else {
                            JsonCommon jsonCommon = new JsonCommon();
                            // The dataset's meta flag picks getMetaDataFromFile over
                            // iterateJsonData for the JSON response.
                            if (dsdetails.isMetaFlag()) {
                                jsonCommon.getMetaDataFromFile(resultSet, null, false, buf,
                                        dsdetails, DataDeptid, traceid);
                            } else {
                                jsonCommon.iterateJsonData(resultSet, false, source,
                                        dsdetails, buf, DataDeptid, traceid);
                            }
                            buf.accept("STOP");
                            return;
                        }
        
                    } else {
                        // A null response text still ends the stream with STOP.
                        buf.accept("STOP");
                        return;
                    }
                } catch (Exception e) {
            // Failures in building, sending or reading the request are logged with the trace and
            // department ids. They are then forwarded to the consumer as an error map followed by
            // STOP.
            AuditLoggerUtil.log(6, 2,
                ExternalServiceUtils.class,
                e.getMessage(), traceid, DataDeptid, e);
                    buf.accept(DataCommonUtility.errorMap(e));
                    buf.accept("STOP");
                } finally {
                    // Runs on every path, including the early returns, so the client is released
                    // whenever fillBuffer exits.
                    HttpClientUtils.closeQuietly(client);
                }
            }

}
