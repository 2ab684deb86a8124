// Stand-in for the Pgyer SDK's PgyCrashManager (crash reporting). Nothing is reported; it only keeps whether it is registered.
package com.pgyersdk.crash;

public class PgyCrashManager {

    private static boolean registered;

    public static void register() {
        registered = true;
    }

    public static void unregister() {
        registered = false;
    }
}
