/*
 * Holds the SDK type and sub-library version as mutable strings, defaulting to "android" and the
 * built-in version, and toString prints both.
 */
package torlelia.sdk;

public class SdkSource {
    public String sdkType = "android";

    public String subLibVersion = "1.2.9.3";

    public String getSdkType() {
        return this.sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public String getSubLibVersion() {
        return this.subLibVersion;
    }

    public void setSubLibVersion(String subLibVersion) {
        this.subLibVersion = subLibVersion;
    }

    @Override
    public String toString() {
        return "SeSdkSource{sdkType='" + this.sdkType + "', subLibVersion='" + this.subLibVersion + "'}";
    }
}
