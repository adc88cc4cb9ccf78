/*
 * Supplies a Redis-backed CenterConfigurationSource when rtpt.admin.redis settings are present and
 * no other source bean exists. jedisContent opens a Jedis pool, borrows one connection,
 * authenticates it and selects the database. redisSource then hands that single connection, plus
 * the configured module, to the source.
 */
package la.renzhen.rtpt.admin.boot.starter.redis;

import la.renzhen.rtpt.admin.boot.conditional.ConditionalOnPrefixProperty;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.redis.RedisCenterConfigurationSource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Configuration
@EnableConfigurationProperties({RedisProperties.class})
@AutoConfigureBefore({RedisProperties.class})

@ConditionalOnMissingBean(CenterConfigurationSource.class)
@ConditionalOnPrefixProperty(value = "rtpt.admin.redis")
public class RedisSourceAutoConfiguration {
    @Bean
    public Jedis jedisContent(RedisProperties config) {
        String host = config.getHost();
        int port = config.getPort();

        // Url中的host port 优先生效
        if(StringUtils.hasText(config.getUrl())){
            // A url overrides host and port; parseString expects host:port, so "cache:6380" gives
            // host cache and port 6380.
            HostAndPort hap = HostAndPort.parseString(config.getUrl());
            host = hap.getHost();
            port = hap.getPort();
        }

        JedisPool pool = new JedisPool(jedisPoolConfig(config.getPool()), host, port, config.getTimeout());
        Jedis jedis = pool.getResource();
        // Linking the connection back to its pool makes jedis.close() return it to the pool
        // instead of closing the socket.
        jedis.setDataSource(pool);

        String passwd = config.getPassword();
        if(StringUtils.hasText(passwd)){
            // Any reply other than OK makes Assert throw IllegalArgumentException, which fails
            // creation of this bean.
            Assert.isTrue(jedis.auth(passwd).equalsIgnoreCase("OK"), "redis auth password is invalid");
        }
        // AUTH comes first: a server with requirepass refuses SELECT before it.
        jedis.select(config.getDatabase());
        return jedis;
    }

    @Bean
    public CenterConfigurationSource redisSource(Jedis jedis, RedisProperties config) {
        return new RedisCenterConfigurationSource(jedis, config.getModule());
    }

    // Maps the Spring-style pool settings onto Jedis names: maxActive becomes maxTotal and maxWait
    // becomes maxWaitMillis.
    private JedisPoolConfig jedisPoolConfig(RedisProperties.Pool poolConfig){
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(poolConfig.getMaxActive());
        config.setMaxIdle(poolConfig.getMaxIdle());
        config.setMinIdle(poolConfig.getMinIdle());
        config.setMaxWaitMillis(poolConfig.getMaxWait());
        return config;
    }
}
