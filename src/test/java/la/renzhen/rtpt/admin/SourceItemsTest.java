/*
 * Holds the checks shared by the Consul and Redis tests. Each subclass starts the example on a
 * source with a fresh module and returns its context path from base(), and the same steps then run
 * against each source. Items go in through the UI add form and come back out through the API and
 * the UI pages.
 */
package la.renzhen.rtpt.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The jobs of the API and the UI on a source of its own module, under the context path base().
 */
abstract class SourceItemsTest {
    @Autowired
    TestRestTemplate rest;

    /**
     * The context path under which the UI and API are served, such as /rtpt or /cfg.
     */
    abstract String base();

    @Test
    void itemsThroughUiAndApi() {
        String base = base();
        add("db.url", "u", "dev");
        add("mq.host", "h", "dev");
        add("db.url", "t", "test");

        // The bare base path redirects to base + "/ui".
        assertThat(rest.getForEntity(base, String.class).getHeaders().getLocation().getPath()).isEqualTo(base + "/ui");
        assertThat(rest.getForObject(base + "/ui?env=test", String.class))
                .contains(base + "/ui?env=dev", base + "/ui?env=test", base + "/ui/add",
                        base + "/ui/del?itemKey=db.url&amp;itemEnv=test");
        assertThat(rest.getForObject(base + "/api/properties?env=dev&prefix=db.", Map.class)).isEqualTo(Map.of("db.url", "u"));
        // hasSize(2) holds only because the module is fresh, so dev holds just db.url and mq.host.
        assertThat(rest.getForObject(base + "/api/properties?env=dev", Map.class)).hasSize(2);
        assertThat(rest.getForObject(base + "/api/property/db.url/?env=test", String.class)).isEqualTo("t");

        rest.getForEntity(base + "/ui/del?itemKey=db.url&itemEnv=test", String.class);
        assertThat(rest.getForObject(base + "/api/property/db.url/?env=test", String.class)).isNull();
        // Deleting the only test item removes the test environment itself, so its link leaves the
        // page.
        assertThat(rest.getForObject(base + "/ui", String.class)).contains(base + "/ui?env=dev").doesNotContain(base + "/ui?env=test");
    }

    /**
     * Posts the form without itemInfo, and the response is not checked.
     */
    void add(String key, String value, String env) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("itemKey", key);
        form.add("itemValue", value);
        form.add("itemEnv", env);
        rest.postForEntity(base() + "/ui/add", form, String.class);
    }
}
