/*
 * A LinearLayout that records the canvas's maximum bitmap width and height into MaxTextureSize's
 * static fields the first time it draws on a hardware-accelerated canvas. After that first draw it
 * turns its own drawing off.
 */
package com.mivorio.dev710560.app822050;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Layouts skip onDraw by default, so drawing is enabled here to make the first onDraw run.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
                // These canvas calls need API 14. On older releases or software canvases the
                // fields keep their previous values.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (canvas.isHardwareAccelerated()) {
                        MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
                        MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
                    } 
                }
		// Disables further onDraw calls for this view, so the limits are read only on the first
		// draw.
		this.setWillNotDraw(true);
	}
}
