/*
 * Stores configuration items as rows of an rtpt table through Spring's JdbcTemplate, one row per
 * environment and key. Reads turn rows into ConfigElement objects through the shared rowMapper,
 * while writes upsert or delete single rows.
 */
package la.renzhen.rtpt.admin.source.jdbc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;

import lombok.NonNull;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.StringUtils;

public class JDBCCenterConfigurationSource implements CenterConfigurationSource {

  RowMapper<ConfigElement> rowMapper = (rs, rowNum) -> {
    ConfigElement item = new ConfigElement();
    item.setKey(rs.getString("item_key"));
    item.setValue(rs.getString("item_value"));
    item.setEnvironment(rs.getString("item_env"));
    item.setInfo(rs.getString("item_info"));
    // The column holds epoch milliseconds, as set writes them; getLong returns 0 for SQL NULL,
    // which gives the epoch itself.
    item.setCreateTime(new Date(rs.getLong("item_create_time")));
    return item;
  };

  JdbcTemplate template;

  public JDBCCenterConfigurationSource(JdbcTemplate template) {
    this.template = template;
  }

  @Override
  public List<ConfigElement> loadAll(@NonNull String environment, @NonNull String prefix) {
    StringBuilder sql = new StringBuilder("select * from rtpt where item_env = ?");
    List<String> params = new ArrayList<>();
    params.add(environment);
    // A blank prefix drops the key filter, so the whole environment loads.
    if (StringUtils.hasText(prefix)) {
      sql.append(" and item_key like ?");
      // A prefix "app." becomes the pattern "app.%"; any % or _ inside the prefix also act as LIKE
      // wildcards.
      params.add(prefix + "%");
    }

    return template.query(sql.toString(), rowMapper, params.toArray());
  }

  @Override
  public List<String> environments() {
    // Lists each environment that has at least one row.
    return template
        .queryForList("select distinct item_env as item_env from rtpt", String.class);
  }

  @Override
  public ConfigElement get(@NonNull String environment, @NonNull String key) {

    // No row gives null; more than one row throws IncorrectResultSizeDataAccessException.
    return DataAccessUtils.singleResult(template.query("select * from rtpt where item_env = ? and item_key = ?",
        rowMapper, environment, key));
  }

  @Override
  public void set(@NonNull ConfigElement item) {

    // MySQL upsert: the create time is written only on insert, and on a duplicate key the last two
    // parameters repeat value and info for the update clause.
    template
        .update(
            "insert into rtpt(item_key,item_value,item_env,item_info,item_create_time)  value(?,?,?,?,?) "
                + " ON DUPLICATE KEY UPDATE  item_value = ?, item_info = ? ",
            new Object[]{
                item.getKey(), item.getValue(), item.getEnvironment(), item.getInfo(),
                System.currentTimeMillis(), item.getValue(), item.getInfo()
            });
  }

  @Override
  public void del(@NonNull String environment, @NonNull String key) {

    // A missing row affects zero rows and raises nothing.
    template.update("delete from rtpt where item_key = ? and item_env = ?", key, environment);
  }
}
