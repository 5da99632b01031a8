/*
 * Keeps one Glide Request that several targets reach through the same holder; getRequest returns
 * null until setRequest is called.
 */
package com.ixlerel.dev500880.app1287455;

import com.bumptech.glide.request.Request;

/**
 * Holds one Glide request, so that targets sharing the holder share the request.
 */
public class RequestHolder {

    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
