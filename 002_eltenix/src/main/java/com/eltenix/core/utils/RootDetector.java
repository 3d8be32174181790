package com.eltenix.core.utils;

import android.os.Build;

import java.io.File;

/**
 * Any one of three heuristics counts as rooted.
 */
public class RootDetector {

    public static boolean isDeviceRooted() {
        // Checks stop at the first hit, so the shell command runs only when the other two find
        // nothing.
        return hasTestKeys() || hasSuBinaryFile() || hasSuBinaryCommand();
    }

    /**
     * Checks whether running the su binary check command yields a result.
     */
    private static boolean hasSuBinaryCommand() {
        ShellExecutor shellExecutor = new ShellExecutor();
        return shellExecutor.executeCommand(ShellExecutor.ShellCommand.check_su_binary) != null;
    }

    /**
     * Checks whether the build tags contain "test-keys".
     */
    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Checks a fixed list of locations for an su binary.
     */
    private static boolean hasSuBinaryFile() {
        // An exception during the scan is reported as not rooted.
        try {
            String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su",
                    "/system/sd/xbin/su", "/system/bin/failsafe/su",
                    "/data/local/su" };
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
