/*
 * Stand-in for the ringtone editor com.music.ringdroid.RingdroidEditActivity, written from the
 * app's calls (action EDIT, extra "file_name", request code 32). A small editor built in code: it
 * shows the file, takes a start and an end in seconds, writes that span as a new file beside the
 * original, adds it to the media store as a ringtone and finishes with RESULT_OK.
 */
package com.music.ringdroid;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class RingdroidEditActivity extends Activity {
    private File file;
    private EditText startText;
    private EditText endText;
    /**
     * The file's length in seconds; 0 when it could not be read.
     */
    private double duration;

    // Set by readWavHeader for a PCM WAV file.
    private boolean isPcmWav;
    private byte[] wavFormat;
    private long dataOffset;
    private long dataSize;
    private int sampleRate;
    private int blockAlign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("file_name");
        file = new File(path == null ? "" : path);
        isPcmWav = readWavHeader();
        duration = isPcmWav ? (double) (dataSize / blockAlign) / sampleRate : readDuration();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView nameText = new TextView(this);
        nameText.setText(file.getName());
        layout.addView(nameText);
        TextView lengthText = new TextView(this);
        lengthText.setText("Length: " + format(duration) + " s");
        layout.addView(lengthText);

        startText = addSecondsField(layout, "Start (s)", 0);
        endText = addSecondsField(layout, "End (s)", duration);

        Button saveButton = new Button(this);
        saveButton.setText("Save");
        saveButton.setOnClickListener(v -> save());
        layout.addView(saveButton);
        setContentView(layout);
    }

    private EditText addSecondsField(LinearLayout layout, String hint, double value) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setText(format(value));
        layout.addView(editText);
        return editText;
    }

    private static String format(double seconds) {
        return String.format(Locale.US, "%.2f", seconds);
    }

    private void save() {
        double start;
        double end;
        try {
            start = Double.parseDouble(startText.getText().toString().trim());
            end = Double.parseDouble(endText.getText().toString().trim());
        } catch (NumberFormatException e) {
            start = end = 0;
        }
        if (duration <= 0) {
            Toast.makeText(this, "The length of this file could not be read", Toast.LENGTH_SHORT).show();
            return;
        }
        if (start < 0 || end <= start || end > duration) {
            Toast.makeText(this, "Choose a start before the end, between 0 and " + format(duration) + " s",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot + 1) : "";
        String title;
        File out;
        int count = 1;
        do {
            title = base + "_cut" + count++;
            out = new File(file.getParentFile(), title + (dot > 0 ? "." + extension : ""));
        } while (out.exists());

        try {
            if (isPcmWav) {
                long startFrame = Math.round(start * sampleRate);
                long endFrame = Math.min(Math.round(end * sampleRate), dataSize / blockAlign);
                writeWav(out, dataOffset + startFrame * blockAlign, (endFrame - startFrame) * blockAlign);
            } else {
                long length = file.length();
                // For a file that is not PCM WAV, the cut is a byte range in proportion to the
                // times, with no decoding. For example, 0 to 10 s of a 30 s, 3,000,000-byte file
                // copies bytes 0 to 1,000,000, so the cut need not fall on a frame edge. Ringdroid
                // instead parses the audio into frames and writes whole frames.
                long from = (long) (length * (start / duration));
                long to = (long) (length * (end / duration));
                try (OutputStream output = new FileOutputStream(out)) {
                    copy(from, to - from, output);
                }
            }
        } catch (IOException e) {
            out.delete();
            Toast.makeText(this, "Could not save: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType == null) {
            mimeType = isPcmWav ? "audio/x-wav" : "audio/mpeg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        try {
            getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // Newer media stores refuse a row that names its file by path; the cut is saved anyway.
        }

        Toast.makeText(this, "Saved " + out.getName(), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes a WAV file with the original's format chunk and the given byte range of its samples.
     */
    private void writeWav(File out, long from, long length) throws IOException {
        int formatPad = wavFormat.length & 1;
        int dataPad = (int) (length & 1);
        try (OutputStream output = new FileOutputStream(out)) {
            output.write("RIFF".getBytes("US-ASCII"));
            writeInt(output, 4 + 8 + wavFormat.length + formatPad + 8 + length + dataPad);
            output.write("WAVEfmt ".getBytes("US-ASCII"));
            writeInt(output, wavFormat.length);
            output.write(wavFormat);
            output.write(new byte[formatPad]);
            output.write("data".getBytes("US-ASCII"));
            writeInt(output, length);
            copy(from, length, output);
            output.write(new byte[dataPad]);
        }
    }

    private static void writeInt(OutputStream output, long value) throws IOException {
        for (int i = 0; i < 4; i++) {
            output.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private void copy(long from, long length, OutputStream output) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(from);
            byte[] buffer = new byte[8192];
            while (length > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                length -= read;
            }
        }
    }

    /**
     * Reads the chunks of a RIFF/WAVE file. Returns true for PCM samples (format 1, or the
     * extensible format 0xFFFE) with a data chunk.
     */
    private boolean readWavHeader() {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            input.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return false;
            }
            input.skipBytes(4);
            input.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return false;
            }
            while (input.getFilePointer() + 8 <= input.length()) {
                input.readFully(id);
                String chunk = new String(id, "US-ASCII");
                long size = readInt(input);
                if (chunk.equals("fmt ")) {
                    wavFormat = new byte[(int) size];
                    input.readFully(wavFormat);
                    input.skipBytes((int) (size & 1));
                } else if (chunk.equals("data")) {
                    dataOffset = input.getFilePointer();
                    dataSize = Math.min(size, input.length() - dataOffset);
                    break;
                } else {
                    input.seek(input.getFilePointer() + size + (size & 1));
                }
            }
            if (wavFormat == null || wavFormat.length < 16 || dataOffset == 0) {
                return false;
            }
            int format = (wavFormat[0] & 0xff) | (wavFormat[1] & 0xff) << 8;
            sampleRate = (wavFormat[4] & 0xff) | (wavFormat[5] & 0xff) << 8
                    | (wavFormat[6] & 0xff) << 16 | (wavFormat[7] & 0xff) << 24;
            blockAlign = (wavFormat[12] & 0xff) | (wavFormat[13] & 0xff) << 8;
            return (format == 1 || format == 0xfffe) && sampleRate > 0 && blockAlign > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static long readInt(RandomAccessFile input) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (long) input.readUnsignedByte() << (8 * i);
        }
        return value;
    }

    /**
     * Reads the length of a non-WAV file, in seconds, through MediaMetadataRetriever.
     */
    private double readDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis == null ? 0 : Long.parseLong(millis) / 1000.0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }
}
