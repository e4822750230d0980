/*
 * Test helper for the stand-in backend server (stubs/server): starts it in-process on a free port, makes this JVM
 * trust its self-signed certificate (HTTPS on localhost) and points the app at it through the property app.server.
 */
package standin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandIn {
    public static StandInServer server;
    static String url;

    /** Starts the server once (per class loader) and returns its base URL, e.g. https://localhost:41234. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            StandInServer started = new StandInServer(Paths.get("stubs/server/seed.json"), Paths.get("target/standin"));
            int port = started.start(0);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(started.keyStore())) {
                keys.load(in, StandInServer.STORE_PASSWORD.toCharArray());
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
            // Default providers on both ends: under Robolectric that is Conscrypt, with which the JDK's own TLS
            // classes fail to start.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // The certificate names localhost, so the default hostname check passes for it alone.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            server = started;
            url = "https://localhost:" + port;
        }
        System.setProperty("app.server", url);
        return url;
    }
}
