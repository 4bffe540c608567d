package signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.bumptech.glide.load.Key;

/**
 * A cache for storing unique applications versions in memory to avoid having to reread them from
 * disk.
 */
public abstract class AppVersionSignatures {

  /**
   * One signature per package name, kept for the life of the process.
   */
  private static final ConcurrentMap<String, Key> SIGNATURE_CACHE =
      new ConcurrentHashMap<>();

  private static PackageInfo getPackageInfo3(Context context) {
    PackageInfo packageInfo = null;
    try {
      PackageManager packageManager = context.getPackageManager();
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0 /*flags*/);
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup is logged and yields null, which leads to a random version string.
      Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
    }
    return packageInfo;
  }

  private static String getVersionString(PackageInfo packageInfo) {
    // Without package info a random UUID is used, so cache entries keyed by it never match again
    // after the process restarts.
    return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
  }

  /**
   * Returns a signature object that uniquely identifies this application's version as returned by
   * {@link android.content.pm.PackageInfo#versionCode}.
   *
   * @param context An application context.
   */
  public static Key getAppVersionSignature(Context context) {
    String packageName = context.getPackageName();
    Key result = SIGNATURE_CACHE.get(packageName);
    if (result == null) {
      result = createAppVersionSignature(context);
      // Concurrent first callers may each build a key; putIfAbsent keeps the first one stored, so
      // all callers share it.
      Key alreadySet = SIGNATURE_CACHE.putIfAbsent(packageName, result);
      if (alreadySet != null) {
        result = alreadySet;
      }
    }
    return result;
  }

  private static Key createAppVersionSignature(Context context) {
    PackageInfo packageInfo = getPackageInfo3(context);
    String versionString = getVersionString(packageInfo);
    return new ObjectKey(versionString);
  }
}
