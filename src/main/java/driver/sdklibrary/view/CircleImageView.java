/*
 * Draws the image clipped to the largest circle centred in the view, building the clip path again
 * on each draw from the current size.
 */
package driver.sdklibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形ImageView：绘制时把画布裁成内切圆
 */

public class CircleImageView extends ImageView {
    /**
     * The Path is kept as a field and reset on each draw, so onDraw does not allocate a new one.
     */
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        clipPath.reset();
        // The radius is the smaller half-side. A 200x100 view gets a circle of radius 50 centred
        // at (100, 50).
        clipPath.addCircle(centerX, centerY, Math.min(centerX, centerY), Path.Direction.CW);
        // Saving before the clip and restoring afterwards keeps the circular clip from affecting
        // drawing that happens after this view.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
