/*
 * Serves configuration entries as JSON over HTTP GET, reading them from the injected
 * CenterConfigurationSource. When the env parameter is missing, both endpoints fall back to the
 * default environment from CenterServerProperties.
 */
package la.renzhen.rtpt.admin.controller;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import la.renzhen.rtpt.admin.boot.starter.CenterServerProperties;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 管理API接口，返回API接口的json数据
 */
@RestController
@RequestMapping(value = "${rtpt.admin.context-path:/rtpt}/api", produces = "application/json;charset=UTF-8")
public class AdminAPIController {
    @Autowired
    CenterConfigurationSource centerConfigurationSource;
    @Autowired
    CenterServerProperties centerServerProperties;


    /**
     * 获取指定参数和指定环境下的所有属性
     * @param prefix 前缀，指定前缀过滤属性
     * @param environment 环境，如果为null使用默认环境
     * @return 符合条件的所有属性
     */
    @GetMapping("/properties")
    public Map<String, String> allProperties(@RequestParam(value = "prefix", required = false) String prefix,
                                             @RequestParam(value = "env", required = false) String environment) {
        // Only a null parameter is replaced; an empty env string is passed through as is.
        String env = Optional.ofNullable(environment).orElse(centerServerProperties.getDefaultEnvironment());
        // A null prefix becomes empty because loadAll requires a non-null prefix.
        String pre = Optional.ofNullable(prefix).orElse("");

        // Keys become map keys and values become map values; Collectors.toMap throws
        // IllegalStateException if two elements share a key, and NullPointerException if a value
        // is null.
        return centerConfigurationSource.loadAll(env, pre).stream()
                .collect(Collectors.toMap(ConfigElement::getKey, ConfigElement::getValue));
    }

    @GetMapping("/property/{key}/")
    public String get(@PathVariable("key") String key,
                      @RequestParam(value = "env", required = false) String environment) {
        String env = Optional.ofNullable(environment).orElse(centerServerProperties.getDefaultEnvironment());
        ConfigElement element = centerConfigurationSource.get(env, key);
        // A missing key returns null rather than an error status.
        if (element == null) {
            return null;
        }

        return element.getValue();
    }
}
