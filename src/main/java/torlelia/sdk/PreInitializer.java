/*
 * Marks pre-initialization as done. With a non-null context and a non-empty app key, preInit sets
 * up PrefUtils and writes is_pre_init. SdkGlobal.initialize checks that flag and stops with code
 * 101 when it is missing.
 */
package torlelia.sdk;

import android.content.Context;
import android.util.Log;

import app.tracking.PrefUtils;
import app.util.CheckUtils;

public class PreInitializer {
    public Context context;
    public String appKey;

    public PreInitializer(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public void preInit() {
        // On failure nothing is written, so a later initialize still sees the flag as false.
        if (CheckUtils.isNull(context) || CheckUtils.isEmpty(appKey)) {
            Log.e("TorleLiaSDK.PreInitManager", "solar engine sdk preInit failed!");
            return;
        }
        // PrefUtils must be initialized with the context before putBoolean can store the flag.
        PrefUtils.init(context);
        PrefUtils.putBoolean("is_pre_init", true);
        Log.i("TorleLiaSDK.PreInitManager", "solar engine sdk preInit success!");

    }

}
