// Host stand-in (test scope): the media scanner's reader of durations and video sizes from file headers.
package com.tellevik.play.video.music.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in for the media scanner's metadata reader: a media file's duration (and a video's
 * width and height), read from the fields its container stores in its headers. The container is
 * known by its first bytes: WAV (fmt byte rate and data size), FLAC (STREAMINFO), MP3 (the first
 * frame header; its Xing/Info frame count, else a constant bit rate over the file size), Ogg (the
 * last page's granule position at the first packet's sample rate), MP4/3GP/M4A (mvhd and tkhd) and
 * Matroska/WebM (Info's Duration and TimecodeScale, the video track's PixelWidth and PixelHeight).
 * Any other file, or one whose headers don't say, gets duration 0 and no size. What it finds is
 * also told to Robolectric's MediaMetadataRetriever (publish).
 */
final class MediaHeaders {

    long duration;
    int width;
    int height;

    private static final int[][] MP3_KBPS = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // MPEG 1 layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // MPEG 1 layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // MPEG 1 layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // MPEG 2/2.5 layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};          // MPEG 2/2.5 layer II, III

    static MediaHeaders read(File file) {
        MediaHeaders headers = new MediaHeaders();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] start = new byte[12];
            in.readFully(start);
            String magic = new String(start, StandardCharsets.ISO_8859_1);
            if (magic.startsWith("RIFF") && magic.endsWith("WAVE")) {
                headers.readWav(in);
            } else if (magic.startsWith("fLaC")) {
                in.seek(18);
                long info = in.readLong();
                long rate = info >>> 44;
                headers.duration = rate > 0 ? (info & 0xFFFFFFFFFL) * 1000 / rate : 0;
            } else if (magic.startsWith("OggS")) {
                headers.readOgg(in);
            } else if (magic.startsWith("ftyp", 4)) {
                headers.readBoxes(in, 0, in.length());
            } else if (magic.startsWith("\u001A\u0045\u00DF\u00A3")) {
                headers.readMatroska(in, 0, in.length(), new double[]{1000000, -1});
            } else {
                headers.readMp3(in, magic);
            }
        } catch (IOException | RuntimeException e) {
            // Too short or not a media file: nothing is known about it.
        }
        return headers;
    }

    /**
     * Lets Robolectric's MediaMetadataRetriever answer for these data sources (a file's path, its
     * content URI) what the headers say, as Android's reads it from the file.
     */
    void publish(String... sources) {
        for (String source : sources) {
            DataSource dataSource = DataSource.toDataSource(source);
            ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(duration));
            if (width > 0) {
                ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        String.valueOf(width));
                ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        String.valueOf(height));
            }
        }
    }

    private void readWav(RandomAccessFile in) throws IOException {
        long byteRate = 0;
        long position = 12;
        while (position + 8 <= in.length()) {
            in.seek(position);
            String id = fourCC(in);
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            if (id.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            } else if (id.equals("data") && byteRate > 0) {
                duration = Math.min(size, in.length() - position - 8) * 1000 / byteRate;
                return;
            }
            position += 8 + size + (size & 1);
        }
    }

    private void readOgg(RandomAccessFile in) throws IOException {
        in.seek(26);
        in.seek(27 + in.readUnsignedByte());
        byte[] packet = new byte[16];
        in.readFully(packet);
        String codec = new String(packet, StandardCharsets.ISO_8859_1);
        long rate;
        if (codec.startsWith("\u0001vorbis")) {
            rate = (packet[12] & 0xFF) | (packet[13] & 0xFF) << 8 | (packet[14] & 0xFF) << 16 | (long) (packet[15] & 0xFF) << 24;
        } else if (codec.startsWith("OpusHead")) {
            rate = 48000;
        } else {
            return;
        }
        // The last page's granule position is the number of samples in the stream.
        int tail = (int) Math.min(in.length(), 65536);
        byte[] end = new byte[tail];
        in.seek(in.length() - tail);
        in.readFully(end);
        for (int i = tail - 14; i >= 0; i--) {
            if (end[i] == 'O' && end[i + 1] == 'g' && end[i + 2] == 'g' && end[i + 3] == 'S') {
                long granule = 0;
                for (int b = 13; b >= 6; b--) {
                    granule = granule << 8 | (end[i + b] & 0xFF);
                }
                duration = rate > 0 ? granule * 1000 / rate : 0;
                return;
            }
        }
    }

    /**
     * MP4 boxes: mvhd gives the duration, the first track header with a size gives width and height.
     */
    private void readBoxes(RandomAccessFile in, long start, long end) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            in.seek(position);
            long size = in.readInt() & 0xFFFFFFFFL;
            String type = fourCC(in);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header) {
                return;
            }
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, position + header, position + size);
            } else if (type.equals("mvhd")) {
                boolean longTimes = in.readUnsignedByte() == 1;
                in.skipBytes(longTimes ? 19 : 11);
                long timescale = in.readInt() & 0xFFFFFFFFL;
                long units = longTimes ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                duration = timescale > 0 ? units * 1000 / timescale : 0;
            } else if (type.equals("tkhd") && width == 0) {
                in.seek(position + size - 8);
                width = in.readInt() >>> 16;
                height = in.readInt() >>> 16;
            }
            position += size;
        }
    }

    /**
     * EBML elements: Segment, Info, Tracks, TrackEntry and Video are entered; timing holds
     * TimecodeScale (ns) and the raw Duration.
     */
    private void readMatroska(RandomAccessFile in, long start, long end, double[] timing) throws IOException {
        long position = start;
        while (position < end) {
            in.seek(position);
            long id = readVarInt(in, true);
            long size = readVarInt(in, false);
            long data = in.getFilePointer();
            if (id < 0) {
                return;
            }
            if (size < 0) {
                size = end - data;
            }
            if (id == 0x18538067 || id == 0x1549A966 || id == 0x1654AE6B || id == 0xAE || id == 0xE0) {
                readMatroska(in, data, Math.min(end, data + size), timing);
            } else if (id == 0x2AD7B1) {
                timing[0] = readUnsigned(in, size);
            } else if (id == 0x4489) {
                timing[1] = size == 4 ? in.readFloat() : in.readDouble();
            } else if (id == 0xB0 && width == 0) {
                width = (int) readUnsigned(in, size);
            } else if (id == 0xBA && height == 0) {
                height = (int) readUnsigned(in, size);
            }
            if (timing[1] >= 0) {
                duration = Math.round(timing[1] * timing[0] / 1000000);
            }
            position = data + size;
        }
    }

    /**
     * An EBML variable-length number; an id keeps its length marker. -1 for an invalid first byte or
     * a size of "unknown" (all value bits set).
     */
    private static long readVarInt(RandomAccessFile in, boolean id) throws IOException {
        int first = in.readUnsignedByte();
        if (first == 0) {
            return -1;
        }
        int length = Integer.numberOfLeadingZeros(first) - 23;
        long value = id ? first : first & (0xFF >> length);
        for (int i = 1; i < length; i++) {
            value = value << 8 | in.readUnsignedByte();
        }
        return !id && value == (1L << (7 * length)) - 1 ? -1 : value;
    }

    private static long readUnsigned(RandomAccessFile in, long size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | in.readUnsignedByte();
        }
        return value;
    }

    private void readMp3(RandomAccessFile in, String magic) throws IOException {
        long position = 0;
        if (magic.startsWith("ID3")) {
            in.seek(6);
            int size = 0;
            for (int i = 0; i < 4; i++) {
                size = size << 7 | (in.readUnsignedByte() & 0x7F);
            }
            position = 10 + size + ((magic.charAt(5) & 0x10) != 0 ? 10 : 0);
        }
        in.seek(position);
        int header = in.readInt();
        if ((header >>> 21) != 0x7FF) {
            return;
        }
        int version = (header >>> 19) & 3;     // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        int layer = 4 - ((header >>> 17) & 3); // 1, 2 or 3
        int bitrateIndex = (header >>> 12) & 15;
        int rateIndex = (header >>> 10) & 3;
        if (version == 1 || layer == 4 || bitrateIndex == 15 || rateIndex == 3) {
            return;
        }
        int sampleRate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int samplesPerFrame = layer == 1 ? 384 : layer == 3 && version != 3 ? 576 : 1152;
        // A Xing or Info frame after the side information counts the frames of a variable bit rate file.
        boolean mono = ((header >>> 6) & 3) == 3;
        in.seek(position + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17)));
        String tag = fourCC(in);
        if ((tag.equals("Xing") || tag.equals("Info")) && (in.readInt() & 1) != 0) {
            long frames = in.readInt() & 0xFFFFFFFFL;
            duration = frames * samplesPerFrame * 1000 / sampleRate;
            return;
        }
        int kbps = MP3_KBPS[version == 3 ? layer - 1 : Math.min(layer, 2) + 2][bitrateIndex];
        if (kbps > 0) {
            duration = (in.length() - position) * 8 / kbps;
        }
    }

    private static String fourCC(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.ISO_8859_1);
    }
}
