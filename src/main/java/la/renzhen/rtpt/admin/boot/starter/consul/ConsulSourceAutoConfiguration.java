/*
 * Builds a Consul-backed CenterConfigurationSource when no other source bean exists and
 * rtpt.admin.consul settings are present. Three bean methods offer different ways to get a
 * ConsulClient, and the second and third are each guarded against adding a second source.
 */
package la.renzhen.rtpt.admin.boot.starter.consul;

import com.ecwid.consul.v1.ConsulClient;

import la.renzhen.rtpt.admin.boot.conditional.ConditionalOnPrefixProperty;
import la.renzhen.rtpt.admin.boot.starter.CenterServerAutoConfiguration;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.consul.ConsulCenterConfigurationSource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMissingBean(CenterConfigurationSource.class)
@AutoConfigureBefore({
        CenterServerAutoConfiguration.class
})
@EnableConfigurationProperties({
        ConsulProperties.class
})
@ConditionalOnPrefixProperty(value = "rtpt.admin.consul")
public class ConsulSourceAutoConfiguration {
    // Used when an address is configured: a fresh ConsulClient is created for that address,
    // ignoring any ConsulClient bean in the context.
    @Bean
    @ConditionalOnProperty("rtpt.admin.consul.address")
    public CenterConfigurationSource consulConfigSource(ConsulProperties config) {
        return new ConsulCenterConfigurationSource(new ConsulClient(config.getAddress()), config.getModule());
    }

    // Reuses a ConsulClient the application already defines; it applies only when no source has
    // been registered yet, for example by the address-based method.
    @Bean
    @ConditionalOnBean(ConsulClient.class)
    @ConditionalOnMissingBean(CenterConfigurationSource.class)
    public CenterConfigurationSource consulClientConfigSource(ConsulClient consulClient, ConsulProperties config){
        return new ConsulCenterConfigurationSource(consulClient, config.getModule());
    }

    // Fallback when there is neither a ConsulClient bean nor a source: the client is built from
    // whatever address ConsulProperties holds.
    @Bean
    @ConditionalOnMissingBean({ConsulClient.class,CenterConfigurationSource.class})
    public CenterConfigurationSource defConsulConfigSource(ConsulProperties config){
        return new ConsulCenterConfigurationSource(new ConsulClient(config.getAddress()),
                config.getModule()
        );
    }

}
