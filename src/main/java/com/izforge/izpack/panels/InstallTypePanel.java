/*
 * Supplies the summary text for an install-type input panel, choosing a localized message from the
 * radioSelection installer variable.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

public class InstallTypePanel extends UserInputPanel
{

  public InstallTypePanel(InstallerFrame parent, InstallData idata)
  {
    super(parent, idata);
  }

  @Override
  public String getSummaryBody()
  {
    
		String radioSel = idata.getVariable("radioSelection");
		// Only the exact value New picks the new-install text; any other value gives the upgrade
		// text.
		if (radioSel.equals("New"))
       return(idata.langpack.getString("InstallTypePanel.new"));
    else
       return(idata.langpack.getString("InstallTypePanel.upgrade"));
   
   }
}
