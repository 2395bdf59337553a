/*
 * Works out once per process which process the code runs in by reading the kernel's
 * /proc/<pid>/cmdline entry. It caches the name, and whether it equals the package name, in static
 * fields. init must run before the getters; until then getProcessName returns null and
 * isMainProcess returns false.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class ProcessUtils {

    private static boolean isMainProcess;

    private static String processName;

    public static void init(Context context) {
        // Once a name is set, later calls return at once, so the file is read at most once per
        // successful run.
        if(processName != null) {
            return;
        }
        final String packageName = context.getPackageName();
        // These defaults stay if the read fails, so an error leaves the process treated as the
        // main one, named after the package.
        isMainProcess = true;
        processName = packageName;
        int pid = android.os.Process.myPid();
        String cmdPath = String.format(Locale.getDefault(), "/proc/%d/cmdline", pid);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(cmdPath));
            // cmdline has no newline, so readLine returns the whole content; trim strips the
            // trailing NUL bytes because they sort below space. An empty file makes readLine
            // return null, and the exception keeps the defaults.
            processName = bufferedReader.readLine().trim();
            if(!packageName.equals(processName)) {
                isMainProcess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bufferedReader);
        }
    }

    public static boolean isMainProcess() {
        return isMainProcess;
    }

    public static String getProcessName() {
        return processName;
    }
}
