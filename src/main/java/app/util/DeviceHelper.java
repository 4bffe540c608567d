package app.util;

import app.config.DomainSettings;
import app.region.RegionUtils;

import torlelia.sdk.SdkGlobal;

/**
 * Base URLs of the collection server. An enabled custom domain (DomainSettings) comes first;
 * otherwise the region's default host. Both always end in "/".
 */
public class DeviceHelper {

    /** Base of the event, attribution and deep-link endpoints. */
    public String getReceiverBaseUrl() {
        String custom = customReceiverDomain();
        if (CheckUtils.isNotEmpty(custom)) {
            return toBaseUrl(custom);
        }
        return RegionUtils.getRegionCode() == 1 ? "https://receiver.analytics.example/" : "https://vg-receiver.analytics.example/";
    }

    /** Base of the data receiver that takes the SDK's record logs. */
    public String getDataBaseUrl() {
        String custom = customReceiverDomain();
        if (CheckUtils.isNotEmpty(custom)) {
            return toBaseUrl(custom);
        }
        return RegionUtils.getRegionCode() == 1 ? "https://data-receiver.analytics.example/" : "https://vg-data-receiver.analytics.example/";
    }

    private static String customReceiverDomain() {
        DomainSettings settings = SdkGlobal.getInstance().getDomainSettings();
        if (CheckUtils.isNull(settings) || !settings.isEnabled()) {
            return null;
        }
        return settings.getReceiverDomain();
    }

    // A value without a scheme gets https://; the result ends in "/".
    private static String toBaseUrl(String domain) {
        String url = domain.trim();
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
