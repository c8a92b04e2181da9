package com.cocos.game.http;

/**
 * 统一接口路径配置类
 * 集中管理所有 API 路径
 */
public enum HttpApi {

    VALIDATE("api/validate", "POST", "获取验证码"),
    COMPLETION_PRIVATE_NPC("api/assets/CompletionPrivateNPC", "POST", "NPC 聊天"),

    ;

    private final String path;
    private final String method;
    private final String description;

    HttpApi(String path, String method, String description) {
        this.path = path;
        this.method = method;
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public String getFullUrl() {
        String baseUrl = HttpConfig.getBaseUrl();
        // 确保 baseUrl 以 / 结尾
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        // 确保 path 不以 / 开头
        String cleanPath = path.startsWith("/") ? path.substring(1) : path;
        return baseUrl + cleanPath;
    }

    public String getMethod() {
        return method;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 是否是 GET 请求
     */
    public boolean isGet() {
        return "GET".equalsIgnoreCase(method);
    }

    /**
     * 是否是 POST 请求
     */
    public boolean isPost() {
        return "POST".equalsIgnoreCase(method);
    }

    @Override
    public String toString() {
        return "[" + method + "] " + path + " - " + description;
    }

    /**
     * 获取带路径变量的完整 URL
     *
     * @param pathVariables 路径变量，如 "123", "abc"
     * @return 完整 URL
     */
    public String getFullUrl(String... pathVariables) {
        String url = this.path;
        // Brace placeholders are replaced left to right, one per argument, e.g. "api/item/{id}"
        // with "7" gives "api/item/7"; surplus arguments change nothing and missing ones leave
        // braces in the URL.
        for (String variable : pathVariables) {
            url = url.replaceFirst("\\{[^}]+}", variable);
        }
        String baseUrl = HttpConfig.getBaseUrl();
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        String cleanPath = url.startsWith("/") ? url.substring(1) : url;
        return baseUrl + cleanPath;
    }
}
