package me.surrogate.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view clipped to a rectangle with corners of radius 18 px.
 */
public class RoundRectCornerImageView extends AppCompatImageView {
    private float radius = 18.0f;
    private Path path;
    private RectF rect;
    public RoundRectCornerImageView(Context context) {
        super(context);
        init();
    }
    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        path = new Path();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are taken at draw time so the clip follows size changes.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw makes the image drawing itself respect the rounded corners.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
