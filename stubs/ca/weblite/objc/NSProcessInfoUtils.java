// Stand-in for the NSProcessInfo helper that the published java-objc-bridge jar lacks, written on
// the real bridge. It keeps the process out of App Nap while an activity is held; macOS only.
package ca.weblite.objc;

public class NSProcessInfoUtils {
    /** NSActivityUserInitiated | NSActivityLatencyCritical */
    private static final long ACTIVITY_OPTIONS = 0x00FFFFFFL | 0xFF00000000L;

    public static Proxy beginActivityWithOptions(String reason) {
        return processInfo().sendProxy("beginActivityWithOptions:reason:", ACTIVITY_OPTIONS, reason);
    }

    public static void endActivity(Proxy activity) {
        processInfo().send("endActivity:", activity);
    }

    private static Proxy processInfo() {
        return Client.getInstance().sendProxy("NSProcessInfo", "processInfo");
    }
}
