/*
 * Serves the HTML admin pages: home lists one environment's entries, add and del change the
 * CenterConfigurationSource and redirect back to it, and notify tells running clients to refresh.
 * Every add or del also appends to changedKeys, which home reads to set the notifyClient flag and
 * notifyClient empties afterwards. As a result the flag stays set across page loads until a notify
 * request arrives. Clients are found through an optional DiscoveryClient, and each one's refresh
 * URL is called in parallel.
 */
package la.renzhen.rtpt.admin.controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import la.renzhen.rtpt.admin.boot.starter.CenterServerProperties;
import la.renzhen.rtpt.admin.source.CenterConfigurationSource;
import la.renzhen.rtpt.admin.source.ConfigElement;
import la.renzhen.rtpt.admin.util.Strings;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;

/**
 * UI管理接口，返回HTML页面
 */
@Controller
@RequestMapping("${rtpt.admin.context-path:/rtpt}/ui")
public class AdminUIController {
    private static final Logger log = LoggerFactory.getLogger(AdminUIController.class);
    @Value("${rtpt.admin.context-path:/rtpt}")
    String contextPath;
    @Autowired
    CenterConfigurationSource configurationSource;
    @Autowired
    CenterServerProperties centerServerProperties;
    @Autowired(required = false)
    DiscoveryClient discoveryClient;

    /**
     * All requests to this singleton controller share this list, so it is a thread-safe list; the
     * code reads only whether it is empty and never inspects the stored elements.
     */
    List<ConfigElement> changedKeys = new CopyOnWriteArrayList<>();
    RestTemplate restTemplate = new RestTemplate();

    /**
     * 将基本数据填充mode
     * @param request 请求对象
     * @param model 模型引用
     */
    protected void populateBase(HttpServletRequest request, Map<String, Object> model) {
        model.put("basePath", contextPath);
        model.put("activeEnv", Strings.empty(request.getParameter("env"), centerServerProperties.getDefaultEnvironment()));
        model.put("prefix", Strings.empty(request.getParameter("prefix")));
    }

    /**
     * 管理UI首页
     * @param request 请求对象
     * @param model 模型引用
     * @return 主页视图
     */
    @RequestMapping(path = {"", "/"}, method = {RequestMethod.GET, RequestMethod.POST})
    public String home(HttpServletRequest request, Map<String, Object> model) {
        populateBase(request, model);

        // Relies on populateBase having run first to put both values into the model.
        String prefix = model.get("prefix").toString();
        String env = model.get("activeEnv").toString();

        model.put("editable", true);
        model.put("envs", configurationSource.environments());
        model.put("items", configurationSource.loadAll(env, prefix));
        // True while any add or delete has happened since the last notify request.
        model.put("notifyClient", !changedKeys.isEmpty());

        return "rtpt/index";
    }

    /**
     * 添加元素，支持更新和插入
     * @param key 元素键
     * @param value 元素值
     * @param env 环境，如果为null，使用默认值
     * @param info 元素说明
     * @return 首页视图
     */
    @PostMapping("/add")
    public String add(@RequestParam("itemKey") String key, @RequestParam("itemValue") String value, @RequestParam(value = "itemEnv", required = false) String env,
                      @RequestParam(value = "itemInfo", required = false) String info) {

        String itemEnv = Strings.empty(env, centerServerProperties.getDefaultEnvironment());
        // The current time is stored as the element's date, and set overwrites any existing entry
        // with the same environment and key.
        ConfigElement element = new ConfigElement(key, value, itemEnv, new Date(), info);
        configurationSource.set(element);
        changedKeys.add(element);

        // Redirecting to the environment just written shows the changed list.
        return "redirect:" + contextPath + "/ui?env=" + itemEnv;
    }
    @GetMapping("/del")
    public String del(@RequestParam("itemKey") String key, @RequestParam("itemEnv") String env) {
        // The deletion is recorded with an empty value and a null date, so the pending-notify flag
        // also covers removals.
        changedKeys.add(new ConfigElement(key, "", env, null, ""));
        configurationSource.del(env, key);

        return "redirect:" + contextPath + "/ui?env=" + env;
    }

    @GetMapping("/notify")
    public String notifyClient() {
        // Without a DiscoveryClient bean no client is contacted, yet the pending changes are still
        // cleared below.
        if (discoveryClient != null) {
            log.info("管理段使用注册服务，通知客户端");
            notifyAllCenterClient();
        }

        changedKeys.clear();
        return "redirect:" + contextPath + "/ui";
    }

    /**
     * 通知所有配置中心客户端
     */
    @SneakyThrows
    protected void notifyAllCenterClient() {
        // Every registered service is scanned, and only instances whose metadata contains the
        // X-RTPT-CONFIG-TOKEN key are treated as configuration-center clients.
        List<ServiceInstance> serviceInstances = new ArrayList<>();
        for (String serviceId : discoveryClient.getServices()) {
            for (ServiceInstance serviceInstance : discoveryClient.getInstances(serviceId)) {
                if (serviceInstance.getMetadata().containsKey("X-RTPT-CONFIG-TOKEN")) {
                    log.debug("服务{}，{}使用配置中心", serviceId, serviceInstance.getUri().toString());
                    serviceInstances.add(serviceInstance);
                }
            }
        }

        if (serviceInstances.isEmpty()) {
            return;
        }

        // The pool has at most five threads: with 12 clients, 5 run at once and the other 7 wait
        // in the queue; with 2 clients, it creates 2 threads.
        ExecutorService executorService = Executors.newFixedThreadPool(Math.min(serviceInstances.size(), 5));
        CountDownLatch latch = new CountDownLatch(serviceInstances.size());

        for (ServiceInstance serviceInstance : serviceInstances) {
            executorService.submit(() -> {
                try {
                    notifyService(serviceInstance);
                } catch (Exception e) {
                    log.error("通知客户端异常：{},{}", serviceInstance.getServiceId(), serviceInstance.getUri().toString(), e);
                }
                // The countdown comes after the catch, so a failed call still releases its share
                // of the latch.
                latch.countDown();
            });
        }

        // Waits at most five seconds overall, not per client. Shutdown does not cancel queued
        // tasks, so slow notifications may finish after the redirect. @SneakyThrows lets the
        // InterruptedException from await escape without being declared.
        latch.await(5, TimeUnit.SECONDS);
        executorService.shutdown();
    }

    /**
     * 通知服务刷新配置
     * @param serviceInstance 服务实例
     */
    protected void notifyService(ServiceInstance serviceInstance) {
        log.info("通知服务{},{}刷新配置", serviceInstance.getServiceId(), serviceInstance.getUri().toString());
        // The request callback sends no body, and the extractor keeps only the status code.
        // RestTemplate's default error handler throws on 4xx and 5xx replies, and the caller's
        // catch logs them.
        HttpStatus status = restTemplate.execute(serviceInstance.getUri() + "/rtpt/refresh", HttpMethod.GET, r -> {
        }, ClientHttpResponse::getStatusCode);
        log.info("通知服务{},{}刷新配置 结果：{}", serviceInstance.getServiceId(), serviceInstance.getUri().toString(), status);
    }
}
