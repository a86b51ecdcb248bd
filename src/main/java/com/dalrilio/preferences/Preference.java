/*
 * Stores database connection settings in the java.util.prefs user node that belongs to this
 * class's package, so they persist between runs. Each static setter fetches that node and writes
 * one value under its own fixed key. The password setter stores whatever string it is given.
 */
package com.dalrilio.preferences;

import java.util.prefs.Preferences;

public class Preference {
  private static final String DB_USER = "db_user";

  private static final String DB_PASSWORD = "db_password";

  private static final String HOST_NAME = "host_name";

  private static final String PORT_NO = "port_no";

  public static void setDbUser(String user) {
    Preferences pref = Preferences.userNodeForPackage(Preference.class);
    pref.put(DB_USER, user);
  }

  public static void setDbPassword(final String password) {
    Preferences pref = Preferences.userNodeForPackage(Preference.class);
    pref.put(DB_PASSWORD, password);
  }

  public static void setHostName(final String hostName) {
    Preferences pref = Preferences.userNodeForPackage(Preference.class);
    pref.put(HOST_NAME, hostName);
  }

  public static void setPortNo(final int portNo) {
    Preferences pref = Preferences.userNodeForPackage(Preference.class);
    pref.putInt(PORT_NO, portNo);
  }

}
