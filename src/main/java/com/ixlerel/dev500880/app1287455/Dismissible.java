package com.ixlerel.dev500880.app1287455;

/**
 * Implemented by objects that can be dismissed.
 */
public interface Dismissible {
        boolean isDismissible();
        void dismiss();
}
