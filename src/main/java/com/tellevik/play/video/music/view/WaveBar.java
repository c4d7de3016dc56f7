package com.tellevik.play.video.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tellevik.play.video.music.R;

/**
 * Marks the playing row of a song list: a few vertical bars in the accent colour that rise and
 * fall while playing and stand still, at mid height, while paused.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 4;

    /**
     * Each bar's own speed, so that the bars don't move together.
     */
    private static final float[] BAR_SPEEDS = {1.0f, 1.6f, 1.25f, 1.9f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Starts or stops the movement.
     */
    public void setPlaying(boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and gaps share the width: four bars with three gaps half as wide as a bar.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        float gap = barWidth * 0.5f;
        float time = SystemClock.uptimeMillis() / 1000f;
        float bottom = getPaddingTop() + height;

        for (int i = 0; i < BAR_COUNT; i++) {
            float level = 0.5f;
            if (playing) {
                // Between 20% and 100% of the height.
                level = 0.6f + 0.4f * (float) Math.sin(2 * Math.PI * BAR_SPEEDS[i] * time + i);
            }
            float left = getPaddingLeft() + i * (barWidth + gap);
            canvas.drawRect(left, bottom - level * height, left + barWidth, bottom, paint);
        }

        if (playing && isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
