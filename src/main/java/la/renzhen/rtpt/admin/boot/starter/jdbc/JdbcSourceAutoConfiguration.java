/*
 * Supplies a JDBC-backed CenterConfigurationSource when rtpt.admin.jdbc settings are present and
 * no other source bean exists. It runs after Spring Boot's DataSource auto-configuration so that
 * an existing DataSource can be picked up, and before CenterServerAutoConfiguration. jdbcConfig
 * either wraps that DataSource or builds its own Druid pool from JdbcProperties.
 */
package la.renzhen.rtpt.admin.boot.starter.jdbc;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import la.renzhen.rtpt.admin.boot.conditional.ConditionalOnPrefixProperty;
import la.renzhen.rtpt.admin.boot.starter.CenterServerAutoConfiguration;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.jdbc.JDBCCenterConfigurationSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

@Configuration
@EnableConfigurationProperties({
        JdbcProperties.class
})
@AutoConfigureBefore(CenterServerAutoConfiguration.class)
@AutoConfigureAfter({
        DataSourceAutoConfiguration.class
})
@ConditionalOnMissingBean(CenterConfigurationSource.class)
@ConditionalOnPrefixProperty(value = "rtpt.admin.jdbc")
public class JdbcSourceAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(JdbcSourceAutoConfiguration.class);

    /**
     * 复用现有的数据库
     */
    @Bean
    public CenterConfigurationSource jdbcConfig(Environment env,
                                                JdbcProperties config,
                                                @Autowired(required = false)DataSource dataSource
                                                ) throws SQLException {
        // An existing DataSource is reused only when no rtpt.admin.jdbc url is given; with a url
        // set, a separate Druid pool is built even if the application has a DataSource.
        if(!StringUtils.hasText(config.getUrl())){
            if(dataSource != null){
                // The JdbcTemplate shares the application's pool, so this path opens no extra
                // connections.
                return new JDBCCenterConfigurationSource(new JdbcTemplate(dataSource));
            }else {
                // With no DataSource bean, fall back to the spring.datasource.* connection
                // settings by writing them into the shared JdbcProperties bean; a missing key
                // yields null, which the checks below skip.
                config.setUrl(env.getProperty("spring.datasource.url"));
                config.setUsername(env.getProperty("spring.datasource.username"));
                config.setPassword(env.getProperty("spring.datasource.password"));
            }
        }

        DruidDataSource druid = new DruidDataSource();
        // Connection fields are copied only when non-null, so Druid keeps its own defaults for
        // them; the pool sizes, timeouts and test flags below are always applied from
        // JdbcProperties.
        if (config.getUsername() != null) {
            druid.setUsername(config.getUsername());
        }

        if (config.getPassword() != null) {
            druid.setPassword(config.getPassword());
        }

        if (config.getUrl() != null) {
            druid.setUrl(config.getUrl());
        }

        if (config.getDriverClassName() != null) {
            druid.setDriverClassName(config.getDriverClassName());
        }

        druid.setMaxActive(config.getMaxActive());
        druid.setInitialSize(config.getInitialSize());
        druid.setMaxWait(config.getMaxWait());
        druid.setMinIdle(config.getMinIdle());
        druid.setTimeBetweenEvictionRunsMillis(config.getTimeBetweenEvictionRunsMillis());
        druid.setMinEvictableIdleTimeMillis(config.getMinEvictableIdleTimeMillis());
        druid.setTestWhileIdle(config.isTestWhileIdle());
        druid.setTestOnBorrow(config.isTestOnBorrow());
        druid.setTestOnReturn(config.isTestOnReturn());
        druid.setPoolPreparedStatements(config.isPoolPreparedStatements());
        druid.setMaxOpenPreparedStatements(config.getMaxOpenPreparedStatements());
        // init() starts the pool during bean creation, so errors it detects surface as
        // SQLException at startup.
        druid.init();
        return new JDBCCenterConfigurationSource(new JdbcTemplate(druid));
    }
}
