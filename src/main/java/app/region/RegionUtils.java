package app.region;

import torlelia.sdk.SdkGlobal;

/**
 * The data region the SDK reports to: 1 for the first region, 2 for the overseas one.
 */
public abstract class RegionUtils {

    public static int getRegionCode() {
        // Any setup that is not overseas counts as region 1.
        return SdkGlobal.getInstance().isOverseas() ? 2 : 1;
    }
}
