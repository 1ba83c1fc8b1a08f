/*
 * Drives DremioServices the way Main does. Each test builds a DatasetDetails from JSON text with
 * Jackson, calls getData or getMetaData once per source, and collects everything handed to the
 * consumer, in order. An in-memory H2 database holds a four-row orders table, which setup
 * statements placed ahead of each query create. Other tests call getDataSourceDetails and
 * testConnection directly with request maps. The row streams these tests expect end in two "STOP"
 * entries.
 */
package com.galbelia.data.jobservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dremio source's calls, run against an in-memory H2 database standing in for Dremio. */
class DremioServicesTest {

	/**
	 * Runs inside each query's own text because every connection to the unnamed jdbc:h2:mem: URL
	 * opens a fresh, empty database; three of the four rows are in Paris.
	 */
	private static final String SETUP = "CREATE TABLE orders(id INT, item VARCHAR(20), city VARCHAR(20));"
			+ " INSERT INTO orders VALUES (1, 'pen', 'Paris'), (2, 'ink', 'Rome'), (3, 'pad', 'Paris'), (4, 'cap', 'Paris');";

	private final ObjectMapper mapper = new ObjectMapper();

	/** Reads a request as the start does and hands each of its sources to the service. */
	private List<Object> fetch(boolean metadata, String query, String parameters, String settings) throws Exception {
		return fetch(metadata, query, parameters, settings, "jdbc:h2:mem:");
	}

	private List<Object> fetch(boolean metadata, String query, String parameters, String settings, String url)
			throws Exception {
		// Setup and query become one newquery string, and deptCode d1 and traceid t1 match the ids
		// passed to the service.
		DatasetDetails details = mapper.readValue("{\"deptCode\": \"d1\", \"traceid\": \"t1\", " + settings
				+ ", \"sources\": [{\"name\": \"orders\", \"type\": \"ParameterDataset\", \"newquery\": \"" + SETUP
				+ query + "\", \"parameters\": " + parameters
				+ ", \"dataSource\": {\"url\": \"" + url + "\", \"driver_class_name\": \"org.h2.Driver\"}}]}",
				DatasetDetails.class);
		List<Object> received = new ArrayList<>();
		DremioServices dremio = new DremioServices();
		for (DatasetDetails.Source source : details.getSources()) {
			if (metadata) {
				dremio.getMetaData(details, source, new HashMap<>(), received::add, "t1", "d1");
			} else {
				dremio.getData(details, source, new HashMap<>(), received::add, "t1", "d1");
			}
		}
		return received;
	}

	@Test
	void getDataReturnsTheRowsOfTheQueryWithItsParameterUpToTheRecordLimit() throws Exception {
		List<Object> received = fetch(false, "SELECT id, item FROM orders WHERE city = {{city}} ORDER BY id",
				"[{\"name\": \"city\", \"paraType\": \"Types.VARCHAR\"}]",
				"\"recordLimit\": 2, \"paramValues\": {\"city\": [\"Paris\"]}");
		// The Paris rows in id order are 1, 3 and 4; recordLimit 2 keeps pen and pad.
		assertEquals(List.of(List.of(1, "pen"), List.of(3, "pad"), "STOP", "STOP"), received);
	}

	@Test
	void anArrayParameterIsOneInList() throws Exception {
		// The query has no parentheses around {{items}}, so the array value is written out as a
		// whole list; pen and pad pick ids 1 and 3.
		List<Object> received = fetch(false, "SELECT id FROM orders WHERE item IN {{items}} ORDER BY id",
				"[{\"name\": \"items\", \"paraType\": \"Types.ARRAY\"}]",
				"\"recordLimit\": -1, \"paramValues\": {\"items\": [\"pen\", \"pad\"]}");
		assertEquals(List.of(List.of(1), List.of(3), "STOP", "STOP"), received);
	}

	@Test
	void aNumericParameterTakesOnlyANumberElseTheErrorReachesTheConsumer() throws Exception {
		// An INTEGER parameter given the text "1 OR 1=1" yields an error map instead of rows,
		// followed by STOP.
		List<Object> received = fetch(false, "SELECT item FROM orders WHERE id = {{id}}",
				"[{\"name\": \"id\", \"paraType\": \"Types.INTEGER\"}]",
				"\"recordLimit\": -1, \"paramValues\": {\"id\": [\"1 OR 1=1\"]}");
		assertTrue(((Map<?, ?>) received.get(0)).containsKey("error"), received.toString());
		assertEquals("STOP", received.get(1));

		// No server answers on port 1, so the connection failure also reaches the consumer as an
		// error map.
		received = fetch(false, "SELECT 1", "[]", "\"recordLimit\": -1", "jdbc:h2:tcp://localhost:1/none");
		assertTrue(((Map<?, ?>) received.get(0)).get("error").toString().contains("Connection"), received.toString());
	}

