/*
 * Process-wide HTTP settings: fixed timeout, connection pool and retry constants, plus a
 * switchable environment and an optional base URL override kept in volatile static fields, so a
 * change on one thread is seen by requests built on others. getBaseUrl prefers a non-empty
 * override over the environment's URL, and the environment also decides debug logging, which is on
 * for every environment except PROD.
 */
package com.cocos.game.http;

/**
 * HTTP 配置，支持热切换环境和自定义 BaseUrl
 */
public class HttpConfig {

    /**
     * 当前环境（使用 volatile 保证多线程可见性）
     */
    private static volatile Environment currentEnv = Environment.TEST;
    /**
     * 自定义 BaseUrl（优先级高于环境配置）
     */
    private static volatile String customBaseUrl = null;
    /**
     * 连接超时时间（毫秒）
     */
    public static final long CONNECT_TIMEOUT = 15000L;
    /**
     * 读取超时时间（毫秒）
     */
    public static final long READ_TIMEOUT = 30000L;
    /**
     * 写入超时时间（毫秒）
     */
    public static final long WRITE_TIMEOUT = 30000L;
    /**
     * 最大空闲连接数
     */
    public static final int MAX_IDLE_CONNECTIONS = 5;
    /**
     * 连接保活时间（分钟）
     */
    public static final long KEEP_ALIVE_DURATION_MINUTES = 5L;
    /**
     * 重试次数
     */
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * 重试间隔（毫秒）
     */
    public static final long RETRY_DELAY_MS = 1000L;

    /**
     * 获取当前环境
     */
    public static Environment getCurrentEnv() {
        return currentEnv;
    }

    /**
     * 设置环境
     */
    public static void setCurrentEnv(Environment env) {
        // A null environment is ignored, so currentEnv never becomes null and getBaseUrl and
        // isDebug can use it without a check.
        if (env != null) {
            currentEnv = env;
        }
    }

    /**
     * 设置自定义 BaseUrl（优先级最高）
     */
    public static void setCustomBaseUrl(String baseUrl) {
        customBaseUrl = baseUrl;
    }

    /**
     * 获取当前 BaseUrl
     */
    public static String getBaseUrl() {
        // An empty override counts the same as null, so setting "" falls back to the current
        // environment's URL, as clearCustomBaseUrl does.
        if (customBaseUrl != null && !customBaseUrl.isEmpty()) {
            return customBaseUrl;
        }
        return currentEnv.getBaseUrl();
    }

    /**
     * 是否是调试环境
     */
    public static boolean isDebug() {
        return currentEnv != Environment.PROD;
    }

    /**
     * 清除自定义 BaseUrl
     */
    public static void clearCustomBaseUrl() {
        customBaseUrl = null;
    }

    public enum Environment {
        PLAN("http://api.plan.example/", "策划环境"),
        TEST("http://api.test.example/", "测试环境"),
        PROD("http://api.prod.example/", "生产环境");

        private final String baseUrl;
        private final String description;

        Environment(String baseUrl, String description) {
            this.baseUrl = baseUrl;
            this.description = description;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getDescription() {
            return description;
        }
    }
}
