/*
 * Wires the admin server into Spring Boot: binds the rtpt.admin, Consul, JDBC and Redis property
 * classes, imports the three storage-source configurations so whichever one is enabled supplies
 * the CenterConfigurationSource, and registers the admin controllers. The API controller is always
 * created. The UI controller and the root redirect both depend on the web UI not being disabled.
 */
package la.renzhen.rtpt.admin.boot.starter;

import la.renzhen.rtpt.admin.boot.starter.consul.ConsulProperties;
import la.renzhen.rtpt.admin.boot.starter.consul.ConsulSourceAutoConfiguration;
import la.renzhen.rtpt.admin.boot.starter.jdbc.JdbcProperties;
import la.renzhen.rtpt.admin.boot.starter.jdbc.JdbcSourceAutoConfiguration;
import la.renzhen.rtpt.admin.boot.starter.redis.RedisProperties;
import la.renzhen.rtpt.admin.boot.starter.redis.RedisSourceAutoConfiguration;
import la.renzhen.rtpt.admin.controller.AdminAPIController;
import la.renzhen.rtpt.admin.controller.AdminUIController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableConfigurationProperties({CenterServerProperties.class,
    ConsulProperties.class,
    JdbcProperties.class,
    RedisProperties.class
})
@Import({ConsulSourceAutoConfiguration.class,
    RedisSourceAutoConfiguration.class,
    JdbcSourceAutoConfiguration.class
})
public class CenterServerAutoConfiguration extends WebMvcConfigurerAdapter{
    private static final Logger log = LoggerFactory.getLogger(CenterServerAutoConfiguration.class);

    @Autowired
    CenterServerProperties config;

    @Bean
    public AdminAPIController adminAPIController(){
        return new AdminAPIController();
    }

    // Created when rtpt.admin.disable-web-ui is absent or exactly "false"; this reads the raw
    // property, while addViewControllers checks the bound CenterServerProperties flag for the same
    // setting.
    @Bean
    @ConditionalOnProperty(value = "rtpt.admin.disable-web-ui", matchIfMissing = true, havingValue = "false")
    public AdminUIController adminUIController(){
        return new AdminUIController();
    }

    // Spring MVC calls this while building its handler mappings; with the default context path
    // "/rtpt", a request to /rtpt is redirected to /rtpt/ui.
    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        if(config.isDisableWebUi()){
            return;
        }
        String contextPath = config.getContextPath();
        registry.addViewController(contextPath).setViewName("redirect:"+contextPath+"/ui");
    }
}
