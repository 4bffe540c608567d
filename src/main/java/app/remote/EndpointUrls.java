/*
 * Builds the URLs and TCP hosts used for remote calls. Each HTTP URL appends a fixed path to the
 * base URL from the device helper. The TCP hosts come from the domain settings when custom domains
 * are enabled, and otherwise are chosen by whether the region code is 1.
 */
package app.remote;

import app.region.RegionUtils;

import torlelia.sdk.SdkGlobal;

public abstract class EndpointUrls {

    public static String getRuleUrl() {
        return RuleUrls.getRuleUrl();
    }

    public static String getReportUrl() {
        // Test mode switches the path to the debug API. The paths are appended without a slash, so
        // the base URL must end with one.
        return SdkGlobal.getInstance().getDeviceHelper().getReceiverBaseUrl() + (SdkGlobal.getInstance().getConfig().isTestMode() ? "datareceiver/receive/v1/debugApi" : "datareceiver/receive/v1/api");
    }

    public static String getAttributionUrl() {
        return SdkGlobal.getInstance().getDeviceHelper().getReceiverBaseUrl() + "receiver/api/sdk/attr/v3";
    }

    public static String getDeeplinkUrl() {
        return SdkGlobal.getInstance().getDeviceHelper().getReceiverBaseUrl() + "receiver/api/sdk/deeplink";
    }

    public static String getTcpReceiverHost() {
        if (SdkGlobal.getInstance().isCustomDomainEnabled()) {
            return SdkGlobal.getInstance().getDomainSettings().getTcpReceiverDomain();
        }

        // Region code 1 selects the first host, and any other code selects the prefixed host.
        // getDebugTcpReceiver below makes the same choice.
        return RegionUtils.getRegionCode() == 1 ? "tcp-receiver.detailroi.com" : "vg-tcp-receiver.detailroi.com";
    }

    public static String getDebugTcpReceiver() {
        if (SdkGlobal.getInstance().isCustomDomainEnabled()) {
            return SdkGlobal.getInstance().getDomainSettings().getTcpReceiverDomain();
        }

        return RegionUtils.getRegionCode() == 1 ? "tcp-receiver.detailroi.com" : "vg-tcp-receiver.detailroi.com";
    }

    public static String getTcpGatewayHost() {
        if (SdkGlobal.getInstance().isCustomDomainEnabled()) {
            return SdkGlobal.getInstance().getDomainSettings().getTcpGatewayDomain();
        }

        return RegionUtils.getRegionCode() == 1 ? "tcp-gateway.detailroi.com" : "vg-tcp-gateway.detailroi.com";
    }

    public static String getDataReceiverUrl() {
        return SdkGlobal.getInstance().getDeviceHelper().getDataBaseUrl() + "datareceiver/receive/v1/api";
    }
}
