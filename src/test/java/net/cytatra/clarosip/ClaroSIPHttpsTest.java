/*
 * Starts a ProvisioningServerStub for the account ana/clave in each test and points ClaroSIPHttps
 * at it. It then checks the colon-separated lookups into the JSON answer and the failure on a bad
 * password.
 */
package net.cytatra.clarosip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.cytatra.stubs.ProvisioningServerStub;

/**
 * The provisioning request over HTTPS to the stand-in, and the colon paths into its answer.
 */
public class ClaroSIPHttpsTest {

    private ProvisioningServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new ProvisioningServerStub("ana", "clave", "1001", "sippass", "127.0.0.1");
        // Set again in every test because each new server has its own URL.
        System.setProperty(ClaroSIPHttps.URL_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void knownAccountGivesItsSipAccount() throws Exception {
        ResponseClaroSIP response = ClaroSIPHttps.getResponseClaroSIP("ana", "clave");
        assertEquals("1001", response.getValueByProperty("proxies:proxy0:username"));
        assertEquals("1001", response.getValueByProperty("proxies:proxy0:authorization_username"));
        assertEquals("sippass", response.getValueByProperty("proxies:proxy0:password"));
        assertEquals("127.0.0.1", response.getValueByProperty("proxies:proxy0:domain"));
    }

    @Test(expected = IOException.class)
    public void wrongPasswordThrows() throws Exception {
        ClaroSIPHttps.getResponseClaroSIP("ana", "otra");
    }

    @Test
    public void missingPathGivesNullAndJsonNullGivesTheText() throws Exception {
        // Built directly from a JSON string, so no server is involved; the null checks cover both
        // a missing level and a missing leaf.
        ResponseClaroSIP response = new ResponseClaroSIP("{\"proxies\":{\"proxy0\":{\"username\":null}}}");
        assertNull(response.getValueByProperty("proxies:proxy1:username"));
        assertNull(response.getValueByProperty("proxies:proxy0:domain"));
        assertEquals("null", response.getValueByProperty("proxies:proxy0:username"));
    }
}
