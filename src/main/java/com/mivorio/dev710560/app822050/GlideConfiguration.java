/*
 * Glide module that has Glide prefer ARGB_8888 bitmaps when decoding images and registers no extra
 * components.
 */
package com.mivorio.dev710560.app822050;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
 @Override public final void applyOptions(Context context, GlideBuilder builder) {
  // ARGB_8888 keeps alpha and full color depth but costs more memory per pixel.
  builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
 }

 @Override public void registerComponents(Context context, Glide glide) {
 }
}
