/*
 * Runs the shared UI and API checks on a Redis-backed source under the context path /cfg, with a
 * random module so keys stay apart between runs. Eight threads also write and read back their own
 * keys at the same time through the one source bean. Another check builds the auto-configuration
 * alone against a second Redis that needs a password and uses database 2.
 */
package la.renzhen.rtpt.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import la.renzhen.rtpt.admin.boot.starter.CenterServerAutoConfiguration;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;
import la.renzhen.rtpt.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import redis.clients.jedis.Jedis;

/**
 * The example start on the Redis source on port 6380, under the context path /cfg; and the Redis
 * on 6381 that wants a password (both as .ci/run starts them).
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"rtpt.admin.redis.url=localhost:6380", "rtpt.admin.redis.module=m${random.uuid}",
                "rtpt.admin.context-path=/cfg"})
class RedisSourceTest extends SourceItemsTest {
    @Override
    String base() {
        // rtpt.admin.context-path moves the UI and API from /rtpt to /cfg.
        return "/cfg";
    }

    @Autowired
    CenterConfigurationSource source;

    @Test
    void concurrentRequests() throws Exception {
        // Each thread owns one key, k0 to k7, so a read can differ from the thread's last write
        // only if the source mixes up concurrent calls; thread 3, for example, writes k3 as k30 up
        // to k3199.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            String key = "k" + t;
            runs.add(threads.submit(() -> {
                for (int i = 0; i < 200; i++) {
                    source.set(new ConfigElement(key, key + i, "par", null, null));
                    assertThat(source.get("par", key).getValue()).isEqualTo(key + i);
                }
                return null;
            }));
        }
        for (Future<?> run : runs) {
            // get rethrows a worker's failed assertion as an ExecutionException, which fails the
            // test.
            run.get();
        }
        threads.shutdown();
    }

    @Test
    void passwordAndDatabase() {
        // A nanoTime module keeps this context's keys apart from other runs, and the port,
        // password and database properties point it at the second Redis.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CenterServerAutoConfiguration.class))
                .withPropertyValues("rtpt.admin.redis.port=6381", "rtpt.admin.redis.password=rtpt-secret",
                        "rtpt.admin.redis.database=2", "rtpt.admin.redis.module=p" + System.nanoTime())
                .run(context -> {
                    CenterConfigurationSource source = context.getBean(CenterConfigurationSource.class);
                    source.set(new ConfigElement("k", "v", "dev", null, null));
                    assertThat(source.get("dev", "k").getValue()).isEqualTo("v");
                    // getDB reports the database index that the Jedis bean selected, which must be
                    // 2.
                    assertThat(context.getBean(Jedis.class).getDB()).isEqualTo(2);
                });
    }
}
