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
  Jedis jedis;
  String module;


  public RedisCenterConfigurationSource(Jedis jedis, String module) {
    this.jedis = jedis;
    this.module = module;
  }

  @Override
  public List<String> environments() {

    // The hash holds a per-environment counter that set raises and del lowers; only counts above
    // zero are listed. A non-numeric value makes parseInt throw.
    return jedis.hgetAll(module + ":env").entrySet().stream()
        .filter(s -> Integer.parseInt(s.getValue()) > 0)
        .map(Map.Entry::getKey).collect(
            Collectors.toList());
  }

  @Override
  public List<ConfigElement> loadAll(String environment, String prefix) {
    // A blank prefix leaves the pattern ending in ":", so "*" matches every key of the
    // environment; module "m", env "dev", prefix "a" gives "m:dev:a*".
    return jedis.keys(key(environment, prefix).append("*").toString()).stream()
        .map(s -> JSON.<ConfigElement>parseObject(jedis.get(s), ConfigElement.class))
        .collect(Collectors.toList());
  }

  @Override
  public ConfigElement get(String environment, String key) {
    // fastjson gives null for a missing (null) value.
    return JSON.parseObject(jedis.get(key(environment, key).toString()), ConfigElement.class);
  }

  @Override
  public void set(ConfigElement item) {
    jedis.hincrBy(envKey(), item.getEnvironment(), 1L);
    jedis.set(key(item.getEnvironment(), item.getKey()).toString(), JSON.toJSONString(item));
  }

  @Override
  public void del(String environment, String key) {
    jedis.hincrBy(envKey(), environment, -1L);
    String rk = key(environment, key).toString();
    long n = jedis.del(rk);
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
