package com.ixlerel.dev500880.app1287455;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * Target that only keeps its request in a holder and ignores all load callbacks.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {
    /**
     * The request lives in the holder, so targets sharing one holder share one request.
     */
    private RequestHolder holder;

    public ClearingTarget(RequestHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> glideAnimation) {

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
        // Need to properly implement getSize during creation of this object or remove this exception.
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void setRequest(Request request) {
        // Stored only in the holder; getRequest() reads it back from there.
        holder.setRequest(request);
    }

    @Override
    public Request getRequest() {
        return holder.getRequest();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
