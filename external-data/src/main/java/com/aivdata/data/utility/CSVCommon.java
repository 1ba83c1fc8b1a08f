package com.aivdata.data.utility;

import com.galbelia.data.Utils.CsvDataUtility;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Turns CSV text, whose first record is the header, into what a data source's consumer gets.
 */
public class CSVCommon implements Serializable {

	/**
	 * With the dataset's metaFlag the consumer gets one List<MetaData>, typed from the first
	 * record; else one positional List<Object> per record. fromFile, filePath and options are not
	 * used: the CSV is always the given data.
	 */
	public void iterateCSV(DatasetDetails dsdetails, DatasetDetails.Source source, boolean fromFile, String data,
			String filePath, Map<String, Object> options, Consumer<Object> consumer, String deptCode,
			String traceid) throws IOException {
		// CSVFormat.DEFAULT with the first record taken as the header. Empty data gives no header
		// and no records.
		try (CSVParser parser = CSVFormat.DEFAULT.parse(new StringReader(data))) {
			// CSV values are all Strings, so every column typed from a CSV record comes out as
			// "String".
			Iterator<List<Object>> records = parser.stream().<List<Object>>map(r -> new ArrayList<>(r.toList())).iterator();
			List<String> header = records.hasNext()
					? records.next().stream().map(Object::toString).collect(Collectors.toList())
					: new ArrayList<>();
			// The choice between metadata and rows follows the dataset's metaFlag, whatever path
			// the caller took.
			sendRecords(header, records, source, dsdetails, dsdetails.isMetaFlag(), consumer);
		}
	}

	/**
	 * Keeps and names the columns of header as CsvDataUtility does, then hands the consumer either
	 * the metadata, typed from the first record, or each record cut down to the kept columns.
	 */
	public void sendRecords(List<String> header, Iterator<List<Object>> records, DatasetDetails.Source source,
			DatasetDetails dsdetails, boolean metaFlag, Consumer<Object> consumer) {
		CsvDataUtility csvDataUtility = new CsvDataUtility();
		List<Integer> indexIncluded = new ArrayList<>();
		// This fills indexIncluded with the header positions of the kept columns, in header order.
		List<MetaData> metaData = csvDataUtility.getMetaDataForCsv(header, source, dsdetails,
				dsdetails.getMetaData(), source.getRequiredCols(), source.getName(), dsdetails.getExecutedFrom(),
				indexIncluded);
		if (metaFlag) {
			// Only the first record is used to type the columns. With no records the metadata goes
			// out without types.
			List firstRecord = records.hasNext() ? keptValues(records.next(), indexIncluded) : new ArrayList<>();
			consumer.accept(csvDataUtility.getMetaDataForCsvType(firstRecord, metaData));
			return;
		}
		while (records.hasNext()) {
			consumer.accept(keptValues(records.next(), indexIncluded));
		}
	}

	/**
	 * A record shorter than the highest kept position throws IndexOutOfBoundsException.
	 */
	private static List<Object> keptValues(List<Object> record, List<Integer> indexIncluded) {
		List<Object> values = new ArrayList<>();
		for (int i : indexIncluded) {
			values.add(record.get(i));
		}
		return values;
	}
}
