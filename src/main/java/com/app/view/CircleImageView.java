package com.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that draws its image clipped to the largest circle centred in its content area.
 */
public class CircleImageView extends AppCompatImageView {
    /**
     * Rebuilt only in onSizeChanged, so the clip follows the size and padding that applied at the
     * last size change.
     */
    private final Path mClipPath = new Path();

    public CircleImageView(@NonNull Context context) {
        super(context);
    }

    public CircleImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle is kept inside the padding, so padding shows as a margin around the image.
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        mClipPath.reset();
        // When the padding exceeds the size, the clamp keeps the radius at 0 instead of negative.
        mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.max(0f, Math.min(width, height) / 2f), Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A canvas clip works on every canvas, including a software one drawn into a bitmap, unlike
        // clipping to the view's outline.
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Drops the clip before returning, so drawing done after onDraw is not cut to the circle.
        canvas.restoreToCount(saveCount);
    }
}
