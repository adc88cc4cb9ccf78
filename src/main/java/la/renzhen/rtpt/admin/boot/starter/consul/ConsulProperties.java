package la.renzhen.rtpt.admin.boot.starter.consul;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from rtpt.admin.consul.*; every key is kept under module/environment/.
 */
@ConfigurationProperties(prefix = "rtpt.admin.consul")
@Data
public class ConsulProperties {
    String address = "localhost";
    String module = "rtpt";
}
