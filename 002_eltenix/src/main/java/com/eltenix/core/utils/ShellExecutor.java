package com.eltenix.core.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs one of a fixed set of shell commands and collects what it prints.
 */
public class ShellExecutor {

    public enum ShellCommand {
        /**
         * Prints the path of the su binary when one is on the PATH, and nothing otherwise.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        final String[] command;

        ShellCommand(String[] command) {
            this.command = command;
        }
    }

    /**
     * Returns the lines the command printed, or null when it printed nothing or could not be run.
     */
    public Object executeCommand(ShellCommand shellCommand) {
        ArrayList<String> output = new ArrayList<>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shellCommand.command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
            reader.close();
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return output.isEmpty() ? null : output;
    }
}
