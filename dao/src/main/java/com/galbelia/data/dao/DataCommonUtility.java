/*
 * Static helpers for data access: converting string lists to numeric lists by a type name,
 * reformatting date and string values by a format spec, indexing metadata lists into maps, URL
 * encoding and building error maps. Most helpers catch any exception, log it through
 * AuditLoggerUtil and return the input unchanged or null instead of throwing.
 */
package com.galbelia.data.dao;

import com.galbelia.logs.AuditLoggerUtil;

import io.micrometer.core.instrument.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataCommonUtility {

	/**
	 * Converts a collection of strings by type name, ignoring case. Integer, Numeric and TINYINT
	 * give Integers; Decimal, Double and Float give Doubles; BIGINT gives BigDecimals. For
	 * example, ["1","2"] with "Integer" gives [1, 2]. Any other type, or a null value or type,
	 * returns the input as is. A value that is not a collection, or an element that cannot be
	 * parsed, fails inside the try, so the original value comes back after logging.
	 */
	public static Object getConvertedValueType(Object valueIN, String typeIN) {
		try {
			if (valueIN != null && typeIN != null) {
				if ("Integer".equalsIgnoreCase(typeIN) || "Numeric".equalsIgnoreCase(typeIN)
						|| "TINYINT".equalsIgnoreCase(typeIN))
					return ((Collection<String>) valueIN).stream().map(Integer::valueOf).collect(Collectors.toList());
				else if ("Decimal".equalsIgnoreCase(typeIN) || "Double".equalsIgnoreCase(typeIN)
						|| "Float".equalsIgnoreCase(typeIN))
					return ((Collection<String>) valueIN).stream().map(Double::valueOf).collect(Collectors.toList());
				else if ("BIGINT".equalsIgnoreCase(typeIN))
					return ((Collection<String>) valueIN)
							.stream().map(x -> new BigDecimal(
									x)).collect(Collectors
											.toList());
				else
					return valueIN;
			} else
				return valueIN;

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), "Auto","Auto", e);
			return valueIN;
		}
	}

	/**
	 * Parses the input with the first fixed pattern that accepts it, then prints it in the
	 * requested format. A null or blank format returns the input untouched. If no pattern parses
	 * the input the result is null, and any other failure is logged and also gives null.
	 */
	public static String changeDateFormat(String date, String format,String deptcode,String traceId) {
		try {
			if (format == null || StringUtils.isBlank(format)|| StringUtils.isEmpty(format)) {
				return date;
			}
			// Upper-case tokens are mapped to SimpleDateFormat letters, so "YYYY-MM-DD HH:MM:SS"
			// becomes "yyyy-MM-dd HH:mm:ss". A bare MM stays as month; only MM or SS after a colon
			// become minutes or seconds.
			format = format.replaceAll("YYYY", "yyyy").replaceAll("DD", "dd").replaceAll(":MM", ":mm").replaceAll(":SS",
					":ss");

			// Order matters here. Parsing need not consume the whole text, so the date-only
			// pattern would accept a date-time string and drop its time. The longer patterns are
			// tried first so the time is kept.
			String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
					"EEE MMM dd HH:mm:ss zzz yyyy" };
			String ot = null;
			DateFormat toChange = new SimpleDateFormat(format);
			for (String f : formats) {
				DateFormat df = new SimpleDateFormat(f);
				try {
					ot = toChange.format(df.parse(date));
					break;
				} catch (ParseException e) {
					// not this pattern, try the next one
				}
			}
			
			return ot;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), traceId, deptcode,e);
			return null;
		}
	}

	/**
	 * Applies a small string operation named by format: toLowerCase or toUpperCase in any case,
	 * charAt(n) for one character, or substr(i,j) for substring(i, j). For example, "substr(1,4)"
	 * on "abcdef" gives "bcd". Unknown or blank formats return the data unchanged. A bad index, a
	 * malformed spec or null data with a recognised operation is logged and gives null.
	 */
	public static String changeStringFormat(String data, String format,String deptcode,String traceId) {
		try {
			if (format == null || StringUtils.isBlank(format)|| StringUtils.isEmpty(format)) {
				return data;
			}
			if (format.equalsIgnoreCase("toLowerCase")) {
				return data.toLowerCase();
			} else if (format.equalsIgnoreCase("toUpperCase")) {
				return data.toUpperCase();
			} else if (format.contains("charAt")) {
				// Takes the digits between "charAt(" and the next ")", so "charAt(2)" on "abc"
				// yields "c".
				int i = Integer.parseInt(format.split("charAt\\(")[1].split("\\)")[0]);
				return "" + data.charAt(i);
			} else if (format.contains("substr")) {
				String[] s = format.split("substr\\(")[1].split(",");
				int i = Integer.parseInt(s[0]);
				int j = Integer.parseInt(s[1].split("\\)")[0]);
				return data.substring(i, j);
			} else
				return data;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), traceId, deptcode,e);
			return null;
		}
	}

	/**
	 * Indexes metadata maps by the string form of their "key" entry. A later map with the same key
	 * replaces an earlier one. A map without a key aborts the whole call with a null result.
	 */
	public static Map<String, Map<String, Object>> getTransformedMetaDatas(List<Map<String, Object>> metadataIN) {
		try {
			Map<String, Map<String, Object>> transfMeta = new HashMap<>();
			for (Map<String, Object> obj : metadataIN) {
				transfMeta.put(obj.get("key").toString(), obj);
			}
			return transfMeta;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), "Auto","Auto", e);
			return null;
		}
	}

	/**
	 * Same indexing for MetaData objects using getKey(); for duplicate keys the last object wins.
	 */
	public static Map<String, MetaData> getTransformedMetaData(List<MetaData> metadataIN) {
		try {
			Map<String, MetaData> transfMeta = new HashMap<>();
			for (MetaData obj : metadataIN) {
				transfMeta.put(obj.getKey(), obj);
			}
			return transfMeta;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), "Auto","Auto", e);
			return null;
		}
	}

	/**
	 * A map carrying an operator is keyed as the lower-cased operator, an underscore and the key,
	 * so operator "SUM" with key "price" becomes "sum_price". Maps without an operator entry use
	 * the plain key.
	 */
	public static Map<String, Map<String, Object>> getTransformedMetaDataOperator(
			List<Map<String, Object>> metadataIN) {
		try {
			Map<String, Map<String, Object>> transfMeta = new HashMap<>();
			for (Map<String, Object> obj : metadataIN) {
				if (obj.containsKey("operator"))
					transfMeta.put(obj.get("operator").toString().toLowerCase() + "_" + obj.get("key").toString(), obj);
				else
					transfMeta.put(obj.get("key").toString(), obj);
			}
			return transfMeta;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), "Auto","Auto", e);
			return null;
		}
	}

	/**
	 * MetaData counterpart: a non-null getOperator() gives the operator_key form, otherwise the
	 * bare key is used.
	 */
	public static Map<String, MetaData> getTransformedMetaDataOperators(List<MetaData> metadataIN) {
		try {
			Map<String, MetaData> transfMeta = new HashMap<>();
			for (MetaData obj : metadataIN) {
				if (obj.getOperator() != null)
					transfMeta.put(obj.getOperator().toLowerCase() + "_" + obj.getKey().toString(), obj);
				else
					transfMeta.put(obj.getKey(), obj);
			}
			return transfMeta;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), "Auto","Auto", e);
			return null;
		}
	}

	/**
	 * Form-encodes a value as UTF-8, so spaces become '+' and reserved characters become %XX
	 * escapes. The checked exception is rethrown unchecked to fit the signature.
	 */
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error encoding the value: " + value, e);
		}
	}

	/**
	 * Wraps an exception message under "error", falling back to a generic hint when the message is
	 * null.
	 */
	public static Map<String, Object> errorMap(Exception e) {
		Map<String, Object> err = new HashMap<String, Object>();
		err.put("error", e.getMessage() != null ? e.getMessage() : "Please check logs.");
		return err;
	}

}
