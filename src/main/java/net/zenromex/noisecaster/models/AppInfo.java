/*
 * Holds an application version string, set by the caller or a fixed default.
 */
package net.zenromex.noisecaster.models;

public class AppInfo {
    String version;

    public AppInfo() {
        this.version = "erg";
    }

    public AppInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
