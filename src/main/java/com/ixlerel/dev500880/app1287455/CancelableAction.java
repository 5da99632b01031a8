package com.ixlerel.dev500880.app1287455;

/**
 * Interface for a cancelable action.
 */
public interface CancelableAction extends Cancelable {
}
