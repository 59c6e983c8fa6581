/*
 * Answers whether the running Android build is at least a given release, counting preview builds
 * by codename. isAtLeastS accepts a final SDK 31 or later. It also accepts an SDK 30 build whose
 * preview codename, checked by isAtLeastCodename, ranks at or after "S".
 */
package platform.compat;

import android.os.Build;

import android.os.ext.SdkExtensions;

import java.util.Locale;

/**
 * Version checks for platform releases and preview codenames.
 */
public abstract class VersionCompat {
    public static final int DEFAULT_LEVEL;

    static {
        DEFAULT_LEVEL = 0;
        int sdk = Build.VERSION.SDK_INT;
        // The queried values are not kept.
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        }
    }

    public static final boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= 31
                || (Build.VERSION.SDK_INT >= 30
                        && isAtLeastCodename("S"));
    }

    /**
     * @param codename can be an earlier version codename
     */
    public static final boolean isAtLeastCodename(String codename) {
        String buildCodename = Build.VERSION.CODENAME;
        // Release builds report "REL" and are never counted as previews.
        if ("REL".equals(buildCodename)) {
            return false;
        }
        // Upper-casing with Locale.ROOT keeps the comparison independent of the device language.
        buildCodename = buildCodename.toUpperCase(Locale.ROOT);
        codename = codename.toUpperCase(Locale.ROOT);

        // Only "BAKLAVA" gets an explicit rank; any other name falls back to alphabetical order.
        Integer ordinalBuild =
                buildCodename.equals("BAKLAVA")
                        ? Integer.valueOf(0)
                        : null;
        Integer ordinalGiven =
                codename.equals("BAKLAVA")
                        ? Integer.valueOf(0)
                        : null;

        if (ordinalBuild != null && ordinalGiven != null) {
            return ordinalBuild >= ordinalGiven;
        }
        // Example: a "TIRAMISU" preview checked against "S" compares 'T' with 'S', so the result
        // is true.
        if (ordinalBuild == null && ordinalGiven == null) {
            return buildCodename.compareTo(codename) >= 0;
        }
        // When only one side is "BAKLAVA", the answer is true exactly when the build is that one,
        // so a "BAKLAVA" preview counts as at least "S" or "TIRAMISU".
        return ordinalBuild != null;
    }
}
