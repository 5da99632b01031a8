/*
 * Plain holder of four tag strings, any of which may be null.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * Tags read from a track's file.
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;
    String year;
}
