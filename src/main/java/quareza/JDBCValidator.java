/*
 * Checks during installation that a MySQL server can be reached with the entered credentials, and
 * that the presence of the soundeditor database matches the chosen install type. validateData
 * reads the installer variables and checks the port range, then calls connectToDb. The error text
 * that call returns is what both message-id getters return. SQLExecutor also calls connectToDb,
 * passing doClose as false so that the returned connection stays open for running scripts.
 */
package quareza;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.mysql.jdbc.CommunicationsException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCValidator implements DataValidator
{
	/**
	 * Pairs an error message with a connection; a null message means the check passed.
	 */
	static class ConnectResult
	{
		private String m_err;
		private Connection m_connection;
	
		private ConnectResult(String err, Connection connection)
		{
			m_err = err;
			m_connection = connection;
		}
		
		public String getErr()
		{
			return m_err;
		}
		
		public Connection getConnection()
		{
			return m_connection;
		}
	}
	
	private String m_errorMessageId;
	
	@Override
	public boolean getDefaultAnswer()
	{
		return true;
	}

	@Override
	public String getErrorMessageId()
	{
		return m_errorMessageId;
	}

	@Override
	public String getWarningMessageId()
	{
		return m_errorMessageId;
	}

	@Override
	public Status validateData(AutomatedInstallData adata)
	{
		String userName = adata.getVariable("dbUserName");
		String password = adata.getVariable("dbPassword");
		String radioSel = adata.getVariable("radioSelection");
		String hostName = adata.getVariable("hostName");
		int portNumber = Integer.parseInt(adata.getVariable("portNumber"));

		// Rejects ports outside the TCP range before any connection attempt, so 0 or 70000 give
		// ERROR here.
		if (portNumber < 1 || portNumber > 65535)
		{
			m_errorMessageId = "Port number must be 1 to 5 digits, and in range 1 to 65535";
			return Status.ERROR;
		}
		
		ConnectResult connectResult = connectToDb(
			userName, password, radioSel.equals("Upgrade"), true, hostName, portNumber);
		
		m_errorMessageId = connectResult.getErr();
		return m_errorMessageId == null
          ? Status.OK 
          : Status.ERROR;
	}

	/**
	 * First connects to the soundeditor database; success is an error for a new install, since the
	 * database already exists. An exception whose message starts with Unknown database means the
	 * server answered but the database is absent. That fails an upgrade, but for a new install it
	 * leads to a second connection, without a database, to confirm the credentials. Driver-loading
	 * failures are caught as well and reported by their message.
	 */
	static ConnectResult connectToDb(
		String userName, String password, boolean isUpgrade, boolean doClose, String hostName, int portNumber)
	{
		String err = null;
		Connection connection = null;
		try
		{
			loadDBDriver();

			connection = getConnect(userName, password, true, hostName, portNumber);
			if (doClose)
				connection.close();

			if (!isUpgrade)
				err = "Cannot do a new install, as the soundeditor database already exists.";
		}
		catch (Throwable ex)
		{
			if (ex instanceof CommunicationsException)
			{
				err =
					"Problem connecting to MySQL database server on host: " + hostName + " port: " + portNumber + "\n" +
					"- it may not be installed, or it may not be running.";
			}
			else
			{
				err = ex.getLocalizedMessage();
				if (err.startsWith("Unknown database"))
				{
					if (isUpgrade)
					{
						err = "Cannot do an upgrade install, as the soundeditor database is missing.";
					}
					else
					{
						// The server is reachable but the database is missing: check the
						// credentials without selecting a database.
						err = null;
						try
						{
							connection = getConnect(userName, password, false, hostName, portNumber);
							if (doClose)
								connection.close();
						}
						catch (SQLException ex2)
						{
							err = ex2.getLocalizedMessage();
						}
					}
				}
			}
		}

		return new ConnectResult(err, connection);
	}
	
	private static void loadDBDriver()
	  throws InstantiationException,
	         IllegalAccessException, 
	         ClassNotFoundException
	{
		Class.forName("com.mysql.jdbc.Driver").newInstance();
	}
	
	private static Connection getConnect(
		String userName, String password, boolean defaultDatabase, String hostName, int portNumber)
	  throws SQLException
	{
		StringBuffer url = new StringBuffer();
		url.append("jdbc:mysql://");
		url.append(hostName);
		url.append(":");
		url.append(Integer.toString(portNumber));
		url.append("/");
		if (defaultDatabase)
		{
			url.append("soundeditor");
		}
		
		// Credentials are passed separately so that special characters cannot alter the URL.
		return DriverManager.getConnection(url.toString(), userName, password);
	}
}
