package com.mivorio.dev5592.app130677;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 costs four bytes per pixel, so a 100x100 image takes 40,000 bytes.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
