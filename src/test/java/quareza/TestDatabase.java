/*
 * Gives the tests direct JDBC access to the local database server with a fixed user and password,
 * opening a new connection on every call. execute runs update statements in turn, and columns
 * lists the soundeditor schema's non-key columns.
 */
package quareza;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

/** The tests' own access to the MariaDB server and user that .ci/run makes (README). */
final class TestDatabase
{
	static final String USER = "kangas";
	static final String PASSWORD = "kangas-test";
	static final String PORT = "3306";

	private static Connection connect() throws Exception
	{
		// Loads the MySQL driver class so that DriverManager can find it.
		Class.forName("com.mysql.jdbc.Driver");
		// The URL names no schema, so statements must name their database, as in
		// soundeditor.track.
		return DriverManager.getConnection("jdbc:mysql://localhost:" + PORT + "/", USER, PASSWORD);
	}

	static void execute(String... statements) throws Exception
	{
		try (Connection connection = connect(); Statement statement = connection.createStatement())
		{
			for (String sql : statements)
			{
				// A failing statement throws and the remaining ones are skipped, but
				// try-with-resources still closes the statement and connection.
				statement.executeUpdate(sql);
			}
		}
	}

	/** Each column of soundeditor but the keys, as "table.column type". */
	static Set<String> columns() throws Exception
	{
		Set<String> columns = new TreeSet<>();
		try (Connection connection = connect();
			Statement statement = connection.createStatement();
			ResultSet results = statement.executeQuery(
				"SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' ', DATA_TYPE) FROM information_schema.COLUMNS " +
				"WHERE TABLE_SCHEMA = 'soundeditor' AND COLUMN_NAME <> 'id'"))
		{
			while (results.next())
			{
				columns.add(results.getString(1));
			}
		}
		return columns;
	}
}
