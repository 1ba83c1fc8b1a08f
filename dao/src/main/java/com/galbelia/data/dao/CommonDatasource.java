/*
 * Contract for a named data source. Data and metadata fetches hand their results to a callback and
 * return nothing, while connection testing and source-detail lookup return maps directly.
 */
package com.galbelia.data.dao;

import java.util.Map;
import java.util.function.Consumer;

public interface CommonDatasource {
	
	String name();
	
	void getData(DatasetDetails details, DatasetDetails.Source mt, Map<String, Object> config, Consumer<Object> callback, String traceid, String deptcode);

	void getMetaData(DatasetDetails details, DatasetDetails.Source mt, Map<String, Object> config, Consumer<Object> callback, String traceid, String deptcode);

	Map<String, Object> getDataSourceDetails(Map<String, Object> config, Map<String, Object> results);

	Map<String, Object> testConnection(Map<String, Object> config);

}
