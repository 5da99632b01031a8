package com.ixlerel.dev500880.app1287455;

/**
 * An item kept in an ItemStore.
 */
public class Slot {
}
