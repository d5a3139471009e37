/*
 * The credentials and the autorun flag are final, so an edited account needs a new object; only
 * active changes, through setActive.
 */
package net.cytatra.softphone;

/**
 * The user's account at the operator, as set on the preference screen; active while registered.
 */
public class SoftphoneAccount {

    private final String username;
    private final String password;
    private final boolean autorun;
    /**
     * False until setActive(true) is called; nothing in this class resets it.
     */
    private boolean active;

    public SoftphoneAccount(String username, String password, boolean autorun) {
        this.username = username;
        this.password = password;
        this.autorun = autorun;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutorun() {
        return autorun;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
