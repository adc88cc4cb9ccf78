/*
 * Holds the rtpt.admin.* settings; unset keys keep the defaults below, so the web UI is on unless
 * disabled.
 */
package la.renzhen.rtpt.admin.boot.starter;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="rtpt.admin")
@Data
public class CenterServerProperties {
    String contextPath = "/rtpt";
    String defaultEnvironment = "master";
    boolean disableWebUi = false;
}
