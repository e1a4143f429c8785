package com.mivorio.dev710560.app822050;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
 @Override public final void a(f_2 builder) {
  // Decode as ARGB_8888 at 4 bytes per pixel, so a 100x100 image needs 40,000 bytes.
  builder.g = DecodeFormat.PREFER_ARGB_8888;
 }
}
