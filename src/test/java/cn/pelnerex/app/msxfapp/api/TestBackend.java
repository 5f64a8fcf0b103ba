package cn.pelnerex.app.msxfapp.api;

import cn.pelnerex.app.msxfapp.common.AesCipher;
import cn.pelnerex.app.msxfapp.common.SecretKeys;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;

/**
 * The app's servers in tests: {@code @Rule public TestBackend api = new TestBackend();}. The https
 * hosts under .example reach this MockWebServer through the JVM's https proxy settings: it tunnels
 * CONNECT and serves TLS that OkHttp and HttpURLConnection trust. Unrouted paths answer 404.
 */
public class TestBackend extends ExternalResource {

    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("*.example")
            .addSubjectAlternativeName("*.app.example").addSubjectAlternativeName("*.bookapp.example").build();

    static {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("api", CERT.certificate());
            File file = File.createTempFile("trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "test".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "test");
            // In case the default SSL context was made before the trust store was named.
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private String closedPort;

    @Override
    protected void before() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), true);
        server.setProtocolNegotiationEnabled(false);
        server.setDispatcher(new Dispatcher() {
            final MockResponse upgrade = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);

            @Override // MockWebServer ends its CONNECT tunnel when this policy is next.
            public MockResponse peek() {
                return upgrade;
            }

            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if ("CONNECT".equals(r.getMethod())) {
                    return upgrade;
                }
                String path = r.getRequestUrl().encodedPath();
                hits.merge(path, 1, Integer::sum);
                MockResponse m = routes.get(path);
                return m != null ? m : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        closedPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        try {
            awaitCalls();
            server.shutdown();
        } catch (Exception ignored) {
        }
        System.setProperty("https.proxyPort", closedPort); // later tests' https stays on the closed port
    }

    /** Answers every request for this path (any host) with the response. */
    public void route(String path, MockResponse response) {
        routes.put(path, response);
    }

    /** How many requests (any host) this path has had. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Answers the path as the API does: errCode, errMsg and data encrypted with the app's reply key. */
    public void reply(String path, int errCode, String errMsg, String data) {
        JSONObject jo = new JSONObject();
        jo.put("errCode", errCode);
        jo.put("errMsg", errMsg);
        jo.put("data", new AesCipher().encrypt(data, SecretKeys.decode("/NC3V89zycOsCS1ei/JUjKG3GjBXuX+nxuIpfRjm4eeOUZwGJESm5EvFoObEHS8o")));
        route(path, new MockResponse().setBody(jo.toJSONString()));
    }

    /** The next request the app sent (CONNECTs skipped), or null after 5 s. */
    public RecordedRequest take() throws InterruptedException {
        RecordedRequest r;
        do {
            r = server.takeRequest(5, TimeUnit.SECONDS);
        } while (r != null && "CONNECT".equals(r.getMethod()));
        return r;
    }

    /** The "k=v&..." a request posted as _appDataEncrypted=, decrypted with the app's request key. */
    public static String form(RecordedRequest r) throws Exception {
        String body = r.getBody().clone().readUtf8();
        return !body.startsWith("_appDataEncrypted=") ? null : new AesCipher().decrypt(URLDecoder.decode(body.substring(18), "UTF-8"),
                SecretKeys.decode("pJ/luSH9cpFXn//BteWJaSbXbWz9aU/WkfGTaIrtzfd0ufNWC+Asm1qf1ZtOFC2B"));
    }

    /** Waits (up to 5 s) until no OkHttp call is running, its callback included. Call after take(). */
    public void awaitCalls() throws InterruptedException {
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("OkHttp http")); i++) {
            Thread.sleep(10);
        }
    }
}
