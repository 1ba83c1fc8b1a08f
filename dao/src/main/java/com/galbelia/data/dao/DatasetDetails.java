/*
 * Holds one fetch request as plain mutable beans: the dataset-wide settings here, and for each
 * source a Source with its query or HTTP call, the JDBC DataSource it opens and the Parameters it
 * declares. Jackson fills it from the request JSON through the setters, whose names fix the JSON
 * keys. Main then hands each Source, together with this object, to a data source's getData or
 * getMetaData. CSVCommon reads metaFlag, metaData, executedFrom and the source's requiredCols to
 * shape the reply. Getters return the stored list or map itself, not a copy, so a caller that adds
 * to it changes this request.
 */
package com.galbelia.data.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable request for a data or metadata fetch: the dataset's settings, its metadata and
 * parameter values, and the sources it reads. Lists and maps start empty, so a request may leave
 * them out. A request's JSON maps onto it with Jackson.
 */
public class DatasetDetails implements Serializable {

	/**
	 * Row cap for getData; in DremioServicesTest a cap of 2 returns 2 of 3 matching rows, and -1
	 * returns every matching row.
	 */
	private int recordLimit;

	/**
	 * The setter stores null as given, and a request with "metaData": null leaves this null, so
	 * readers cannot count on the empty default.
	 */
	private List<MetaData> metaData = new ArrayList<>();

	/**
	 * When set, CSVCommon.iterateCSV hands the consumer one metadata list instead of the rows.
	 */
	private boolean metaFlag;

	/**
	 * Main passes this and traceid to each source call, and AuditLoggerUtil writes both into the
	 * entries it logs.
	 */
	private String deptCode;

	private String traceid;

	/**
	 * Values by parameter name. The tests' requests give each one as a JSON array, such as
	 * {"city": ["Paris"]}, which Jackson stores here as a List; a list of several values feeds an
	 * array parameter.
	 */
	private Map<String, Object> paramValues = new HashMap<>();

	/**
	 * Handed by CSVCommon.sendRecords to CsvDataUtility when it picks and names the columns.
	 */
	private String executedFrom;

	/**
	 * Main calls the data source once per entry, in list order.
	 */
	private List<Source> sources = new ArrayList<>();

	private boolean lazyLoad;

	private int limit;

	private int batchSize;

	public int getRecordLimit() {
		return recordLimit;
	}

	public void setRecordLimit(int recordLimit) {
		this.recordLimit = recordLimit;
	}

	public List<MetaData> getMetaData() {
		return metaData;
	}

	public void setMetaData(List<MetaData> metaData) {
		this.metaData = metaData;
	}

	public boolean isMetaFlag() {
		return metaFlag;
	}

	public void setMetaFlag(boolean metaFlag) {
		this.metaFlag = metaFlag;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getTraceid() {
		return traceid;
	}

	public void setTraceid(String traceid) {
		this.traceid = traceid;
	}

	public Map<String, Object> getParamValues() {
		return paramValues;
	}

	public void setParamValues(Map<String, Object> paramValues) {
		this.paramValues = paramValues;
	}

	public String getExecutedFrom() {
		return executedFrom;
	}

	public void setExecutedFrom(String executedFrom) {
		this.executedFrom = executedFrom;
	}

	public List<Source> getSources() {
		return sources;
	}

	public void setSources(List<Source> sources) {
		this.sources = sources;
	}

	public boolean isLazyLoad() {
		return lazyLoad;
	}

	public void setLazyLoad(boolean lazyLoad) {
		this.lazyLoad = lazyLoad;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * One source of the dataset: a query over a JDBC data source, or a call to an external HTTP
	 * service (url, method, headers as "key"/"value" maps, and a raw or key/value body).
	 */
	public static class Source implements Serializable {

		private String name;

		private String type;

		private String uName;

		/**
		 * SQL whose {{name}} markers are filled from paramValues.
		 */
		private String newquery;

		private boolean isAdvanceScript;

		private DataSource dataSource;

		private List<Parameters> parameters = new ArrayList<>();

		/**
		 * Columns to keep, passed by CSVCommon to CsvDataUtility.getMetaDataForCsv; a test that
		 * asks for name and price gets each row as just those two values.
		 */
		private List<String> requiredCols = new ArrayList<>();

		private List<String> dynamicCols = new ArrayList<>();

		private int sourceIndex;

		private int colLength;

		/**
		 * A test sets "csv" to have the reply read as CSV; without it, a JSON array reply is read.
		 */
		private String expectedOutput;

		private String method;

		private String url;

		/**
		 * Each entry is one header, a map with "key" and "value"; the value may hold {{name}}
		 * markers.
		 */
		private List<Map<String, Object>> headers = new ArrayList<>();

		private boolean isRawBody;

		private String rawBody;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getuName() {
			return uName;
		}

		public void setuName(String uName) {
			this.uName = uName;
		}

		public String getNewquery() {
			return newquery;
		}

		public void setNewquery(String newquery) {
			this.newquery = newquery;
		}

		public boolean getisAdvanceScript() {
			return isAdvanceScript;
		}

		public void setisAdvanceScript(boolean isAdvanceScript) {
			this.isAdvanceScript = isAdvanceScript;
		}

		public DataSource getDataSource() {
			return dataSource;
		}

		public void setDataSource(DataSource dataSource) {
			this.dataSource = dataSource;
		}

		public List<Parameters> getParameters() {
			return parameters;
		}

		public void setParameters(List<Parameters> parameters) {
			this.parameters = parameters;
		}

		public List<String> getRequiredCols() {
			return requiredCols;
		}

		public void setRequiredCols(List<String> requiredCols) {
			this.requiredCols = requiredCols;
		}

		public List<String> getDynamicCols() {
			return dynamicCols;
		}

		public void setDynamicCols(List<String> dynamicCols) {
			this.dynamicCols = dynamicCols;
		}

		public int getSourceIndex() {
			return sourceIndex;
		}

		public void setSourceIndex(int sourceIndex) {
			this.sourceIndex = sourceIndex;
		}

		public int getColLength() {
			return colLength;
		}

		public void setColLength(int colLength) {
			this.colLength = colLength;
		}

		public String getExpectedOutput() {
			return expectedOutput;
		}

		public void setExpectedOutput(String expectedOutput) {
			this.expectedOutput = expectedOutput;
		}

		public String getMethod() {
			return method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public List<Map<String, Object>> getHeaders() {
			return headers;
		}

		public void setHeaders(List<Map<String, Object>> headers) {
			this.headers = headers;
		}

		public boolean isRawBody() {
			return isRawBody;
		}

		public void setIsRawBody(boolean isRawBody) {
			this.isRawBody = isRawBody;
		}

		public String getRawBody() {
			return rawBody;
		}

		public void setRawBody(String rawBody) {
			this.rawBody = rawBody;
		}
	}

	/**
	 * The JDBC connection of a source.
	 */
	public static class DataSource implements Serializable {

		private String url;

		/**
		 * The underscore in the name makes the JSON key driver_class_name, as the tests write it.
		 */
		private String driver_class_name;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDriver_class_name() {
			return driver_class_name;
		}

		public void setDriver_class_name(String driver_class_name) {
			this.driver_class_name = driver_class_name;
		}
	}

	/**
	 * A declared query parameter; paraType is one of the java.sql.Types names, such as
	 * "Types.VARCHAR".
	 */
	public static class Parameters implements Serializable {

		private String name;

		private String paraType;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getParaType() {
			return paraType;
		}

		public void setParaType(String paraType) {
			this.paraType = paraType;
		}
	}

}
