/*
 * Pool that creates BoundedItemArray instances with the default capacity and empties each one when
 * it is returned.
 */
package com.ixlerel.dev500880.app1287455;

import android.support.v7.widget.RecyclerView;

public final class BoundedItemArrayPool extends BoundedPoolBase {

    //----------------------  Data ----------------------

    private int maxPoolSize = 0;

    public RecyclerView.AdapterDataObserver dataObserver;

    //----------------------  Override ----------------------

    @Override
    protected Object create() {
        // Each new array has the array's own default capacity.
        return new BoundedItemArray();
    }

    @Override
    protected void recycle(Object elem) {
        BoundedItemArray array = (BoundedItemArray)elem;
        if (array.items != null) {
            // Nulls the slots from size-1 down to 0, so the array ends with size 0 and keeps its
            // allocated backing array for the next user.
            while (array.size > 0 ) {
                array.items[--array.size] = null;
            }
        }
    }

    @Override
    protected Object[] newArray(int size) {
        return new BoundedItemArray[size];
    }
}
