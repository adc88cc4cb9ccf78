package la.renzhen.rtpt.admin.boot.starter.redis;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from rtpt.admin.redis.*; url ("host:port") wins over host and port. Every key is kept
 * under module:environment:.
 */
@ConfigurationProperties(prefix = "rtpt.admin.redis")
@Data
public class RedisProperties {
    String url;
    String host = "localhost";
    int port = 6379;
    String password;
    int database = 0;
    /**
     * 连接超时，毫秒
     */
    int timeout = 2000;
    String module = "rtpt";
    Pool pool = new Pool();

    @Data
    public static class Pool {
        int maxActive = 8;
        int maxIdle = 8;
        int minIdle = 0;
        /**
         * 获取连接的最长等待，毫秒；负数为一直等待
         */
        long maxWait = -1;
    }
}
