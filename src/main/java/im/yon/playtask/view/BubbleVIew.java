/*
 * Draws a speech-bubble background behind the TextView's text: a rounded rectangle with a small
 * equilateral triangle pointing up from the middle of its top edge. The constructor turns the
 * triangle width from dp into pixels and adds that width to the top padding, so the text starts
 * below the tip. onDraw builds the outline from the measured size on every pass and paints it
 * before the text.
 */
package im.yon.playtask.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.TextView;

import im.yon.playtask.util.ViewUtil;

public class BubbleVIew extends TextView {

    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path border;
    /**
     * Base width of the triangle: 12 while it is still in dp, then pixels once the constructor has
     * converted it.
     */
    int triangleWidth = 12;

    public BubbleVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        triangleWidth = ViewUtil.dp2px(getContext(), triangleWidth);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        // The extra top padding is the full base width, which is more than the triangle's height
        // (about 0.866 of the base), so the text clears the tip.
        setPadding(paddingLeft, triangleWidth + paddingTop, paddingRight, paddingBottom);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // Height of an equilateral triangle is half the base times √3; a 24 px base gives about
        // 20.8 px.
        final float triangleHeight = triangleWidth / 2.f * 1.732f;
        final RectF rectF = new RectF(0, triangleHeight, width, height);
        final Path path = new Path();
        final int radius = ViewUtil.dp2px(getContext(), 3);
        // These segments run from the left base corner up to the top centre and down to the right
        // base corner. They are left open, and addRoundRect adds the box as a separate closed
        // contour.
        path.moveTo((width - triangleWidth) / 2, triangleHeight);
        path.lineTo(width / 2.f, 0);
        path.lineTo((width + triangleWidth) / 2, triangleHeight);
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, borderPaint);
        // Filling after stroking paints over the inner half of the border, including the box's top
        // edge under the triangle.
        canvas.drawPath(path, fillPaint);
        // The text is drawn last so it sits on top of the bubble.
        super.onDraw(canvas);
    }
}
