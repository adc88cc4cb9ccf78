package la.renzhen.rtpt.admin.source;

import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

/**
 * 配置来源
 */
public interface CenterConfigurationSource {

    /**
     * 获取管理的所有环境
     * @return 获取当前所管理的所有环境
     */
    default List<String> environments() {
        return Arrays.asList("master", "gray", "test", "dev");
    }

    /**
     * 获取指定环境的所有元素
     * 如果环境没有元素，返回空列表
     *
     * @param environment 环境，非空
     * @param prefix 前缀，非空
     * @return 所有配置元素
     */
    List<ConfigElement> loadAll(@NonNull String environment, @NonNull String prefix);

    /**
     * 获取指定环境和key的元素
     * 如果不存在返回null
     *
     * @param environment 环境，非空
     * @param key 元素key
     * @return 配置元素，如果不存在返回null
     */
    ConfigElement get(@NonNull String environment, @NonNull String key);

    /**
     * 设置元素，新建并覆盖旧值
     * @param item 配置元素
     */
    void set(@NonNull ConfigElement item);

    /**
     * 删除指定环境中特定key的元素
     * @param environment 环境，非空
     * @param key 元素key
     */
    void del(@NonNull String environment, @NonNull String key);
}
