/*
 * Static helpers for the analytics code: reading the current process name from the kernel's
 * per-process command line file, copying a parameter map into EventParams or into a map of
 * strings, testing whether text parses as a long, and logging a runtime exception at a level
 * chosen by environment. The methods share no state and can be called in any order. A null input
 * map yields a null result rather than an empty one.
 */
package com.yahoo.mobile.client.android.snoopy.diagnostics;

import android.util.Log;

import com.yahoo.mobile.client.android.snoopy.AnalyticsClient;
import com.yahoo.uda.yi13n.EventParams;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SnoopyUtils {
    /**
     * Get the process name of the current process.
     * <br>
     * (Currently, the function get the full identifying string of this process.)
     *
     * @return Currently, the full identifying string of this process.
     */
    public static String getProcessName() {
        // Stays null only when the file cannot be opened, because the builder is created after the
        // reader; a read failure later still keeps the partial text.
        String processName = null;
        StringBuilder processNameBuilder = null;

        // The name is read from "/proc/[PID]/cmdline".
        BufferedReader cmdlineReader = null;
        try {
            cmdlineReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));

            int ch;
            processNameBuilder = new StringBuilder();

            // Arguments in cmdline are separated by NUL bytes, and read returns 0 for NUL and -1
            // at end of file, so only the first argument is kept: the bytes "app:worker", NUL, "x"
            // give "app:worker".
            while ((ch = cmdlineReader.read()) > 0) {
                processNameBuilder.append((char) ch);
            }
        } catch (FileNotFoundException e) {
            // Keep whatever has been read so far.
        } catch (IOException e) {
            // Keep whatever has been read so far.
        } finally {
            try {
                if (cmdlineReader != null) {
                    cmdlineReader.close();
                }
            } catch (FileNotFoundException e) {
                // Ignored.
            } catch (IOException e) {
                // Ignored.
            }
        }

        if (processNameBuilder != null) {
            processName = processNameBuilder.toString();
        }

        return processName;
    }

    /**
     * Converts a Map into Snoopy parameters.
     * @param params  The given Map.
     * @return The converted Snoopy parameters. (May be null if the given parameter is null.)
     */
    public static EventParams toSnoopyParams(final Map<String, Object> params) {
        EventParams snoopyParams = null;

        if (params != null) {
            // An empty map gives an empty EventParams rather than null, and each entry is put with
            // its key and value unchanged.
            snoopyParams = new EventParams();

            Set<Entry<String, Object>> entries = params.entrySet();
            for (Entry<String, Object> entry : entries) {
                snoopyParams.put(entry.getKey(), entry.getValue());
            }
        }

        return snoopyParams;
    }

    /**
     * Checks if the given string is numeric.
     * @param str The given string.
     * @return True if the given string stands for an number.
     */
    public static boolean isNumeric(String str) {
        boolean isNumeric = false;

        try {
            // parseLong accepts only a decimal integer with an optional sign that fits in a long:
            // "-42" is numeric, while "4.2", "" and "9223372036854775808" are not; a null string
            // also throws and so gives false.
            Long.parseLong(str);
            isNumeric = true;
        } catch (Exception e) {
            // Not a number.
        }

        return isNumeric;
    }

    /**
     * Logs an RuntimeException.
     * @param e The exception to be logged.
     * @param environment The current environment type.
     */
    public static void logException(RuntimeException e, AnalyticsClient.Environment environment) {
        // Development logs at debug level and every other environment at warning level, both with
        // the stack trace.
        if (environment == AnalyticsClient.Environment.DEVELOPMENT) {
            Log.d("$NPYUtils", e.getMessage(), e);
        } else {
            Log.w("$NPYUtils", e.getMessage(), e);
        }
    }

    /**
     * Convert a Map into a Map<String, String>
     * @param map The given map.
     * @return The converted Map<String, String>. (May be null.)
     */
    public static Map<String, String> toStringMap(final Map<String, Object> map) {
        Map<String, String> stringMap = null;

        if (map != null) {
            stringMap = new HashMap<String, String>();

            // Fetch the data from the parameters.
            Set<Entry<String, Object>> entries = map.entrySet();
            for (Entry<String, Object> entry : entries) {
                // String.valueOf on a null Object would give the text "null", so null values are
                // kept as real nulls: {a=5, b=null} becomes {a="5", b=null}.
                if (entry.getValue() != null) {
                    stringMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                } else {
                    stringMap.put(entry.getKey(), null);
                }
            }
        }

        return stringMap;
    }
}
