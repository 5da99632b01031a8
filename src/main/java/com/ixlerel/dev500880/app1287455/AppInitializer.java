/*
 * The static initialize hook has an empty body, so calling it changes nothing.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * Initializes the application's parts once it has a context.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    static void initialize() {
    }
}
