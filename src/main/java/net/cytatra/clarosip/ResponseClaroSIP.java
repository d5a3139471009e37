/*
 * Parses the JSON once in the constructor, which throws JSONException on malformed text, and
 * answers every lookup from that parsed tree.
 */
package net.cytatra.clarosip;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provisioning server's JSON answer.
 */
public class ResponseClaroSIP {

    private final JSONObject json;

    public ResponseClaroSIP(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /**
     * Walks the answer by a colon path such as "proxies:proxy0:domain". A step that is missing
     * gives null; a JSON null gives the text "null".
     */
    public String getValueByProperty(String property) {
        String[] keys = property.split(":");
        JSONObject object = json;
        // For "proxies:proxy0:domain" this walks proxies, then proxy0; a missing or non-object
        // step leaves null and stops the walk. A key without colons skips the loop.
        for (int i = 0; i < keys.length - 1 && object != null; i++) {
            object = object.optJSONObject(keys[i]);
        }
        String key = keys[keys.length - 1];
        // Non-string values come back as text; a number 5060 gives "5060".
        return object == null || !object.has(key) ? null : String.valueOf(object.opt(key));
    }
}
