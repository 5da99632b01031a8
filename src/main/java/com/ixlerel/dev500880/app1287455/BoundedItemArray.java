/*
 * Fixed-capacity list of Slot values that allocates its backing array only on the first in-range
 * setItem. size is one past the highest index that was ever given a non-null slot. Reads at or
 * past size return null, and writes outside 0..capacity-1 are silently dropped.
 */
package com.ixlerel.dev500880.app1287455;

import java.util.Arrays;

public final class BoundedItemArray implements ItemStore {

    //----------------------  Data ----------------------

    Slot[] items;
    int size;

    private int capacity;

    //----------------------  Live cycle ----------------------

    public BoundedItemArray() {
        // With no argument the capacity is 10.
        this(10);
    }

    public BoundedItemArray(int capacity) {
        this.capacity = capacity;
    }

    //----------------------  Public ----------------------

    @Override
    public Slot getItem(int index) {
        if (0 <= index && index < size && items != null)
            return items[index];
        return null;
    }

    @Override
    public void setItem(int index, Slot item) {
        if (0 <= index && index < capacity) {
            if (items == null) {
                items = new Slot[capacity];
            }
            items[index] = item;
            // Writing null never shrinks size: with capacity 10, setItem(3, x) gives size 4, and a
            // later setItem(3, null) leaves size at 4.
            if (item != null && index >= size) {
                size = index + 1;
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!getClass().equals(obj.getClass())) {
            return false;
        }

        final BoundedItemArray other = (BoundedItemArray)obj;

        // Arrays.equals compares element by element and treats two arrays that were never
        // allocated as equal.
        return IntUtils.areEqual(size, other.size)
                && Arrays.equals(items, other.items);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return HashUtils.hash(size + 851, items);
    }

    @Override
    public String toString() {
        String str = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0)
                str += ", ";
            str += (items[i] == null ? i + ":null" : i + ":" + items[i].toString());
        }
        str += "}";
        return str;
    }
}
