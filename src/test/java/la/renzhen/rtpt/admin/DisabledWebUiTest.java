/*
 * Starts the example on the JDBC source with rtpt.admin.disable-web-ui set. It then checks over
 * HTTP that the UI page and the root redirect are gone while the JSON API still answers.
 */
package la.renzhen.rtpt.admin;

import static org.assertj.core.api.Assertions.assertThat;

import la.renzhen.rtpt.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"rtpt.admin.disable-web-ui=true", "rtpt.admin.jdbc.url=jdbc:mariadb://localhost:3306/rtpt",
                "rtpt.admin.jdbc.username=rtpt", "rtpt.admin.jdbc.password=rtpt"})
class DisabledWebUiTest {
    @Autowired
    TestRestTemplate rest;

    @Test
    void noUiNorRedirectButApi() {
        assertThat(rest.getForEntity("/rtpt/ui", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // With the UI off, the root path no longer redirects to /rtpt/ui and answers 404 like the
        // page itself.
        assertThat(rest.getForEntity("/rtpt", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(rest.getForEntity("/rtpt/api/properties", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
