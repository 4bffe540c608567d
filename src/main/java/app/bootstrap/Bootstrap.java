package app.bootstrap;

import java.io.File;

import app.util.ContextUtil;

import torlelia.sdk.SdkGlobal;

/**
 * First step of SdkGlobal.initialize once the context and cache path are known: hands the context
 * to ContextUtil and creates the SDK's cache directory.
 */
public abstract class Bootstrap {

    public static void init() {
        SdkGlobal global = SdkGlobal.getInstance();
        // ContextUtil gets the context before anything else in the SDK asks it for one.
        ContextUtil.init(global.getContext());
        String cachePath = global.getCachePath();
        // With no cache path nothing is created. A failed mkdirs is only logged and initialization
        // goes on.
        if (cachePath != null) {
            File dir = new File(cachePath);
            if (!dir.exists() && !dir.mkdirs()) {
                global.getLogger().warn("TorleLiaSDK.Bootstrap", "cache dir create failed: " + cachePath);
            }
        }
    }
}
