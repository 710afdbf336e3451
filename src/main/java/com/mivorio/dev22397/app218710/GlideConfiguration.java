package com.mivorio.dev22397.app218710;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 favours 32-bit colour with alpha over lower-memory formats.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
