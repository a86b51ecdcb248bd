/*
 * Exercises JDBCValidator against a live local database server, going through TestDatabase. Each
 * call sets the installer variables the validator reads and then expects either OK or ERROR with
 * an exact message id. Every test starts with the soundeditor database dropped. All tests share
 * one static install data, and each validate call overwrites its variables.
 */
package quareza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator.Status;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

public class JDBCValidatorTest
{
	/** IzPack allows one install data a run: surefire gives each test class a run of its own. */
	private static final AutomatedInstallData DATA = new AutomatedInstallData();

	/**
	 * JUnit builds a new instance for each test, so the error id seen here comes only from this
	 * test's own calls.
	 */
	private final JDBCValidator m_validator = new JDBCValidator();

	/**
	 * Runs before each test, so whether soundeditor exists depends only on what the test itself
	 * creates.
	 */
	@Before
	public void dropDatabase() throws Exception
	{
		TestDatabase.execute("DROP DATABASE IF EXISTS soundeditor");
	}

	private Status validate(String radioSelection, String password, String port)
	{
		DATA.setVariable("radioSelection", radioSelection);
		DATA.setVariable("hostName", "localhost");
		DATA.setVariable("portNumber", port);
		DATA.setVariable("dbUserName", TestDatabase.USER);
		DATA.setVariable("dbPassword", password);
		return m_validator.validateData(DATA);
	}

	private void assertRefused(String message, Status status)
	{
		assertEquals(Status.ERROR, status);
		assertEquals(message, m_validator.getErrorMessageId());
	}

	@Test
	public void portOutOfRangeIsRefused()
	{
		// Zero and 65536 lie just outside 1 to 65535, and both must give the same range message.
		for (String port : new String[] {"0", "65536"})
		{
			assertRefused("Port number must be 1 to 5 digits, and in range 1 to 65535",
				validate("New", TestDatabase.PASSWORD, port));
		}
	}

	@Test
	public void installTypeMustFitWhetherTheDatabaseExists() throws Exception
	{
		assertEquals(Status.OK, validate("New", TestDatabase.PASSWORD, TestDatabase.PORT));
		assertRefused("Cannot do an upgrade install, as the soundeditor database is missing.",
			validate("Upgrade", TestDatabase.PASSWORD, TestDatabase.PORT));

		// Creating the database flips the earlier outcome, so a new install is now the refused
		// case.
		TestDatabase.execute("CREATE DATABASE soundeditor");
		assertRefused("Cannot do a new install, as the soundeditor database already exists.",
			validate("New", TestDatabase.PASSWORD, TestDatabase.PORT));
	}

	@Test
	public void wrongPasswordGivesTheServersMessage()
	{
		// The error id here is the server's own text rather than a fixed message, so only its
		// prefix is checked.
		assertEquals(Status.ERROR, validate("New", "not-" + TestDatabase.PASSWORD, TestDatabase.PORT));
		assertTrue(m_validator.getErrorMessageId(), m_validator.getErrorMessageId().startsWith("Access denied for user"));
	}

	@Test
	public void noServerOnThePort() throws Exception
	{
		// Binding port 0 lets the OS pick a free port, and closing it at once leaves a port with
		// nothing listening, so the connection attempt fails.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();

		assertRefused(
			"Problem connecting to MySQL database server on host: localhost port: " + port + "\n" +
			"- it may not be installed, or it may not be running.",
			validate("New", TestDatabase.PASSWORD, Integer.toString(port)));
	}
}
