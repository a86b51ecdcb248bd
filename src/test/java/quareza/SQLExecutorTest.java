/*
 * Runs SQLExecutor as the installer's process job against a live database and checks what it does.
 * A new install must build the SCHEMA_410 columns and store the connection details in Java
 * preferences. An upgrade from a bare old schema must run each upgrade script in order. An upgrade
 * of an empty database must be blocked. RecordingHandler captures the logged lines and the
 * blocking error so the tests can inspect what the job reported.
 */
package quareza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrilio.preferences.Preference;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

public class SQLExecutorTest
{
	/** Stands for IzPack's ProcessPanel: records what the job logs and the error that blocks the panel. */
	static class RecordingHandler implements AbstractUIProcessHandler
	{
		/**
		 * Keeps every logged line in order, stdout and stderr alike, and tests scan these for
		 * script names or print them on failure.
		 */
		List<String> m_output = new ArrayList<>();
		String m_blockingError;

		public void logOutput(String text, boolean stderr)
		{
			m_output.add(text);
		}

		public void emitErrorAndBlockNext(String title, String message)
		{
			// Only the latest blocking message is kept.
			m_blockingError = message;
		}

		public void startProcessing(int jobs)
		{
		}

		public void startProcess(String name)
		{
		}

		public void finishProcess()
		{
		}

		public void finishProcessing(boolean unlockPrev, boolean unlockNext)
		{
		}

		public void emitNotification(String message)
		{
		}

		/**
		 * Warnings and questions are always answered yes, so the job never waits on input.
		 */
		public boolean emitWarning(String title, String message)
		{
			return true;
		}

		public void emitError(String title, String message)
		{
		}

		public int askQuestion(String title, String question, int choices)
		{
			return ANSWER_YES;
		}

		public int askQuestion(String title, String question, int choices, int defaultChoice)
		{
			return ANSWER_YES;
		}
	}

	/**
	 * Expected non-key columns after a full install or upgrade, in the "table.column type" form
	 * that TestDatabase.columns returns, compared by set equality so order does not matter.
	 */
	private static final Set<String> SCHEMA_410 = new TreeSet<>(Arrays.asList(
		"track.enable_channel_limits tinyint", "anti_harmonic_factor.factor double",
		"repetition_group.volume_cumulative tinyint", "graph_segment.exponent double",
		"composition.master_fname varchar", "recorded_sound.compute_method varchar"));

	private final RecordingHandler m_handler = new RecordingHandler();

	@Before
	public void dropDatabase() throws Exception
	{
		TestDatabase.execute("DROP DATABASE IF EXISTS soundeditor");
	}

	/** Runs the job with the args that ProcessPanel.Spec.xml passes. */
	private boolean run(String radioSelection)
	{
		// Args in order: install type, user, password, script directory, host, port.
		return new SQLExecutor().run(m_handler, new String[] {
			radioSelection, TestDatabase.USER, TestDatabase.PASSWORD, "src/main/izpack/sql", "localhost", TestDatabase.PORT});
	}

	@Test
	public void newInstallCreatesTheSchemaAndSavesTheConnection() throws Exception
	{
		Preferences preferences = Preferences.userNodeForPackage(Preference.class);
		// Clearing first proves that the values read below were written by this run.
		preferences.clear();

		assertTrue(m_handler.m_output.toString(), run("New"));
		assertEquals(SCHEMA_410, TestDatabase.columns());

		assertEquals(TestDatabase.USER, preferences.get("db_user", null));
		assertEquals("localhost", preferences.get("host_name", null));
		// Read back as an int, so the stored port must be numeric; the default 0 would show it
		// missing.
		assertEquals(3306, preferences.getInt("port_no", 0));

		String encrypted = preferences.get("db_password", "");
		// The stored password must be uppercase hex with an even count of digits, the form
		// Base16Encoder produces.
		assertTrue(encrypted, encrypted.matches("([0-9A-F]{2})+"));
		// Each digit pair becomes one byte, e.g. "9F" parses to 159 and the cast makes it -97.
		byte[] bytes = new byte[encrypted.length() / 2];
		for (int ix = 0; ix < bytes.length; ++ix)
		{
			bytes[ix] = (byte) Integer.parseInt(encrypted.substring(2 * ix, 2 * ix + 2), 16);
		}
		// Reverses the stored encryption: decrypting with the same DES key must give back the
		// original password.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHLD".getBytes("US-ASCII"), "DES"));
		// Two bytes a character, high byte first.
		assertEquals(TestDatabase.PASSWORD, new String(cipher.doFinal(bytes), "UTF-16BE"));
	}

	@Test
	public void upgradeRunsEachLaterScriptInTurn() throws Exception
	{
		// Tables holding only keys, with factor as FLOAT, so reaching SCHEMA_410 (where factor is
		// double) needs the upgrade scripts to run.
		TestDatabase.execute(
			"CREATE DATABASE soundeditor",
			"CREATE TABLE soundeditor.track (id INT PRIMARY KEY)",
			"CREATE TABLE soundeditor.anti_harmonic_factor (id INT PRIMARY KEY, ahbase_id INT, factor FLOAT)",
			"CREATE TABLE soundeditor.repetition_group (id INT PRIMARY KEY)",
			"CREATE TABLE soundeditor.graph_segment (id INT PRIMARY KEY)",
			"CREATE TABLE soundeditor.composition (id INT PRIMARY KEY)",
			"CREATE TABLE soundeditor.recorded_sound (id INT PRIMARY KEY)");

		assertTrue(m_handler.m_output.toString(), run("Upgrade"));

		List<String> scripts = new ArrayList<>();
		for (String line : m_handler.m_output)
		{
			if (line.startsWith("Processing Upgrade script"))
			{
				// Reduces each processing line to the script file name alone, e.g. a line naming
				// Upgradescript231to240.sql keeps just that name.
				scripts.add(line.replaceAll(".*(Upgradescript\\w+\\.sql).*", "$1"));
			}
		}
		// List equality checks the order in which the scripts ran as well as which ones ran.
		assertEquals(Arrays.asList("Upgradescript231to240.sql", "Upgradescript251to260.sql",
			"Upgradescript270to280.sql", "Upgradescript280to300.sql", "Upgradescript310to320.sql",
			"Upgradescript320to400.sql", "Upgradescript400to410.sql"), scripts);
		assertEquals(SCHEMA_410, TestDatabase.columns());
	}

	@Test
	public void upgradeOfAnUnrecognisedDatabaseIsBlocked() throws Exception
	{
		// A database with no tables must stop the upgrade with a blocking error, and run() must
		// return false.
		TestDatabase.execute("CREATE DATABASE soundeditor");

		assertFalse(run("Upgrade"));
		assertEquals("Cannot do an upgrade install, as soundeditor database is not in a recognised state.",
			m_handler.m_blockingError);
	}
}
