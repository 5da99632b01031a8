/*
 * STREAM is the only constant, so the ordinal sent is always 0.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * How the audio service plays a track; passed to it as an ordinal.
 */
public enum PlayerType {
    STREAM
}
