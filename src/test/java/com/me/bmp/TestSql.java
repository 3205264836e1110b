/*
 * Runs raw SQL against the test database to seed rows and check them, each call on its own
 * connection that is closed when the call ends.
 */
package com.me.bmp;

import com.adventnet.db.api.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Plain SQL on the test's database: seeding rows and reading them back. */
public final class TestSql {

    private TestSql() {
    }

    public static void sql(String... statements) throws Exception {
        try (Connection c = Database.getConnection(); Statement st = c.createStatement()) {
            for (String s : statements) {
                // Statements run in the given order; the first failure throws and the rest are
                // skipped.
                st.execute(s);
            }
        }
    }

    /** Every row, its values joined by commas, the rows by spaces. */
    public static String query(String select) throws Exception {
        try (Connection c = Database.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // SQL NULL becomes the text "null".
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(String.join(",", row));
            }
            // Rows 101 and 102 of one column give "101 102"; no rows give an empty string.
            return String.join(" ", rows);
        }
    }
}
