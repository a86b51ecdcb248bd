/*
 * Checks that the install-type panel's summary text follows the radioSelection variable, with the
 * panel's strings loaded from the English custom langpack in the source tree.
 */
package com.izforge.izpack.panels;

import static org.junit.Assert.assertEquals;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.installer.InstallData;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class InstallTypePanelTest
{
	@Test
	public void summaryBodyFollowsTheInstallType() throws Exception
	{
		InstallData data = new InstallData() {};
		// The path is relative, so the test must run with the project root as its working
		// directory.
		try (InputStream langpack = new FileInputStream("src/main/izpack/CustomLangpack.xml_eng"))
		{
			data.langpack = new LocaleDatabase(langpack);
		}
		// The summary is read after each setVariable, so the panel must take radioSelection from
		// the data at call time rather than at construction.
		InstallTypePanel panel = new InstallTypePanel(null, data);

		data.setVariable("radioSelection", "New");
		assertEquals("A new soundeditor database will be created.", panel.getSummaryBody());
		data.setVariable("radioSelection", "Upgrade");
		assertEquals("The existing soundeditor database will be upgraded.", panel.getSummaryBody());
	}
}
