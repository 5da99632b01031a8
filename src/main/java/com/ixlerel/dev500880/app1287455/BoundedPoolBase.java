/*
 * Synchronized object pool where subclasses supply creation, recycling and typed arrays; released
 * objects are stacked and handed back last-in, first-out, and acquire creates one only when the
 * stack is empty.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * Pool of reusable objects: acquire takes a released one or creates one, release recycles it.
 */
public abstract class BoundedPoolBase {

    private Object[] free;
    private int freeCount;

    protected abstract Object create();

    protected abstract void recycle(Object elem);

    protected abstract Object[] newArray(int size);

    public synchronized Object acquire() {
        if (freeCount > 0) {
            Object elem = free[--freeCount];
            // Clears the slot so the pool holds no reference to an object it has handed out.
            free[freeCount] = null;
            return elem;
        }
        return create();
    }

    public synchronized void release(Object elem) {
        recycle(elem);
        // The first release allocates 8 slots, and a full stack doubles its capacity, e.g. 8, then
        // 16, then 32.
        if (free == null) {
            free = newArray(8);
        } else if (freeCount == free.length) {
            Object[] grown = newArray(free.length * 2);
            System.arraycopy(free, 0, grown, 0, freeCount);
            free = grown;
        }
        free[freeCount++] = elem;
    }
}
