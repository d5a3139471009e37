/*
 * Makes one blocking HTTPS POST of form-encoded credentials and turns the reply into a
 * ResponseClaroSIP, from which getValueByProperty reads the account fields. The address comes from
 * a system property that must be set before the call, and the connection is closed once the reply
 * has been read.
 */
package net.cytatra.clarosip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * Asks the operator's provisioning server, over HTTPS with the platform's trust, for the SIP
 * account of a user. The server's address is the system property "clarosip.url".
 */
public class ClaroSIPHttps {

    public static final String URL_PROPERTY = "clarosip.url";

    /**
     * Posts the username and password as a form; a refusal or a failed connection throws.
     */
    public static ResponseClaroSIP getResponseClaroSIP(String username, String password) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty(URL_PROPERTY)).openConnection();
        // Connect and read each give up after 10 s, so a silent server ends in an exception
        // instead of holding the calling thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Output makes the request a POST; the stream is closed before reading, so the whole form
        // is sent first.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new ResponseClaroSIP(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
