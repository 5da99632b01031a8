package com.ixlerel.dev500880.app1287455;

/**
 * Interface for a cancelable.
 */
public interface Cancelable {
    /**
     * Cancel this action.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
