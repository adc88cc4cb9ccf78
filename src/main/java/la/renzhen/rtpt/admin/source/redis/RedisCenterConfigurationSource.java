package la.renzhen.rtpt.admin.source.redis;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;

public class RedisCenterConfigurationSource implements CenterConfigurationSource {

  private static final Logger log = LoggerFactory
      .getLogger(RedisCenterConfigurationSource.class);
  // One connection for every request thread: the public methods are synchronized on this source.
  Jedis jedis;
  String module;


  public RedisCenterConfigurationSource(Jedis jedis, String module) {
    this.jedis = jedis;
    this.module = module;
  }

  @Override
  public synchronized List<String> environments() {

    // The hash holds a per-environment counter that set raises for a new key and del lowers for a
    // removed one; only counts above zero are listed. A non-numeric value makes parseInt throw.
    return jedis.hgetAll(envKey()).entrySet().stream()
        .filter(s -> Integer.parseInt(s.getValue()) > 0)
        .map(Map.Entry::getKey).collect(
            Collectors.toList());
  }

  @Override
  public synchronized List<ConfigElement> loadAll(String environment, String prefix) {
    // A blank prefix leaves the pattern ending in ":", so "*" matches every key of the
    // environment; module "m", env "dev", prefix "a" gives "m:dev:a*".
    return jedis.keys(key(environment, prefix).append("*").toString()).stream()
        .map(s -> JSON.parseObject(jedis.get(s), ConfigElement.class))
        .collect(Collectors.toList());
  }

  @Override
  public synchronized ConfigElement get(String environment, String key) {
    // fastjson gives null for a missing (null) value.
    return JSON.parseObject(jedis.get(key(environment, key).toString()), ConfigElement.class);
  }

  @Override
  public synchronized void set(ConfigElement item) {
    String rk = key(item.getEnvironment(), item.getKey()).toString();
    if (!jedis.exists(rk)) {
      jedis.hincrBy(envKey(), item.getEnvironment(), 1L);
    }
    jedis.set(rk, JSON.toJSONString(item));
  }

  @Override
  public synchronized void del(String environment, String key) {
    String rk = key(environment, key).toString();
    long n = jedis.del(rk);
    jedis.hincrBy(envKey(), environment, -n);
    log.info("del key {} = {}", rk, n);

  }

  /**
   * Key layout is module:environment:key. It returns a builder so loadAll can append a pattern.
   */
  protected StringBuilder key(String environment, String key) {
    StringBuilder keys = new StringBuilder(module);
    keys.append(":");
    keys.append(environment).append(":");
    if (StringUtils.hasText(key)) {
      keys.append(key);
    }

    return keys;
  }

  protected String envKey() {
    return module + ":env";
  }
}
