package com.mivorio.dev710560.app822050;

/**
 * The largest bitmap that the accelerated canvas can draw, read once by
 * MaxTextureSizeLinearLayout; 0 until then.
 */
public class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
