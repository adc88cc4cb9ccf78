/*
 * Drives the example on the JDBC source through its JSON API and its HTML UI. Items are written
 * either straight through the CenterConfigurationSource bean or through the UI form, then read
 * back. Every test shares one database table, so each key starts with the per-run prefix P. Two
 * local HTTP servers play client services registered with Spring Cloud's simple discovery, and
 * each request they get is recorded in refreshed for the notify test to inspect.
 */
package la.renzhen.rtpt.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;
import la.renzhen.rtpt.example.ExampleApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The example start on the JDBC source (MariaDB, as .ci/run prepares it): the API and the UI.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"rtpt.admin.jdbc.url=jdbc:mariadb://localhost:3306/rtpt",
                "rtpt.admin.jdbc.username=rtpt", "rtpt.admin.jdbc.password=rtpt"})
class JdbcAdminTest {
    // A nanoTime prefix such as t123456789. keeps this run's keys apart from rows left in the
    // table by earlier runs; the trailing dot lets filters like P + "db." match.
    static final String P = "t" + System.nanoTime() + ".";
    // Written from the HTTP servers' own handler threads and read by the test thread, hence the
    // copy-on-write lists.
    static final List<String> refreshed = new CopyOnWriteArrayList<>();
    static final List<HttpServer> clients = new CopyOnWriteArrayList<>();

    @Autowired
    TestRestTemplate rest;
    @Autowired
    CenterConfigurationSource source;

    /** Client services for /ui/notify: two instances, only the first with the token. */
    @DynamicPropertySource
    static void discovery(DynamicPropertyRegistry registry) throws Exception {
        // The simple discovery client reads the instances of service svc from these indexed
        // properties.
        String instances = "spring.cloud.discovery.client.simple.instances.svc";
        for (String name : List.of("with", "without")) {
            // Port 0 lets the system pick a free port, which is read back below for the instance
            // uri.
            HttpServer client = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            client.createContext("/", exchange -> {
                // Records which instance was called and at what path, for example "with
                // /rtpt/refresh".
                refreshed.add(name + " " + exchange.getRequestURI().getPath());
                // A length of -1 sends the 200 status with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            client.start();
            // clients.size() is taken before the add, so the with server gets index 0 and the
            // without server gets index 1.
            registry.add(instances + "[" + clients.size() + "].uri", () -> "http://127.0.0.1:" + client.getAddress().getPort());
            clients.add(client);
        }
        // Only instance 0, the with server, carries the token in its metadata.
        registry.add(instances + "[0].metadata[X-RTPT-CONFIG-TOKEN]", () -> "token");
    }

    @AfterAll
    static void stopClients() {
        // stop(0) closes each server at once, without waiting for open exchanges.
        clients.forEach(client -> client.stop(0));
    }

    @Test
    void propertiesOfEnvironmentByPrefix() {
        // The same key in dev and master, plus a second key in dev, let each query below show
        // which environment and which prefix it filtered on.
        source.set(new ConfigElement(P + "db.url", "u", "dev", null, null));
        source.set(new ConfigElement(P + "mq.host", "h", "dev", null, null));
        source.set(new ConfigElement(P + "db.url", "m", "master", null, null));

        assertThat(rest.getForObject("/rtpt/api/properties?env=dev&prefix=" + P + "db.", Map.class))
                .isEqualTo(Map.of(P + "db.url", "u"));
        // Without env the API reads master, so db.url comes back as m and dev's mq.host is left
        // out.
        assertThat(rest.getForObject("/rtpt/api/properties?prefix=" + P, Map.class))
                .isEqualTo(Map.of(P + "db.url", "m"));
        // Without a prefix all of dev comes back, including other tests' keys, hence containsEntry
        // rather than equality.
        assertThat(rest.getForObject("/rtpt/api/properties?env=dev", Map.class))
                .containsEntry(P + "db.url", "u").containsEntry(P + "mq.host", "h");
    }

    @Test
    void propertyByKey() {
        source.set(new ConfigElement(P + "key", "value", "dev", null, null));

        assertThat(rest.getForObject("/rtpt/api/property/" + P + "key/?env=dev", String.class)).isEqualTo("value");
        // A missing key is no error: the API answers 200 with an empty body.
        ResponseEntity<String> missing = rest.getForEntity("/rtpt/api/property/" + P + "nokey/?env=dev", String.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(missing.getBody()).isNull();
    }

    @Test
    void rootRedirectsToUi() {
        // The 302 itself is asserted, so its Location header shows the target /rtpt/ui.
        ResponseEntity<String> root = rest.getForEntity("/rtpt", String.class);
        assertThat(root.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(root.getHeaders().getLocation().getPath()).isEqualTo("/rtpt/ui");
    }

    @Test
    void pageListsEnvironmentAndFiltersByPrefix() {
        // page.b lives only in test, so the dev page must link both environments yet list only dev
        // items.
        add(P + "page.a", "dev");
        add(P + "page.b", "test");
        add(P + "other", "dev");

        String dev = rest.getForObject("/rtpt/ui?env=dev", String.class);
        assertThat(dev).contains("/rtpt/ui?env=dev", "/rtpt/ui?env=test", P + "page.a", P + "other")
                .doesNotContain(P + "page.b");
        // The page's prefix filter drops P + "other" even though it is in dev.
        assertThat(rest.getForObject("/rtpt/ui?env=dev&prefix=" + P + "page.", String.class))
                .contains(P + "page.a").doesNotContain(P + "other");
    }

    @Test
    void addWithoutEnvironmentStoresUnderDefault() {
        // An empty itemEnv falls back to master, both in the redirect after the form post and in
        // the store.
        ResponseEntity<String> added = add(P + "default", "");

        assertThat(added.getHeaders().getLocation().toString()).endsWith("/rtpt/ui?env=master");
        assertThat(source.get("master", P + "default").getValue()).isEqualTo("v");
    }

    @Test
    void deleteLinkRemovesItem() {
        add(P + "gone", "dev");
        // In the page HTML the delete link's & is escaped as &amp;, while the request below uses a
        // plain &.
        assertThat(rest.getForObject("/rtpt/ui?env=dev", String.class))
                .contains("/rtpt/ui/del?itemKey=" + P + "gone&amp;itemEnv=dev");

        rest.getForEntity("/rtpt/ui/del?itemKey=" + P + "gone&itemEnv=dev", String.class);
        // get returns null once the item is gone.
        assertThat(source.get("dev", P + "gone")).isNull();
    }

    @Test
    void notifyRefreshesTokenInstancesOnly() {
        add(P + "changed", "dev");
        // After a change, the page offers the notify link.
        assertThat(rest.getForObject("/rtpt/ui", String.class)).contains("/rtpt/ui/notify");

        rest.getForEntity("/rtpt/ui/notify", String.class);
        // Only the instance with the token is called, at /rtpt/refresh, and the link then
        // disappears until the next change.
        assertThat(refreshed).containsExactly("with /rtpt/refresh");
        assertThat(rest.getForObject("/rtpt/ui", String.class)).doesNotContain("/rtpt/ui/notify");
    }

    // Posts the UI add form with the fixed value v and info; the returned response is the
    // redirect, whose Location names the environment shown next.
    ResponseEntity<String> add(String key, String env) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("itemKey", key);
        form.add("itemValue", "v");
        form.add("itemEnv", env);
        form.add("itemInfo", "info");
        return rest.postForEntity("/rtpt/ui/add", form, String.class);
    }
}
