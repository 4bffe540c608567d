package remoteconfig;

import app.remote.RuleUrls;

import torlelia.sdk.SdkGlobal;

/**
 * Remote config endpoints on the rule server, used when the settings name no host of their own.
 * With custom domains enabled they come from the custom rule domains.
 */
public abstract class UrlProvider {

    /**
     * 获取远程配置 TCP 域名
     *
     * @return host name only; the caller supplies the port
     */
    public static String getDefaultTcpHost() {
        if (SdkGlobal.getInstance().isCustomDomainEnabled()) {
            return SdkGlobal.getInstance().getDomainSettings().getTcpRuleDomain();
        }
        return RuleUrls.getTcpRuleHost();
    }

    /**
     * 获取远程配置 HTTP URL
     *
     * @return the full URL of the remote config endpoint
     */
    public static String getDefaultConfigUrl() {
        if (SdkGlobal.getInstance().isCustomDomainEnabled()) {
            // A rule domain without a scheme is taken as https, as for the other custom domains.
            String ruleDomain = SdkGlobal.getInstance().getDomainSettings().getRuleDomain();
            String base = ruleDomain.contains("://") ? ruleDomain : "https://" + ruleDomain;
            return base.endsWith("/") ? base + "rule/config/get" : base + "/rule/config/get";
        }
        return "https://rule.analytics.example/rule/config/get";
    }
}
