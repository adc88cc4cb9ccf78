package la.renzhen.rtpt.admin.boot.starter.jdbc;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from rtpt.admin.jdbc.*; the pool settings default to Druid's own defaults, but for
 * testWhileIdle, which would want a validationQuery.
 */
@ConfigurationProperties(prefix = "rtpt.admin.jdbc")
@Data
public class JdbcProperties {
    String url;
    String username;
    String password;
    String driverClassName;

    int maxActive = 8;
    int initialSize = 0;
    long maxWait = -1;
    int minIdle = 0;
    long timeBetweenEvictionRunsMillis = 60000;
    long minEvictableIdleTimeMillis = 1800000;
    boolean testWhileIdle = false;
    boolean testOnBorrow = false;
    boolean testOnReturn = false;
    boolean poolPreparedStatements = false;
    int maxOpenPreparedStatements = -1;
}
