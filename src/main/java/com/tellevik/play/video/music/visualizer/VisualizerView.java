/*
 * Draws a waveform as joined line segments across the view's full width, centred on the mid-line.
 * updateWaveform may be called on any thread: it stores a copy of the samples and posts a redraw.
 * onDraw reads that copy once and maps each unsigned sample above or below the mid-line. Until
 * start() has been called, only the flat line is drawn.
 */
package com.tellevik.play.video.music.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tellevik.play.video.music.R;

/**
 * Draws the last waveform it was given as a line across the view. Before start(), or before any
 * waveform arrives, it draws a flat line.
 */
public class VisualizerView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaced as a whole on each update and never written into here, so a draw that has read the
     * reference keeps one consistent array.
     */
    private byte[] waveform;
    /**
     * Reused between frames and grown only when a longer waveform arrives; after a shorter one,
     * the floats past the count given to drawLines are left over and not drawn.
     */
    private float[] points;
    private boolean started = false;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void start() {
        started = true;
        invalidate();
    }

    /**
     * Takes 8-bit unsigned samples (128 is silence), as the audio Visualizer captures them. May be
     * called from any thread.
     */
    public void updateWaveform(byte[] bytes) {
        // The copy lets the caller refill its own buffer while this array waits to be drawn.
        waveform = bytes.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        // Read into a local once, so an update arriving mid-draw cannot swap the array between the
        // length checks and the loop.
        byte[] samples = waveform;
        // Fewer than two samples give no segment, and step would divide by zero.
        if (!started || samples == null || samples.length < 2) {
            canvas.drawLine(0, middle, getWidth(), middle, linePaint);
            return;
        }
        // Each segment takes four floats (x0, y0, x1, y1); for example, 1024 samples make 1023
        // segments and need 4092 floats.
        if (points == null || points.length < (samples.length - 1) * 4) {
            points = new float[(samples.length - 1) * 4];
        }
        float step = getWidth() / (float) (samples.length - 1);
        for (int i = 0; i < samples.length - 1; i++) {
            points[i * 4] = i * step;
            // Masking with 0xFF reads the signed byte as 0..255. With the view 200 px high, middle
            // is 100: a byte of 0 gives y = 100 - 128*100/128 = 0, the top edge; 128 gives 100;
            // 255 gives 100 + 127*100/128 ≈ 199.2.
            points[i * 4 + 1] = middle + ((samples[i] & 0xFF) - 128) * middle / 128;
            points[i * 4 + 2] = (i + 1) * step;
            points[i * 4 + 3] = middle + ((samples[i + 1] & 0xFF) - 128) * middle / 128;
        }
        canvas.drawLines(points, 0, (samples.length - 1) * 4, linePaint);
    }
}
