/*
 * Records the canvas's maximum bitmap width and height into the shared static fields of
 * TextureSizeLimits during the first draw pass, then turns further drawing off.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // LinearLayout skips onDraw by default, so drawing is enabled here to get the first onDraw
        // call.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the hardware canvas bitmap limits once, then stop drawing
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Later draw passes skip onDraw, so the limits are read at most once per view.
        setWillNotDraw(true);
    }
}
