package app.remote;

/**
 * 规则配置接口地址
 */
public abstract class RuleUrls {

    /**
     * 获取规则配置接口 HTTP URL
     *
     * @return 规则配置接口 HTTP URL
     */
    public static String getRuleUrl() {
        // HTTP endpoint for fetching the global rule configuration.
        return "https://rule.analytics.example/rule/config/global/info";
    }

    /**
     * 获取 TCP 规则配置接口域名
     *
     * @return 规则配置接口域名
     */
    public static String getTcpRuleHost() {
        // Host name only. The caller supplies the port.
        return "tcp-rule.analytics.example";
    }
}
