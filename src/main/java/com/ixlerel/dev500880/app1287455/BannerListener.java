package com.ixlerel.dev500880.app1287455;

/**
 * Listener of a SlideInBanner.
 */
public interface BannerListener {
}
