package com.tellevik.play.video.music.visualizer;

import android.media.audiofx.Visualizer;

import com.tellevik.play.video.music.util.AppLog;

/**
 * Holds the audio Visualizer on the player's audio session and hands each captured waveform to the
 * VisualizerView shown at the time. PlaybackService enables it; the visualizer page sets the view.
 */
public class VisualizerManager {
    private static final int CAPTURE_SIZE = 256;
    // In millihertz: ten captures a second.
    private static final int CAPTURE_RATE = 10000;

    private static VisualizerManager instance;

    private VisualizerView visualizerView;
    private Visualizer visualizer;

    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    /**
     * The view that draws from now on; null leaves the captures undrawn.
     */
    public void setVisualizerView(VisualizerView view) {
        visualizerView = view;
    }

    /**
     * Attaches a new Visualizer to the audio session. It needs the record-audio grant; without it,
     * or on a device without the effect, the view keeps its flat line.
     */
    public void enable(int audioSessionId) {
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(CAPTURE_SIZE);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    if (visualizerView != null) {
                        visualizerView.updateWaveform(waveform);
                    }
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, CAPTURE_RATE, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            AppLog.error(e.toString());
            visualizer = null;
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
