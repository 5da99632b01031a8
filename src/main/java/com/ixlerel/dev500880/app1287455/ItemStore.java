/*
 * Index-addressed reading and writing of Slot values.
 */
package com.ixlerel.dev500880.app1287455;

public interface ItemStore {
    Slot getItem(int pos);
    void setItem(int pos, Slot item);
}
