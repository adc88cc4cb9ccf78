/*
 * Runs the shared UI and API checks of SourceItemsTest on a Consul-backed source under /rtpt. Each
 * run gets a random module, so keys from earlier runs do not leak in. A second check builds the
 * starter's auto-configuration alone and looks at which Consul source bean it registers, with and
 * without a ConsulClient bean.
 */
package la.renzhen.rtpt.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;

import la.renzhen.rtpt.admin.boot.starter.CenterServerAutoConfiguration;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;
import la.renzhen.rtpt.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * The example start on the Consul source, against the stand-in stubs/consul_kv.py on 8500 (as
 * .ci/run starts it).
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"rtpt.admin.consul.address=localhost", "rtpt.admin.consul.module=m${random.uuid}"})
class ConsulSourceTest extends SourceItemsTest {
    // No context path is set here, so the shared checks run under /rtpt.
    @Override
    String base() {
        return "/rtpt";
    }

    @Test
    void clientOfApplicationOrFromModuleAlone() {
        // A fresh nanoTime module keeps this runner's keys apart from the application's keys and
        // from earlier runs.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CenterServerAutoConfiguration.class))
                .withPropertyValues("rtpt.admin.consul.module=c" + System.nanoTime());
        // When the context already holds a ConsulClient, the source is built on it as
        // consulClientConfigSource, and it is the only source bean.
        runner.withBean(ConsulClient.class, () -> new ConsulClient("localhost"))
                .run(context -> assertThat(context).hasBean("consulClientConfigSource").hasSingleBean(CenterConfigurationSource.class));
        // Without a client bean the source falls back to defConsulConfigSource, which must still
        // store an item and read it back.
        runner.run(context -> {
            assertThat(context).hasBean("defConsulConfigSource").hasSingleBean(CenterConfigurationSource.class);
            CenterConfigurationSource source = context.getBean(CenterConfigurationSource.class);
            source.set(new ConfigElement("k", "v", "dev", null, null));
            assertThat(source.get("dev", "k").getValue()).isEqualTo("v");
            // containsExactly holds only because the fresh module has nothing but this one dev
            // item.
            assertThat(source.environments()).containsExactly("dev");
        });
    }
}
