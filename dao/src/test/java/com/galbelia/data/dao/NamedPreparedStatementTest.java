/*
 * Checks how NamedPreparedStatement binds :name markers, against an unnamed in-memory H2 database:
 * a name is not matched inside a longer one, and names that differ only in case stay separate
 * parameters.
 */
package com.galbelia.data.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NamedPreparedStatementTest {

	@Test
	void aNameIsNotReplacedInsideALongerNameThatBeginsWithIt() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
			con.createStatement().execute("CREATE TABLE t(a INT, b INT); INSERT INTO t VALUES (1, 2), (1, 3)");
			// Both rows have a = 1, so the single row with b = 3 comes back only when :idx is
			// bound to 3 as a whole name.
			try (NamedPreparedStatement statement = new NamedPreparedStatement(con,
					"SELECT b FROM t WHERE a = :id AND b = :idx", Map.of("id", List.of(1), "idx", List.of(3)))) {
				statement.setObject("id", 1);
				statement.setObject("idx", 3);
				ResultSet rs = statement.executeQuery();
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	void aScalarValueAndANameInAnotherCaseAreEachTheirOwnParameter() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
			con.createStatement().execute("CREATE TABLE t(a INT, b INT); INSERT INTO t VALUES (1, 2), (5, 9)");
			// :ids fills the IN list with 2 and 3, and :IDS takes 1, so only the row (1, 2)
			// matches.
			try (NamedPreparedStatement statement = new NamedPreparedStatement(con,
					"SELECT a FROM t WHERE b IN (:ids) AND a = :IDS", Map.of("ids", List.of(2, 3), "IDS", 1))) {
				statement.setArray("ids", List.of(2, 3));
				statement.setObject("IDS", 1);
				ResultSet rs = statement.executeQuery();
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
				assertFalse(rs.next());
			}
		}
	}
}