	@Test
	void rowsComeWithoutMetadataOrWithoutAColumnList() throws Exception {
		String query = "SELECT id FROM orders WHERE id < 3 ORDER BY id";
		List<Object> rows = List.of(List.of(1), List.of(2), "STOP", "STOP");
		// The same two rows come back with metaData null, with requiredCols null, and with a
		// column list but no metadata.
		assertEquals(rows, fetch(false, query, "[]", "\"recordLimit\": -1, \"metaData\": null"));
		assertEquals(rows, fetch(false, query, "[], \"requiredCols\": null", "\"recordLimit\": -1"));
		assertEquals(rows, fetch(false, query, "[], \"requiredCols\": [\"ID\"]", "\"recordLimit\": -1, \"metaData\": null"));
	}

	@Test
	void aColumnWithACustomFormatInTheMetadataIsReformatted() throws Exception {
		// H2 reports unquoted names in upper case, so the keys are ITEM and MADE; toUpperCase
		// turns pen into PEN, and DD/MM/YYYY turns 2024-03-05 into 05/03/2024.
		List<Object> received = fetch(false, "SELECT item, DATE '2024-03-05' AS made FROM orders WHERE id = 1", "[]",
				"\"recordLimit\": -1, \"metaData\": [{\"key\": \"ITEM\", \"type\": \"string\", \"ctype\": \"toUpperCase\"},"
						+ " {\"key\": \"MADE\", \"type\": \"date\", \"ctype\": \"DD/MM/YYYY\"}]");
		assertEquals(List.of("PEN", "05/03/2024"), received.get(0));
	}

	@Test
	void getMetaDataDescribesTheColumns() throws Exception {
		List<Object> received = fetch(true, "SELECT id, item FROM orders WHERE city = {{city}}",
				"[{\"name\": \"city\", \"paraType\": \"Types.VARCHAR\"}]",
				"\"recordLimit\": -1, \"metaFlag\": true, \"paramValues\": {\"city\": [\"Paris\"]}");
		List<MetaData> columns = (List<MetaData>) received.get(0);
		assertEquals(List.of("ID", "ITEM"), columns.stream().map(MetaData::getKey).toList());
		// Types are as the service reports them: int for ID and STRING for ITEM. tableName is the
		// source's name, and index 1 is ITEM's place within the source.
		assertEquals(List.of("int", "STRING"), columns.stream().map(MetaData::getType).toList());
		assertEquals("orders", columns.get(1).getTableName());
		assertEquals(1, columns.get(1).getIndex());
		assertEquals("STOP", received.get(1));
	}

	@Test
	void getDataSourceDetailsListsTheTablesWithOrWithoutColumns(@TempDir Path dir) throws Exception {
		// A named database with DB_CLOSE_DELAY=-1 outlives each connection, so the service's own
		// connection sees the table created here.
		String url = "jdbc:h2:mem:details;DB_CLOSE_DELAY=-1";
		try (Connection con = DriverManager.getConnection(url)) {
			con.createStatement().execute("CREATE TABLE orders(id INT, item VARCHAR(20))");
			// Wrapped in a HashMap because Map.of is immutable and later steps put new values;
			// allinfo "true" asks for each table's columns.
			Map<String, Object> request = new HashMap<>(Map.of("deptCode", "d1", "databaseType", "h2", "allinfo", "true",
					"tableslist", List.of("ORDERS_BASE TABLE"), "ext_ds", Map.of("url", url, "driver_class_name", "org.h2.Driver")));
			Map<String, Object> all = new DremioServices().getDataSourceDetails(request, new HashMap<>());
			assertEquals(Map.of("ORDERS_BASE TABLE", List.of("ID", "ITEM")), all.get("TABLES"));

			Path file = dir.resolve("details.json");
			// With allinfo "false" the tables come without columns, and the same map is written as
			// JSON to filePath.
			request.put("allinfo", "false");
			request.put("filePath", file.toString());
			Map<String, Object> names = new DremioServices().getDataSourceDetails(request, new HashMap<>());
			assertEquals(Map.of("ORDERS_BASE TABLE", List.of()), names.get("TABLES"));
			assertTrue(Files.readString(file).contains("\"TABLES\":{\"ORDERS_BASE TABLE\":[]}"), Files.readString(file));

			// An empty filePath still returns the same map.
			request.put("filePath", "");
			assertEquals(names, new DremioServices().getDataSourceDetails(request, new HashMap<>()));

			// The token in the URL is encoded before connecting, so its ";" is not read as a setting.
			request.put("allinfo", "true");
			request.put("ext_ds", Map.of("url", url + ";IGNORE_UNKNOWN_SETTINGS=TRUE;token=a;b", "driver_class_name", "org.h2.Driver"));
			assertEquals(all, new DremioServices().getDataSourceDetails(request, new HashMap<>()));
		}
	}

	@Test
	void testConnectionSucceedsOrFailsWithAMessage() {
		Map<String, Object> request = new HashMap<>(Map.of("deptCode", "d1", "jndi", "0", "type_database", "dremio",
				"driver_class_name", "org.h2.Driver", "url", "jdbc:h2:mem:"));
		// The H2 driver and URL give Success; a URL that no driver accepts gives Failed with a
		// message.
		assertEquals(Map.of("connection", "Success"), new DremioServices().testConnection(request));

		request.put("url", "jdbc:nosuchdriver:x");
		Map<String, Object> failed = new DremioServices().testConnection(request);
		assertEquals("Failed", failed.get("connection"));
		assertTrue(failed.get("message").toString().contains("Connection Failed"), failed.toString());
	}
}
