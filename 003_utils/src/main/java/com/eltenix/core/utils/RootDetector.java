/*
 * Reports whether the device looks rooted by combining three checks: build tags, known su file
 * paths, and a command run through CommandRunner. isDeviceRooted short-circuits, so a later check
 * runs only when every earlier one returned false.
 */
package com.eltenix.core.utils;

import android.os.Build;

import java.io.File;

public class RootDetector {

    public static boolean isDeviceRooted() {
        return hasTestKeys() ||
                hasSuBinaryFile() ||
                hasSuBinaryCommand();
    }

    /**
     * Null tags count as not rooted rather than throwing.
     */
    private static boolean hasTestKeys() {
        final String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinaryFile() {
        try {
            final String[] paths = {
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
            };

            // The first existing path is enough; exceptions while checking are printed and then
            // treated as no path found.
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Counts any non-null result from CommandRunner as detection.
     */
    private static boolean hasSuBinaryCommand() {
        return new CommandRunner().runCommand(CommandRunner.CheckType.check_su_binary) != null;
    }
}
