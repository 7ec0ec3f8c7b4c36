/*
 * A Glide module that tells Glide to prefer ARGB_8888 when decoding bitmaps, with full alpha and
 * colour at four bytes per pixel; it registers no extra components.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
