/*
 * Checks remote release metadata against the installed app and turns it into an immutable Release
 * whose required flag says whether the remote build is newer; evaluate throws
 * IllegalArgumentException on any invalid field, so a Release is only built from metadata that
 * passed every check.
 */
package com.seldelia.cricketarenacareer;

public final class UpdatePolicy {
    private UpdatePolicy() {}

    public static Release evaluate(
        long installedVersionCode,
        String installedPackageName,
        String expectedPackageName,
        long remoteVersionCode,
        String remoteVersionName,
        String remoteApkPath,
        String remoteSha256
    ) {
        // The remote code must fit in an int; a path like downloads/Cricket_Arena_v2_5.apk passes,
        // and a null installedPackageName throws NullPointerException instead.
        if (installedVersionCode < 1L || remoteVersionCode < 1L || remoteVersionCode > Integer.MAX_VALUE
            || !installedPackageName.equals(expectedPackageName)
            || remoteVersionName == null || remoteVersionName.trim().isEmpty() || remoteVersionName.length() > 60
            || remoteApkPath == null || !remoteApkPath.matches("downloads/Cricket_Arena_v[0-9]+_[0-9]+\\.apk")
            || remoteSha256 == null || !remoteSha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid release metadata");
        }
        // Only a strictly greater remote code requires updating: installed 5, remote 5 gives
        // false.
        return new Release(
            remoteVersionCode > installedVersionCode,
            remoteVersionCode,
            remoteVersionName,
            remoteApkPath
        );
    }

    public static final class Release {
        public final boolean required;
        public final long versionCode;
        public final String versionName;
        public final String apkPath;

        private Release(boolean required, long versionCode, String versionName, String apkPath) {
            this.required = required;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkPath = apkPath;
        }
    }
}
