package com.galbelia.data.jobservices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The external service source's calls, against an HTTP server on 127.0.0.1. */
class ExternalServiceServicesTest {

	private static HttpServer server;

	private static String base;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A JSON array of objects.
		server.createContext("/items", exchange -> {
			byte[] reply = "[{\"id\": 1, \"name\": \"pen\", \"price\": 1.5}, {\"id\": 2, \"name\": \"ink\", \"price\": 2.25}]"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		// CSV that echoes the request's method, X-Api-Key header and body.
		server.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Quotes in the body are doubled and the body is quoted, so a JSON body stays a single
			// CSV field.
			byte[] reply = ("method,key,body\n" + exchange.getRequestMethod() + ","
					+ exchange.getRequestHeaders().getFirst("X-Api-Key") + ",\"" + body.replace("\"", "\"\"") + "\"\n")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Reads a request as the start does and hands each of its sources to the service. */
	private static List<Object> fetch(boolean metadata, String dataset) throws Exception {
		DatasetDetails details = new ObjectMapper().readValue(dataset.replace("BASE", base), DatasetDetails.class);
		List<Object> received = new ArrayList<>();
		for (DatasetDetails.Source source : details.getSources()) {
			if (metadata) {
				new ExternalServiceServices().getMetaData(details, source, new HashMap<>(), received::add, "t1", "d1");
			} else {
				new ExternalServiceServices().getData(details, source, new HashMap<>(), received::add, "t1", "d1");
			}
		}
		return received;
	}

	@Test
	void getDataKeepsTheRequiredColumnsOfAJsonReplyOverGet() throws Exception {
		List<Object> received = fetch(false, "{\"deptCode\": \"d1\", \"sources\": [{\"name\": \"items\", \"type\": \"Dataset\","
				+ " \"url\": \"BASE/items\", \"requiredCols\": [\"name\", \"price\"]}]}");
		// requiredCols keeps name and price, in that order, and drops id.
		assertEquals(List.of(List.of("pen", 1.5), List.of("ink", 2.25), "STOP", "STOP"), received);
	}

	@Test
	void getDataPostsTheHeadersAndBodyWithTheirParameterAndReadsACsvReply() throws Exception {
		// {{key}}-{{city}} in the header becomes k$1-Paris, and the $ in the value must come
		// through unchanged; {{city}} in the raw body becomes Paris.
		List<Object> received = fetch(false, "{\"deptCode\": \"d1\", \"paramValues\": {\"city\": [\"Paris\"], \"key\": [\"k$1\"]},"
				+ " \"sources\": [{\"name\": \"echo\", \"type\": \"ParameterDataset\", \"url\": \"BASE/echo\","
				+ " \"method\": \"POST\", \"expectedOutput\": \"csv\", \"isRawBody\": true,"
				+ " \"headers\": [{\"key\": \"X-Api-Key\", \"value\": \"{{key}}-{{city}}\"}],"
				+ " \"rawBody\": \"{\\\"city\\\": \\\"{{city}}\\\"}\"}]}");
		assertEquals(List.of(List.of("POST", "k$1-Paris", "{\"city\": \"Paris\"}"), "STOP", "STOP"), received);
	}

	@Test
	void getMetaDataGivesTheColumnsOfAJsonReplyTypedAndAliased() throws Exception {
		List<Object> received = fetch(true, "{\"deptCode\": \"d1\", \"metaFlag\": true,"
				+ " \"metaData\": [{\"key\": \"name\", \"alias\": \"item\"}],"
				+ " \"sources\": [{\"name\": \"items\", \"type\": \"Dataset\", \"url\": \"BASE/items\"}]}");
		List<MetaData> columns = (List<MetaData>) received.get(0);
		assertEquals(List.of("id", "name", "price"), columns.stream().map(MetaData::getKey).toList());
		// Only name has an alias in metaData; id and price keep their keys.
		assertEquals(List.of("id", "item", "price"), columns.stream().map(MetaData::getAlias).toList());
		// The types come from the first object's values: 1, "pen" and 1.5.
		assertEquals(List.of("Integer", "String", "Float"), columns.stream().map(MetaData::getType).toList());
		assertEquals(List.of(0, 1, 2), columns.stream().map(MetaData::getIndex).toList());
		assertEquals(List.of("STOP", "STOP"), received.subList(1, received.size()));
	}
}
