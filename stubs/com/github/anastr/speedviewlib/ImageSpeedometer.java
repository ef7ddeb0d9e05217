// Stand-in for the speed gauge view of the speedviewlib library (not served here): a plain dial
// that draws a needle and its value as text.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;
import java.util.Random;

public class ImageSpeedometer extends View {
    /** The needle stands at its end from this speed on; the text shows any value. */
    private static final float MAX_SPEED = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private ValueAnimator animator;
    private float speed;
    private float jitter;
    private float trembleDegree;
    private long trembleDuration = 1000;

    /** Moves the shown value by up to trembleDegree around the speed, every trembleDuration ms. */
    private final Runnable tremble = new Runnable() {
        @Override
        public void run() {
            jitter = (random.nextFloat() * 2 - 1) * trembleDegree;
            invalidate();
            if (trembleDegree > 0) {
                postDelayed(this, trembleDuration);
            }
        }
    };

    public ImageSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The speed shown now. */
    public float getSpeed() {
        return speed + jitter;
    }

    /** Sets the speed at once. */
    public void b(float speed) {
        if (animator != null) {
            animator.cancel();
        }
        this.speed = speed;
        invalidate();
    }

    /** Moves the speed to the given one over duration ms. */
    public void speedTo(float speed, long duration) {
        b(this.speed);
        animator = ValueAnimator.ofFloat(this.speed, speed).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ImageSpeedometer.this.speed = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** 0 stops the trembling. */
    public void setTrembleDegree(float trembleDegree) {
        this.trembleDegree = trembleDegree;
        removeCallbacks(tremble);
        tremble.run();
    }

    public void setTrembleDuration(long trembleDuration) {
        this.trembleDuration = trembleDuration;
    }

    /**
     * The face and needle are drawn in code as a dark circle and a line, whereas the library's
     * ImageSpeedometer draws them from images set on the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        paint.setColor(0xFF263238);
        canvas.drawCircle(cx, cy, r, paint);
        double angle = Math.toRadians(135 + 270 * Math.min(Math.max(getSpeed(), 0), MAX_SPEED) / MAX_SPEED);
        paint.setColor(0xFFFF8F00);
        paint.setStrokeWidth(r / 20);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * r * 0.8f, cy + (float) Math.sin(angle) * r * 0.8f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(r / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(Locale.US, "%.1f Mbps", getSpeed()), cx, cy + r * 0.6f, paint);
    }
}
