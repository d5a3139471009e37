package net.cytatra.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN for the operator's HTTPS provisioning server, which can't be had here. It serves HTTPS
 * on 127.0.0.1 with the self-signed key that the build makes (target/stub.p12), knows one
 * account, and for its username and password answers the JSON of its SIP account
 * (proxies.proxy0: username, authorization_username, password, domain); anything else gets 401.
 * getUrl() is what the "clarosip.url" setting takes.
 */
public class ProvisioningServerStub implements AutoCloseable {

    private final HttpsServer server;

    public ProvisioningServerStub(String username, String password, String sipUser, String sipPassword, String domain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, "softphone".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "softphone".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String account = "username=" + username + "&password=" + password;
        String json = "{\"proxies\":{\"proxy0\":{\"username\":\"" + sipUser + "\",\"authorization_username\":\"" + sipUser
                + "\",\"password\":\"" + sipPassword + "\",\"domain\":\"" + domain + "\"}}}";
        server.createContext("/", (HttpExchange exchange) -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            boolean known = URLDecoder.decode(body.toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8).equals(account);
            System.out.println("[ProvisioningServerStub] " + (known ? "account sent" : "refused"));
            byte[] answer = (known ? json : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 401, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
