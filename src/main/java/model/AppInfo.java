package model;

/**
 * The SDK's identity sent with each report request as headers (AppUtil.getSdkInfo).
 */
public class AppInfo {
    /** The app key. */
    public String appId;
    /** The SDK type, "android" unless a wrapping SDK set its own. */
    public String sdkType;
    /** The wrapping SDK's version, if any. */
    public String subLibVersion;
    /** This SDK's version. */
    public String libVersion;
}
