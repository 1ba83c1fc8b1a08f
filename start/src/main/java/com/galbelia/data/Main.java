package com.galbelia.data;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.jobservices.DremioServices;
import com.galbelia.data.jobservices.ExternalServiceServices;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Starts one call of a data source: Main SOURCE CALL REQUEST.json, where SOURCE is "dremio" or
 * "externalServices" and CALL is getData, getMetaData, getDataSourceDetails or testConnection.
 * Each object that the source hands on is printed as one JSON line.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: Main dremio|externalServices getData|getMetaData|getDataSourceDetails|testConnection request.json");
			System.exit(2);
		}
		// Both sources are built even though only one is used. The first whose name() matches
		// args[0] is chosen.
		CommonDatasource datasource = Stream.of(new DremioServices(), new ExternalServiceServices())
				.filter(d -> d.name().equals(args[0])).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown source: " + args[0]));
		ObjectMapper mapper = new ObjectMapper();
		File request = new File(args[2]);
		Consumer<Object> print = o -> {
			try {
				System.out.println(mapper.writeValueAsString(o));
			} catch (JsonProcessingException e) {
				// Consumer cannot throw checked exceptions, so a serialization failure is rethrown
				// unchecked and ends the run before System.exit(0).
				throw new UncheckedIOException(e);
			}
		};
		switch (args[1]) {
		case "getData":
		case "getMetaData":
			DatasetDetails details = mapper.readValue(request, DatasetDetails.class);
			for (DatasetDetails.Source source : details.getSources()) {
				if (args[1].equals("getData")) {
					// Each source gets a new empty map, so nothing carries over between sources,
					// and output follows the order of getSources().
					datasource.getData(details, source, new HashMap<>(), print, details.getTraceid(), details.getDeptCode());
				} else {
					datasource.getMetaData(details, source, new HashMap<>(), print, details.getTraceid(), details.getDeptCode());
				}
			}
			break;
		case "getDataSourceDetails":
			print.accept(datasource.getDataSourceDetails(mapper.readValue(request, Map.class), new HashMap<>()));
			break;
		case "testConnection":
			print.accept(datasource.testConnection(mapper.readValue(request, Map.class)));
			break;
		default:
			// Thrown before the request file is read.
			throw new IllegalArgumentException("Unknown call: " + args[1]);
		}
		// testConnection leaves an executor thread running, so the process ends here.
		System.exit(0);
	}
}
