/*
 * Stores each configuration element in Consul's key/value store as JSON under the path
 * module/environment/key, which key() builds. Environments are the first path level below the
 * module, so listing them needs no separate registry. Reads decode stored values as UTF-8 before
 * parsing them back into ConfigElement.
 */
package la.renzhen.rtpt.admin.source.consul;

import com.alibaba.fastjson.JSON;
import com.ecwid.consul.v1.ConsistencyMode;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;
import la.renzhen.rtpt.admin.util.Strings;

import lombok.NonNull;

import org.springframework.util.StringUtils;

/**
 * 基于Consul KV实现的数据源
 */
public class ConsulCenterConfigurationSource implements CenterConfigurationSource {
    ConsulClient consulClient;
    String module;

    public ConsulCenterConfigurationSource(ConsulClient consulClient, String module) {
        this.consulClient = consulClient;
        this.module = module;
    }

    @Override
    public List<String> environments() {
        // A keys-only listing with the "/" separator returns entries one level under module/, and
        // Strings.sub starts each result at keyPrefix.length(), dropping the module part; for
        // module "app" the cut starts at index 4.
        String keyPrefix = this.module + "/";
        QueryParams queryParams = QueryParams.Builder.builder().setConsistencyMode(ConsistencyMode.CONSISTENT).build();
        Response<List<String>> response = consulClient.getKVKeysOnly(keyPrefix, "/", null, queryParams);

        if (response.getValue() == null) {
            return Collections.emptyList();
        }

        // 过滤掉前缀，只获取环境信息
        return response.getValue().stream()
                .map(s -> Strings.sub(s, keyPrefix.length(), -1))
                .collect(Collectors.toList());
    }

    @Override
    public List<ConfigElement> loadAll(@NonNull String environment, @NonNull String prefix) {
        // Reads everything under module/environment/prefix. An empty prefix adds nothing to the
        // path, so the whole environment comes back, and the prefix matches as raw text, so "db"
        // also matches "dbx".
        Response<List<GetValue>> response = consulClient.getKVValues(key(environment, prefix));

        if (response.getValue() == null) {
            return Collections.emptyList();
        }

        return response.getValue().stream()
                .map(s -> JSON.parseObject(s.getDecodedValue(Charset.forName("UTF-8")), ConfigElement.class))
                .collect(Collectors.toList());
    }

    @Override
    public ConfigElement get(@NonNull String environment, @NonNull String key) {
        Response<GetValue> response = consulClient.getKVValue(key(environment, key));

        if (response.getValue() == null) {
            return null;
        }

        String content = response.getValue().getDecodedValue(Charset.forName("UTF-8"));

        return JSON.parseObject(content, ConfigElement.class);
    }

    @Override
    public void set(@NonNull ConfigElement item) {
        consulClient.setKVValue(key(item.getEnvironment(), item.getKey()), JSON.toJSONString(item));
    }

    @Override
    public void del(@NonNull String environment, @NonNull String key) {
        consulClient.deleteKVValue(key(environment, key));
    }

    protected String key(@NonNull String environment, @NonNull String key) {
        StringBuilder keys = new StringBuilder(this.module);
        keys.append("/");
        keys.append(environment).append("/");

        // A blank key leaves the path ending at the environment slash, which is what turns loadAll
        // with an empty prefix into a whole-environment read; for example, module app, env dev and
        // key db.url give app/dev/db.url.
        if (StringUtils.hasText(key)) {
            keys.append(key);
        }

        return keys.toString();
    }
}
