package com.ixlerel.dev500880.app1287455;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Target that only keeps its request in a holder and ignores all load callbacks.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    /**
     * The request lives in the holder, so targets sharing one holder share one request.
     */
    private RequestHolder holder;

    public ClearingTarget(RequestHolder holder) {
        this.holder = holder;
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void a(Drawable placeholder) {

    }

    @Override
    public void a(Z resource, com.bumptech.glide.f.a.c<? super Z> glideAnimation) {

    }

    @Override
    public void b(Drawable placeholder) {

    }

    @Override
    public void a(com.bumptech.glide.f.b.g cb) {
        cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        // Need to properly implement getSize during creation of this object or remove this exception.
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void a(b_2 request) {
        // Stored only in the holder; e() reads it back from there.
        holder.setRequest(request);
    }

    @Override
    public b_2 e() {
        return holder.getRequest();
    }

    @Override
    public void d_() {

    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }
}
