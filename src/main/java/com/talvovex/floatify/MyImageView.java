/*
 * Image view that draws a translucent white circle centred on itself, whose radius follows how far
 * the finger has dragged from its touch-down point. Dragging grows the circle up to a cap of
 * 100dp. Lifting the finger animates the radius back to zero. onTouchEvent writes radius and
 * onDraw paints it.
 */
package com.talvovex.floatify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    float x_down;
    float x_move;
    float y_down;
    float y_move;
    int width = getWidth();
    int height = getHeight();
    /**
     * This is only a default: every constructor overwrites it with 100dp converted to pixels for
     * the current display.
     */
    int limit = 200;

    private float lastY;
    /**
     * Current circle radius in pixels. The move handling and the release animation write it, and
     * onDraw reads it.
     */
    private float radius;

    private Paint drawPaint = null;

    public MyImageView(Context context) {
        super(context);
        drawPaint = new Paint();
        drawPaint.setColor(0x55ffffff);
        drawPaint.setAntiAlias(true);
        limit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawPaint = new Paint();
        drawPaint.setColor(0x55ffffff);
        drawPaint.setAntiAlias(true);
        limit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawPaint = new Paint();
        drawPaint.setColor(0x55ffffff);
        drawPaint.setAntiAlias(true);
        limit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is always centred in the view, wherever the touch happened.
        int xPos = getWidth() / 2;
        int yPos = getHeight() / 2;
        canvas.drawCircle(xPos, yPos, radius, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used for both the down point and later moves, so their
        // difference is the drag distance.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            x_down = event.getRawX();
            y_down = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Starts from the current radius and decays to 0 over 280 ms, invalidating on each
            // frame so onDraw repaints the shrinking circle.
            ValueAnimator va = ValueAnimator.ofFloat(radius, 0);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    radius = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            va.setInterpolator(new DecelerateInterpolator());
            va.setDuration(280); //time in ms
            va.start();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            x_move = event.getRawX();
            x_move = x_move - x_down;
            y_move = event.getRawY();
            y_move = y_move - y_down;
            // Straight-line drag distance. For example, 60 px right and 80 px down gives radius
            // 100 before it is clamped to limit.
            radius = (float) Math.sqrt((x_move * x_move) + (y_move * y_move));
            if (radius > limit)
                radius = limit;
        }
        invalidate();

        return super.onTouchEvent(event);
    }
}
