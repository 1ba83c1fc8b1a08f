package com.aivdata.data.utils;

import com.aivdata.data.utility.CSVCommon;
import com.galbelia.data.dao.DatasetDetails;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * Turns a JSON array of objects into what a data source's consumer gets. The columns are the keys
 * of the first object, in the reply's order.
 */
public class JsonCommon implements Serializable {

	/**
	 * Hands the consumer one List<MetaData> for all the columns, typed from the first object.
	 * filePath and fromFile are not used: the JSON is always the given data.
	 */
	public void getMetaDataFromFile(String data, String filePath, boolean fromFile, Consumer<Object> consumer,
			DatasetDetails dsdetails, String deptCode, String traceid) throws IOException {
		// Metadata is always built for a fresh Source, never the caller's, so a source's
		// requiredCols do not narrow it.
		sendRecords(data, new DatasetDetails.Source(), dsdetails, true, consumer);
	}

	/**
	 * Hands the consumer one positional List<Object> for each object, of the source's kept
	 * columns. fromFile is not used.
	 */
	public void iterateJsonData(String data, boolean fromFile, DatasetDetails.Source source,
			DatasetDetails dsdetails, Consumer<Object> consumer, String deptCode, String traceid) throws IOException {
		sendRecords(data, source, dsdetails, false, consumer);
	}

	private void sendRecords(String data, DatasetDetails.Source source, DatasetDetails dsdetails, boolean metaFlag,
			Consumer<Object> consumer) throws IOException {
		// data must be a JSON array of objects, or readValue throws. Whole numbers stay Integer or
		// Long and decimals become Double, which later type as Integer and Float.
		List<LinkedHashMap<String, Object>> objects = new ObjectMapper().readValue(data,
				new TypeReference<List<LinkedHashMap<String, Object>>>() {
				});
		// Columns come from the first object only. A key missing from a later object gives null
		// there, and keys found only in later objects are dropped. An empty array gives no
		// columns.
		List<String> keys = objects.isEmpty() ? new ArrayList<>() : new ArrayList<>(objects.get(0).keySet());
		new CSVCommon().sendRecords(keys, objects.stream().map(o -> {
			List<Object> record = new ArrayList<>();
			keys.forEach(k -> record.add(o.get(k)));
			return record;
		}).iterator(), source, dsdetails, metaFlag, consumer);
	}
}
