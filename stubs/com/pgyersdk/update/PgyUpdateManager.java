// Stand-in for the Pgyer SDK's PgyUpdateManager (app update checks). No check is made; it only keeps whether it is registered.
package com.pgyersdk.update;

public class PgyUpdateManager {

    private static boolean registered;

    public static void unRegister() {
        registered = false;
    }

    public static class Builder {

        public void register() {
            registered = true;
        }
    }
}
