/*
 * Exposes the HTTP external-service reader under the name externalServices through the
 * CommonDatasource methods. Both data and metadata requests build an ExternalServiceUtils for the
 * given source and let it fill the consumer; the dataset's meta flag decides inside fillBuffer
 * which reader method runs. Detail and connection queries return empty maps.
 */
package com.galbelia.data.jobservices;

import com.galbelia.data.Utils.ExternalServiceUtils;
import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ExternalServiceServices implements CommonDatasource, Serializable {
    @Override
    public String name() {
        return "externalServices";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
            Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData();
            List<String> colRequested = source.getRequiredCols();
            // The source's type is passed as executedFrom. The department code and trace id come
            // from details, while the parameters of the same names are used only when logging a
            // failure here.
            ExternalServiceUtils par = new ExternalServiceUtils(source, colRequested,
                    source.getName(),
                    metaData,
                    details.isMetaFlag(), details, traceid);

            par.fillBuffer(consumer, source.getType(),
                    recordLimit,

                    details.getDeptCode(), details.getTraceid());
            // fillBuffer already ends with its own STOP, so the consumer receives one more marker
            // here.
            consumer.accept("STOP");
            return;
        } catch (Exception e) {
            // Exceptions that escape are logged and only STOP is sent, with no error map.
            AuditLoggerUtil.log(6, 2,
                    ExternalServiceServices.class,
                    e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
            return;
        }

    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
            Consumer<Object> consumer, String deptCode, String traceid) {
        getData(details, source, extra_info, consumer, deptCode, traceid);
    }

    @Override
    public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
        // Map.of() returns an immutable empty map, so callers cannot add entries to it.
        return Map.of();
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> data) {
        return Map.of();
    }


}
