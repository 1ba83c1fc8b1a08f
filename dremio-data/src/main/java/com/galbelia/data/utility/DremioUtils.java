/*
 * Opens a JDBC connection from a source's driver class and URL, runs that source's
 * semicolon-separated script, and streams the outcome to a consumer. The constructor connects,
 * URL-encoding the token value first when the URL contains "token". fillBuffer then executes every
 * statement except the last, substitutes parameters into the last one and runs it as a query.
 * Depending on the mode, it passes metadata, rows or both to the consumer, followed by "STOP". The
 * shared fields con, prepStmt and rs are released by closeConnections in fillBuffer's finally
 * block, so each instance serves a single fillBuffer call.
 */
package com.galbelia.data.utility;

import cfjd.org.apache.calcite.avatica.SqlType;

import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.data.dao.NamedPreparedStatement;
import com.galbelia.logs.AuditLoggerUtil;

import io.micrometer.core.instrument.util.StringUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DremioUtils implements Serializable {

	private DatasetDetails dsdetails;

	private List<String> colRequested;

	private String sourceName;

	/**
	 * Caller-supplied column metadata, looked up by result-set column label once transformed; it
	 * supplies keys, aliases, types and target formats.
	 */
	private List<MetaData> metadataIN;

	/**
	 * Metadata mode: fillBuffer emits the column metadata first, and for plain scripts it reads at
	 * most one row.
	 */
	private boolean metaFlag;

	/**
	 * Opened in the constructor and closed by closeConnections; it stays null when connecting
	 * failed.
	 */
	private Connection con;

	private String hdsName;

	private String uName;

	private String query;

	final DatasetDetails.Source source;

	boolean isAdvanceScript;

	/**
	 * Kept as fields so closeConnections can close whichever statement and result set were opened
	 * last; prepStmt is reassigned for each executed statement.
	 */
	private ResultSet rs;

	private NamedPreparedStatement prepStmt;

	/**
	 * Connects immediately, so connection errors surface as an error map passed to the consumer
	 * rather than as a thrown exception.
	 */
	public DremioUtils(DatasetDetails.Source source, List<String> colRequested, String sourceName, List<MetaData> metadataIN,
			boolean metaFlag, final DatasetDetails dsdetails, final String traceid, Consumer<Object> consumer) {
		this.dsdetails = dsdetails;
		this.colRequested = colRequested;
		this.sourceName = sourceName;
		this.metadataIN = metadataIN;
		this.metaFlag = metaFlag;
		this.uName = source.getuName();
		this.query = source.getNewquery();
		this.source = source;
		this.isAdvanceScript = source.getisAdvanceScript();

		try {

			DatasetDetails.DataSource db = source.getDataSource();

			if (db.getUrl().contains("token")) {

				Class.forName(db.getDriver_class_name());

				// Takes the text between "token=" and the next "&", e.g. "...?token=ab+c&x=1"
				// gives "ab+c". If the URL contains "token" but not "token=", the index fails and
				// the catch reports it.
				String currentToken = db.getUrl().split("token=")[1].split("&")[0];

				// Encode the token using appropriate URL encoding
				String encodedToken = DataCommonUtility.urlEncode(currentToken);

				// Replace only the token part with the encoded token
				String updatedUrl = db.getUrl().replaceFirst("token=[^&]+", "token=" + encodedToken);

				this.con = DriverManager.getConnection(updatedUrl);
			}else {
				Class.forName(db.getDriver_class_name());
				String updatedUrl = db.getUrl();
				this.con = DriverManager.getConnection(updatedUrl);	
			}
		} catch (Exception e) {
			// A failed connection reaches the consumer as an error; con stays null and a later
			// fillBuffer fails on it too.
			consumer.accept(DataCommonUtility.errorMap(e));
			AuditLoggerUtil.log(1, 2, DremioUtils.class,
					e.getMessage(), traceid, this.dsdetails.getDeptCode(), e);
		}

	}

	/**
	 * A recordLimit of -1 reads every row and a positive value caps the row count. Zero or any
	 * other negative value reads none, although metadata and "STOP" are still sent.
	 */
	public void fillBuffer(Consumer<Object> consumer, String executedFrom, int recordLimit, String departmentCode,
			String traceId) {

		try {
			String query = source.getNewquery();
			// String.split drops trailing empty pieces, so "A; B;" yields two statements rather
			// than an empty third one.
			String[] queries = query.trim().split(";");

			Map<String, Object> paramValues = dsdetails.getParamValues();

			con.setAutoCommit(false);

			for (int i = 0; i < queries.length; i++) {

				if (queries[i].trim().length() > 0) {
					StringBuilder head = new StringBuilder(queries[i].trim());
					if (i == queries.length - 1) {
						queries[queries.length - 1] = head.toString().trim();
					} else {
						// Every statement before the last is executed for its effect only. A
						// placeholder such as {{id}} becomes the named parameter :id, and
						// paramValues is passed in for binding.
						prepStmt = new NamedPreparedStatement(this.con,
								head.toString().trim().replaceAll(";", "").replaceAll("\\{\\{(.*?)}}", ":$1"),
								paramValues);
						prepStmt.execute();
						prepStmt.close();
					}
				}
			}
			// The last statement has its placeholders substituted as literals first. Any
			// placeholder that is left, and any later {{...}}, becomes a named binding. A semicolon
			// in a substituted value stays in its literal.
			String lastQuery = replaceParametersInQuery(queries[queries.length - 1].trim(), paramValues,
					source.getParameters());
			prepStmt = new NamedPreparedStatement(this.con,
					lastQuery.trim().replaceAll("\\{\\{(.*?)}}", ":$1"), paramValues);
			// The cap applies only when recordLimit is positive. With metaFlag set, a limit of 500
			// becomes 10, while -1 leaves the statement uncapped.
			if (recordLimit > 0)
				prepStmt.setMaxRows(metaFlag ? 10 : recordLimit);


			rs = prepStmt.executeQuery();

			List<String> reqCols = source.getRequiredCols();

			if (source.getDynamicCols().size() > 0)
				reqCols.addAll(source.getDynamicCols());

			boolean metaSent = false;

			// The caller's metadata is reused as it stands only when no columns were requested,
			// metadataIN is non-empty, and executedFrom is non-null and not "pipeline". Otherwise
			// metadata is built from the result set, and that call returns null on failure.
			List<MetaData> receivedMeta = (colRequested == null || colRequested.size() == 0) && (metadataIN != null && metadataIN.size() > 0)
					&& (executedFrom != null) && (!executedFrom.equalsIgnoreCase("pipeline")) ? metadataIN
							: mapResultSetMetaData(rs, metadataIN, colRequested, sourceName, reqCols, executedFrom, departmentCode,traceId);

			// rs.next() is evaluated before the limit check. With recordLimit 3, count takes the
			// values 0, 1 and 2, and three rows are emitted.
			for (int count = 0; rs.next()
					&& (recordLimit == -1 || (recordLimit > 0 && recordLimit > count)); count++) {

				if (!metaFlag) {
					// An advance script yields one ordered map per row, keyed by metadata key or
					// column label; other scripts yield a positional list per row.
					if (isAdvanceScript) {
						consumer.accept(advanceScriptResultSet(rs, metadataIN, receivedMeta, colRequested,
								dsdetails.getExecutedFrom(), sourceName));
					} else {
						consumer.accept(mapResultSet(rs, metadataIN, colRequested,
								dsdetails.getExecutedFrom(), sourceName,
								departmentCode, traceId));
					}
				} else {
					// The metadata goes out exactly once, ahead of the first row. Plain scripts
					// then break, so only one row is fetched from the result set.
					if (!metaSent) {
						consumer.accept(receivedMeta);
						metaSent = true;
					}

					if (isAdvanceScript) {
						consumer.accept(mapResultSet(rs, metadataIN, colRequested,
								dsdetails.getExecutedFrom(), sourceName,
								departmentCode, traceId));
					} else
						break;
				}

			}
			// This covers an empty result and a record limit of 0.
			if (metaFlag && !metaSent)
				consumer.accept(receivedMeta);

			// "STOP" marks the end of the stream. The error path sends the error map and then its
			// own "STOP".
			consumer.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(1, 2, DremioUtils.class,
					"Connection: ", traceId, departmentCode, e);
			consumer.accept(DataCommonUtility.errorMap(e));
			consumer.accept("STOP");
		} finally {
			// Closing here leaves the connection unusable, so calling fillBuffer again on this
			// instance fails at setAutoCommit.
			closeConnections(consumer);
		}
	}

	/**
	 * Builds a LinkedHashMap so values keep the result-set column order. A column is kept when no
	 * filter is given or when the filter names either its metadata key or its label.
	 */
	private Map<String, Object> advanceScriptResultSet(ResultSet rs, List<MetaData> metadataIN,
			List<MetaData> updatedmetadataIN, List<String> cols_pipeline, String executedFrom, String hdsName)
			throws SQLException {

		Map<String, MetaData> metData = metadataIN != null ? DataCommonUtility.getTransformedMetaData(metadataIN)
				: null;
		Map<String, MetaData> updatedmetData = updatedmetadataIN != null
				? DataCommonUtility.getTransformedMetaData(updatedmetadataIN)
				: null;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ResultSetMetaData meta = rs.getMetaData();
		int numColumns = meta.getColumnCount();
		String colName = null;
		String aliasName = null;
		Object o = null;

		Map<String, Object> map = new LinkedHashMap<>();

		for (int i = 1; i <= numColumns; ++i) {
			colName = meta.getColumnLabel(i);

			// The key comes from the caller metadata when one exists for the label. For example,
			// label "cust_id" with key "customerId" is stored under "customerId".
			aliasName = (metData != null) && (metData.get(meta.getColumnLabel(i)) != null)
					&& (metData.get(meta.getColumnLabel(i)).getKey() != null)
							? metData.get(meta.getColumnLabel(i)).getKey()
							: meta.getColumnLabel(i);
			if ((cols_pipeline == null) || (cols_pipeline.size() == 0) || ((cols_pipeline.size() > 0) && ((cols_pipeline.contains(aliasName))
					|| (cols_pipeline.contains(colName))))) {
				o = rs.getObject(i);
				// java.util.Date values, including JDBC date and timestamp subclasses, become
				// "yyyy-MM-dd HH:mm:ss" text; every other value passes through unchanged.
				map.put(aliasName, o instanceof Date ? formatter.format(o) : o);
			}
		}

		return map;
	}

	/**
	 * Returns one value per kept column, by position and without names. Callers must pair the
	 * positions with metadata built under the same filter rule. In pipeline runs the filter
	 * matches metadata keys, and elsewhere it matches aliases.
	 */
	private List<Object> mapResultSet(ResultSet rs, List<MetaData> metadataIN, List<String> cols_pipeline,
			String executedFrom, String hdsName, String departmentCode, String traceId) throws SQLException {

		// An empty map stands in for absent metadata, so the containsKey checks below never see
		// null.
		Map<String, MetaData> metData = metadataIN != null ? DataCommonUtility.getTransformedMetaData(metadataIN) : new HashMap<>();
		

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ResultSetMetaData meta = rs.getMetaData();
		int numColumns = meta.getColumnCount();
		String aliasName = null;
		Object o = null;
		List<Object> array = new ArrayList<>();
		for (int i = 1; i <= numColumns; ++i) {

			if ("pipeline".equalsIgnoreCase(executedFrom)) {

				aliasName = (metData != null) && (metData.get(meta.getColumnLabel(i)) != null)
						&& (metData.get(meta.getColumnLabel(i)).getKey() != null)
								? metData.get(meta.getColumnLabel(i)).getKey()
								: meta.getColumnLabel(i);

				if ((cols_pipeline == null) || (cols_pipeline.size() == 0) || ((cols_pipeline.size() > 0) && (cols_pipeline.contains(aliasName)))) {
					o = rs.getObject(i);

					// A date, timestamp or datetime type, compared case-insensitively and paired
					// with a non-blank ctype, is reformatted into that ctype. Null values stay
					// null instead of being formatted.
					if ((metData.containsKey(meta.getColumnLabel(i)) && ((metData.get(meta.getColumnLabel(i)).getType()
							.equalsIgnoreCase("date"))
							|| (metData.get(meta.getColumnLabel(i)).getType().equalsIgnoreCase("timestamp"))
							|| (metData.get(meta.getColumnLabel(i)).getType().equalsIgnoreCase("datetime"))))
							&& (metData.get(meta.getColumnLabel(i)).getCtype() != null
									&& StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getCtype()))) {

						if (o != null) {
							array.add(DataCommonUtility.changeDateFormat(
									(o instanceof Date ? formatter.format(o) : o).toString(),
									metData.get(meta.getColumnLabel(i)).getCtype(), departmentCode,traceId));	
						}else {
							array.add(null);
						}
						
						
					} else if ((metData.containsKey(meta.getColumnLabel(i)))
							&& (metData.get(meta.getColumnLabel(i)).getType().equalsIgnoreCase("string"))
							&& (metData.get(meta.getColumnLabel(i)).getCtype() != null
									&& StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getCtype()))) {
						
						if (o != null) {
							array.add(DataCommonUtility.changeStringFormat(
									(o instanceof Date ? formatter.format(o) : o).toString(),
									metData.get(meta.getColumnLabel(i)).getCtype(), departmentCode,traceId));	
						}else {
							array.add(null);
						}
						
					} else {
						array.add(o instanceof Date ? formatter.format(o) : o);
					}

				}
			} else {
				aliasName = (metData != null) && (metData.get(meta.getColumnLabel(i)) != null)
						&& (metData.get(meta.getColumnLabel(i)).getAlias() != null)
								? metData.get(meta.getColumnLabel(i)).getAlias()
								: meta.getColumnLabel(i);
				if ((cols_pipeline == null) || (cols_pipeline.size() == 0) || ((cols_pipeline.size() > 0) && (cols_pipeline.contains(aliasName)))) {
					o = rs.getObject(i);
					if ((metData.containsKey(meta.getColumnLabel(i)) && ((metData.get(meta.getColumnLabel(i)).getType()
							.equalsIgnoreCase("date"))
							|| (metData.get(meta.getColumnLabel(i)).getType().equalsIgnoreCase("timestamp"))
							|| (metData.get(meta.getColumnLabel(i)).getType().equalsIgnoreCase("datetime"))))
							&& (metData.get(meta.getColumnLabel(i)).getCtype() != null
									&& StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getCtype()))) {

						if (o != null) {
							array.add(DataCommonUtility.changeDateFormat(
									(o instanceof Date ? formatter.format(o) : o).toString(),
									metData.get(meta.getColumnLabel(i)).getCtype(), departmentCode,traceId));	
						}else {
							array.add(null);
						}
						
						
					} else if ((metData.containsKey(meta.getColumnLabel(i)))
							&& (metData.get(meta.getColumnLabel(i)).getType().equalsIgnoreCase("string"))
							&& (metData.get(meta.getColumnLabel(i)).getCtype() != null
									&& StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getCtype()))) {

						
						if (o != null) {
							array.add(DataCommonUtility.changeStringFormat(
									(o instanceof Date ? formatter.format(o) : o).toString(),
									metData.get(meta.getColumnLabel(i)).getCtype(), departmentCode,traceId));	
						}else {
							array.add(null);
						}
						
					} else {
						array.add(o instanceof Date ? formatter.format(o) : o);
					}

				}
			}

		}
		return array;
	}

	/**
	 * Describes each kept column in the same order and under the same alias filter that
	 * mapResultSet uses outside pipelines. It logs and returns null on any failure.
	 */
	private List<MetaData> mapResultSetMetaData(ResultSet rs, List<MetaData> metadataIN, List<String> cols_pipeline,
			String hdsName, List<String> colsReq, String executedFrom, String departmentCode, String traceId) {

		try {

			List<MetaData> metaData = new ArrayList<MetaData>();

			int preSourcesCols = 0;
			int actualIndex = this.source.getSourceIndex();

			// Offset by the column count of all sources placed before this one
			if (actualIndex != -1) {
				// Sources ordered before this one shift its global positions. For example, earlier
				// sources with 4 and 3 columns give an offset of 7, so the third kept column gets
				// index 2 and updatedIndex 9.
				preSourcesCols = dsdetails.getSources().stream().filter(c -> c.getSourceIndex() < actualIndex)
						.mapToInt(c -> c.getColLength()).sum();
			}

			Map<String, MetaData> metData = metadataIN != null ? DataCommonUtility.getTransformedMetaData(metadataIN) : null;
			ResultSetMetaData meta = rs.getMetaData();
			int numColumns = meta.getColumnCount();
			String aliasName = null;
			MetaData columnMeta = new MetaData();

			int k = 0;

			for (int i = 1; i <= numColumns; ++i) {

				aliasName = (metData != null) && (metData.get(meta.getColumnLabel(i)) != null)
						&& (metData.get(meta.getColumnLabel(i)).getAlias() != null)
								? metData.get(meta.getColumnLabel(i)).getAlias()
								: meta.getColumnLabel(i);

				if ((cols_pipeline == null) || (cols_pipeline.size() == 0)
						|| ((cols_pipeline.size() > 0) && (cols_pipeline.contains(aliasName)))) {
					columnMeta = new MetaData();
					// The key is the underlying column name, not the label, so an aliased select
					// column keeps its source name here.
					columnMeta.setKey(meta.getColumnName(i));
					columnMeta.setAlias(aliasName);
					columnMeta.setTableName(hdsName);
					columnMeta.setIndex(k);
					columnMeta.setUpdatedIndex(preSourcesCols + k);
					try {
						// The driver's type name is looked up as an Avatica SqlType constant, and
						// its Java class's simple name is stored. A name that matches no constant
						// falls back to "STRING".
						columnMeta.setType(SqlType.valueOf(meta.getColumnTypeName(i)).clazz.getSimpleName());
					}catch (Exception ex) {
						columnMeta.setType("STRING");
					}
					
					// The ctype and dtype are copied from the caller metadata only when they are
					// non-blank; otherwise they remain unset.
					if (metData != null && metData.get(meta.getColumnLabel(i)) != null
							&& StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getCtype()))
						columnMeta.setCtype(metData.get(meta.getColumnLabel(i)).getCtype());

					if (metData != null && metData.get(meta.getColumnLabel(i)) != null
							&& StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getDtype()))
						columnMeta.setDtype(metData.get(meta.getColumnLabel(i)).getDtype());

					metaData.add(columnMeta);
					k++;
				}
			}

			return metaData;
		} catch (Exception e) {
			AuditLoggerUtil.log(1, 2, DremioUtils.class,
					"Connection: ", traceId, departmentCode, e);
			return null;
		}

	}

	/**
	 * Every listed parameter must occur at least once as {{name}}, or an exception is thrown. All
	 * of its occurrences are replaced with a literal, e.g. {{region}} with ["N","S"] as VARCHAR
	 * becomes ('N', 'S'). paramValues must hold a List of strings under each name.
	 */
	public static String replaceParametersInQuery(String query, Map<String, Object> paramValues,
			List<DatasetDetails.Parameters> parameters) throws Exception {
		for (DatasetDetails.Parameters parameter : parameters) {
			String paramName = parameter.getName();
			String paramType = parameter.getParaType();
			List<String> values = (List<String>) paramValues.get(paramName);

			String placeholder = "\\{\\{" + paramName + "\\}\\}";
			Pattern pattern = Pattern.compile(placeholder);
			Matcher matcher = pattern.matcher(query);

			if (matcher.find()) {
				String replacement = createReplacementString(values, paramType);
				// quoteReplacement keeps any $ or \ in a value literal instead of letting
				// replaceAll read it as a group reference.
				query = query.replaceAll(placeholder, Matcher.quoteReplacement(replacement));
			} else {
				throw new Exception("Parameter " + paramName + " not found in query.");
			}
		}
		return query;
	}

	// Doubles single quotes so a value cannot end its SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Accepts only a plain numeric literal; null stays the SQL keyword null
	private static String numericLiteral(String value) {
		if (value == null) {
			return "null";
		}
		String trimmed = value.trim();
		// The BigDecimal is discarded; a NumberFormatException here aborts the substitution. For
		// example, " 12.5 " yields "12.5", and "1e3" also passes.
		new java.math.BigDecimal(trimmed);
		return trimmed;
	}

	/**
	 * The parameter type is matched as text such as "Types.VARCHAR"; any other text throws. Text,
	 * date and time values are quoted, numbers are inserted bare, and booleans become TRUE or
	 * FALSE.
	 */
	private static String createReplacementString(List<String> values, String paramType) throws Exception {
		StringBuilder replacement = new StringBuilder();

		switch (paramType) {
		case "Types.VARCHAR":
		case "Types.NVARCHAR":
		case "Types.CHAR":
			for (int i = 0; i < values.size(); i++) {
				replacement.append("'").append(escapeSqlLiteral(values.get(i))).append("'");
				if (i < values.size() - 1) {
					replacement.append(", ");
				}
			}
			break;
		case "Types.BIGINT":
		case "Types.INTEGER":
		case "Types.TINYINT":
		case "Types.DECIMAL":
		case "Types.NUMERIC":
		case "Types.DOUBLE":
		case "Types.FLOAT":
			for (int i = 0; i < values.size(); i++) {
				replacement.append(numericLiteral(values.get(i)));
				if (i < values.size() - 1) {
					replacement.append(", ");
				}
			}
			break;
		case "Types.BOOLEAN":
			for (int i = 0; i < values.size(); i++) {
				// parseBoolean gives true only for "true", ignoring case; any other value,
				// including null, becomes FALSE.
				replacement.append(Boolean.parseBoolean(values.get(i)) ? "TRUE" : "FALSE");
				if (i < values.size() - 1) {
					replacement.append(", ");
				}
			}
			break;
		case "Types.DATE":
		case "Types.TIMESTAMP":
		case "Types.TIME":
			for (int i = 0; i < values.size(); i++) {
				replacement.append("'").append(escapeSqlLiteral(values.get(i))).append("'");
				if (i < values.size() - 1) {
					replacement.append(", ");
				}
			}
			break;
		case "Types.ARRAY":
			replacement.append("(");
			for (int i = 0; i < values.size(); i++) {
				replacement.append("'").append(escapeSqlLiteral(values.get(i))).append("'");
				if (i < values.size() - 1) {
					replacement.append(", ");
				}
			}
			replacement.append(")");
			break;
		default:
			throw new Exception("Unsupported parameter type: " + paramType);
		}

		// A single value goes in bare and several are wrapped as an IN list: ["a"] gives 'a',
		// ["a","b"] gives ('a', 'b'). An ARRAY type is wrapped already, so it is not wrapped again.
		return values.size() == 1 || "Types.ARRAY".equals(paramType) ? replacement.toString()
				: "(" + replacement.toString() + ")";
	}

	/**
	 * Closes the result set, then the statement, then the connection. A failure while closing is
	 * logged and also sends an extra "STOP" to the consumer.
	 */
	public void closeConnections(Consumer<Object> consumer) {
		try {
			if (rs != null && !rs.isClosed())
				rs.close();
			if (prepStmt != null)
				prepStmt.close();
			if (this.con != null && !con.isClosed())
				con.close();
		} catch (Exception e) {
			consumer.accept("STOP");
			AuditLoggerUtil.log(1, 2, DremioUtils.class,
					"Connection: ", "Connection close", "Connection close", e);
		}
	}
}
