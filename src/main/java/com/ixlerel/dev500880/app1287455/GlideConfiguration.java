/*
 * A Glide module that sets the bitmap decode format and registers no extra components.
 */
package com.ixlerel.dev500880.app1287455;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Asks Glide to prefer 32-bit ARGB_8888 bitmaps, which keep alpha, when decoding images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
