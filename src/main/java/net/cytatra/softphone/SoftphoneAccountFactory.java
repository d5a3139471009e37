/*
 * Turns the saved SharedPreferences entries under the three keys into a SoftphoneAccount, and
 * treats an empty or absent username as no account at all.
 */
package net.cytatra.softphone;

import android.content.SharedPreferences;

/**
 * Reads the account that the preference screen (res/xml/preferences.xml) stores.
 */
public class SoftphoneAccountFactory {

    public static final String USERNAME = "accountUsername";
    public static final String PASSWORD = "accountPassword";
    public static final String AUTORUN = "accountAutorun";

    /**
     * The stored account, or null while no username is set.
     */
    public static SoftphoneAccount getAccount(SharedPreferences prefs) {
        String username = prefs.getString(USERNAME, "");
        if (username.isEmpty()) {
            return null;
        }
        // Absent entries fall back to an empty password and to autorun on.
        return new SoftphoneAccount(username, prefs.getString(PASSWORD, ""), prefs.getBoolean(AUTORUN, true));
    }
}
