/*
 * Runs the SQL scripts that create or upgrade the soundeditor database as an installer process
 * step. run unpacks its positional arguments and reuses JDBCValidator.connectToDb to open a
 * connection. It then either runs the single full install script, or detects the existing schema
 * version and runs each upgrade script from that point onward. Every script passes through
 * execSQLScript, which splits it into statements at line-ending semicolons. On success the
 * connection settings are saved through Preference, with the password encrypted first; on failure
 * the error is logged and reported to the handler.
 */
package quareza;

import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.dalrilio.preferences.Preference;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SQLExecutor 
{
	/**
	 * Platform separator placed between the scripts directory and a script file name.
	 */
	private final static String FILE_SEP = System.getProperty("file.separator");
	
	/**
	 * Schema versions that getVersion can detect, oldest first; each one marks the case in
	 * doUpgradeInstall where its upgrade scripts start.
	 */
	enum Version
	{
		V231("2.3.1"),
		V251("2.5.1"),
		V270("2.7.0"),
		V280("2.8.0"),
		V300("3.0.0"),
		V320("3.2.0"),
		V400("4.0.0"),
		V410("4.1.0"),
		;
		
		private final String m_version;
		
		Version(String version)
		{
			m_version = version;
		}
		
		public String getVersion()
		{
			return m_version;
		}
	}
	
	public SQLExecutor()
	{
		// Empty.
	}
	
	/**
	 * Expects args in this order: install type (Upgrade, or anything else for new), user name,
	 * password, scripts directory, host name and port number. Returns true only when the
	 * connection check and every script succeed.
	 */
	public boolean run(AbstractUIProcessHandler handler, String[] args)
	{
		String err = null;
		boolean normalExit = false;
		
		String radioSel = args[0];
		handler.logOutput("Installation type: " + radioSel, false);
		boolean isUpgrade = radioSel.equals("Upgrade");
		
		String userName = args[1];
		String password = args[2];
		String scriptDir = args[3];
		handler.logOutput("SQL scripts directory: " + scriptDir, false);
		String hostName = args[4];
		handler.logOutput("Host name: " + hostName, false);
		int portNumber = Integer.parseInt(args[5]);
		handler.logOutput("Port number: " + portNumber, false);
		
		// doClose is false so the connection stays open for the scripts that follow.
		JDBCValidator.ConnectResult connectResult = JDBCValidator.connectToDb(
				userName, password, isUpgrade, false, hostName, portNumber);
		
		err = connectResult.getErr();
		normalExit = err == null;
		// A connection error from the check skips all script work and goes straight to the failure
		// branch below.
		if (err != null)
		{
			// Leave.
		}
		else
		{
			handler.logOutput("Database connection successful.", false);
			Connection connection = connectResult.getConnection();
			
			try
			{
				if (isUpgrade)
				{
					doUpgradeInstall(connection, handler, scriptDir);
				}
				else
				{
					doNewInstall(connection, handler, scriptDir);
				}
			}
			catch (SQLException ex)
			{
				// SQL failures report the message, SQL state and vendor code; any other exception
				// reports just its localized message.
				err =
					"SQLException: " + ex.getMessage() +
					"\nSQLState: " + ex.getSQLState() +
					" VendorError: " + ex.getErrorCode();
				normalExit = false;
			}
			catch (Exception ex)
			{
				err = ex.getLocalizedMessage();
				normalExit = false;
			}
		}
		
		if (normalExit)
		{
			// Save the most recent database connection information.
			Preference.setDbUser(userName);
			// The password is saved in its encrypted form; the user, host and port are saved as
			// entered.
			String encryptedPassword = getEncryptedPassword(password.toCharArray());
			Preference.setDbPassword(encryptedPassword);
			Preference.setHostName(hostName);
			Preference.setPortNo(portNumber);
			
			handler.logOutput("SQL scripts processing complete.", false);
		}
		else
		{
			handler.logOutput(err, true);
			handler.emitErrorAndBlockNext("Error processing SQL scripts",  err);
		}

		return normalExit;
	}
	
	private void execSQLScript(
		Connection connection, AbstractUIProcessHandler handler, boolean isUpgrade, String scriptsDir, String fileName)
		throws IOException, SQLException
	{
		final int COMMENT_MARKER_LENGTH = 2;
		
		String fullPathSqlFile = scriptsDir + FILE_SEP + fileName;
		String type = isUpgrade ? "Upgrade" : "Install";
		handler.logOutput("Processing " + type + " script " + fullPathSqlFile + "...", false);
		
		BufferedReader reader = new BufferedReader(new FileReader(fullPathSqlFile));
		String line = "";
		String statementString = "";
		int length = 0;
		
		Statement statement = connection.createStatement();

		while ((line = reader.readLine()) != null) 
		{
			length = line.length();
			if (length == 0)
			{
				// Empty line, so nothing to do
			}
			else 
			{
				// Skip lines starting with a comment marker: '--' (SQL comment)
				// or '/*' (mysql command-line tool comment).

				final char ch0 =  (length < COMMENT_MARKER_LENGTH) ? '.' : line.charAt(0);
				final char ch1 =  (length < COMMENT_MARKER_LENGTH) ? '.' : line.charAt(1);

				// Lines shorter than two characters get '.' for both marker characters, so they
				// are never taken as comments and charAt cannot go out of range.
				if ((ch0 == '-' && ch1 == '-') || (ch0 == '/' && ch1 == '*'))
				{
					// Ignore.
				}
				else
				{
					statementString += " " + line;
					
					// A statement ends only when a line's last character is ';'; trailing spaces
					// or a comment after it keep the statement open.
					if (statementString.charAt(statementString.length() - 1) == ';')
					{
						statementString = statementString.replace(';', ' ');

						handler.logOutput(statementString, false);
						
						statement.executeUpdate(statementString);
						statementString = "";
					}
				}
			}
		}

		statement.close();
		reader.close();
		handler.logOutput(type + " script " + fullPathSqlFile + " processed.", false);
	}
	
	private void doNewInstall(Connection connection, AbstractUIProcessHandler handler, String scriptsDir)
	  throws Exception
	{
		execSQLScript(connection, handler, false, scriptsDir, "kangas-sound-editor-4.1.0.db.sql");
	}
	
	private void doUpgradeInstall(Connection connection, AbstractUIProcessHandler handler, String scriptsDir)
	  throws Exception
	{
		Version version = getVersion(connection);
		if (version == null)
		  throw new Exception("Cannot do an upgrade install, as soundeditor database is not in a recognised state."); 
		
		handler.logOutput("Existing version: " + version.getVersion(), false);
		
		// Cases fall through so that every later upgrade script is run in order.
		switch (version)
		{
			// Example: an existing V270 database enters at case V270 and runs five scripts in
			// turn, ending with the 400to410 one, while V410 runs none.
			case V231:
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript231to240.sql");

			case V251:
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript251to260.sql");

			case V270:
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript270to280.sql");

			case V280:
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript280to300.sql");

			case V300: 
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript310to320.sql");
			
			case V320:
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript320to400.sql");
			
			case V400:
				execSQLScript( connection, handler, true, scriptsDir, "Upgradescript400to410.sql");
				break;

			case V410:
				break;
				
			default:
				throw new IllegalArgumentException("Unrecognised version " + version);
		}
	}

	/**
	 * Identifies the schema version by probing information_schema for tables and columns in turn.
	 * The first probe that fails decides the answer, so the checks must stay in this order.
	 * Returns null when the soundeditor database has no track table.
	 */
	private Version getVersion(Connection connection) throws SQLException
	{
		final String sql1 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.TABLES T " +
			"WHERE T.TABLE_SCHEMA = 'soundeditor' AND T.TABLE_NAME = 'track'";
		if (getCount(connection, sql1) == 0)
		{
			return null;
		}
		
		final String sql2 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'track' AND C.COLUMN_NAME = 'enable_channel_limits'";
		if (getCount(connection, sql2) == 0)
		{
			return Version.V231;
		}
		
		final String sql3 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'anti_harmonic_factor' " +
				"AND C.COLUMN_NAME = 'factor' AND C.DATA_TYPE = 'double'";

		if (getCount(connection, sql3) == 0)
		{
			return Version.V251;
		}
		
		final String sql4 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'repetition_group' AND C.COLUMN_NAME = 'volume_cumulative'";
		
		if (getCount(connection, sql4) == 0)
		{
			return Version.V270;
		}

		final String sql5 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'anti_harmonic_factor' " +
			"AND C.COLUMN_NAME = 'ahbase_id'";
		// Unlike the other probes, finding this column is what decides V280; its absence moves on
		// to the later checks.
		if (getCount(connection, sql5) > 0)
		{
			// We must be V280.
			
			return Version.V280;
		}

		final String sql6 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'graph_segment' AND C.COLUMN_NAME = 'exponent'";
		
		if (getCount(connection, sql6) == 0)
		{
			return Version.V300;
		}
		
		final String sql7 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'composition' AND C.COLUMN_NAME = 'master_fname'";

		if (getCount(connection, sql7) == 0)
		{
			return Version.V320;
		}
		
		final String sql8 = 
			"SELECT COUNT(*) " +
			"FROM information_schema.COLUMNS C " +
			"WHERE C.TABLE_NAME = 'recorded_sound' AND C.COLUMN_NAME = 'compute_method'";
		
		if (getCount(connection, sql8) == 0)
			return Version.V400;

		return Version.V410;
	}
	
	/**
	 * Returns the first column of the last row, or 0 when the query yields no rows; a COUNT(*)
	 * query yields exactly one row.
	 */
	private int getCount(Connection connection, String sql) throws SQLException
	{
		int count = 0;
		
		Statement statement = connection.createStatement();
		ResultSet results = statement.executeQuery(sql);
		while (results.next()) 
		{
			count = results.getInt(1);
		}

		statement.close();
		
		return count;
	}
	
	/**
	 * Encodes each character as two bytes, high byte first, encrypts them with the cipher from
	 * getCipher and returns Base16Encoder.encode of the result. Padding or block-size failures are
	 * printed and rethrown unchecked.
	 */
	private String getEncryptedPassword(char [] password)
	{
		Cipher cipher = getCipher();
		byte[] utf16 = new byte[password.length * 2];
		byte[] encryptedPassword = null;
	
		// Example: 'A' (65) gives bytes 0 and 65; a character 0x263A gives 0x26 and 0x3A.
		for (int ixPwd = 0, ixUtf = 0; ixPwd < password.length; ++ixPwd, ixUtf += 2)
		{
			// Write both bytes of each character, high byte first.
			utf16[ixUtf] = (byte) (password[ixPwd] / 256);
			utf16[ixUtf + 1] = (byte) (password[ixPwd] % 256);
		}
	
		try 
		{
			encryptedPassword = cipher.doFinal(utf16);
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return Base16Encoder.encode(encryptedPassword);
	}
	
	/**
	 * Builds a DES cipher in encrypt mode from a fixed eight-byte key. Any provider or key error
	 * is printed and rethrown as a RuntimeException, so callers never handle checked exceptions.
	 */
	public static Cipher getCipher()
	{
		byte[] key = new byte[] {'P', 'L', 'A', 'C', 'E', 'H', 'L', 'D'};
		SecretKeySpec spec = new SecretKeySpec(key, "DES");
		Cipher cipher = null;
		
		try 
		{
			cipher = Cipher.getInstance("DES");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		try 
		{
			cipher.init(Cipher.ENCRYPT_MODE, spec);
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return cipher;
	}
}
