package com.ixlerel.dev500880.app1287455;

/**
 * Timer of the screen's connection to the cache service; dropped with the connection.
 */
public class CacheTimer {
}
