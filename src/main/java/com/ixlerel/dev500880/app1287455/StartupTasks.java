/*
 * Non-instantiable holder of the startup hook run(), whose body does nothing.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * Work run once when the application starts.
 */
public final class StartupTasks {

    private StartupTasks() {
    }

    static void run() {
    }
}
