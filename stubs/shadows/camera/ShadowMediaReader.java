// Robolectric shadow standing in for the device's media reader, MediaMetadataRetriever (see README),
// in place of Robolectric's, which knows only what a test hands it. It reads a recording as
// ShadowMediaWriter wrote it from the encoders' output: the duration (the last sample's time), the
// video track's width, height and rotation, and its frames, which ShadowMediaEncoder left
// unencoded in the YUV layout the app's converter gives the encoder (4114 for a planar encoder,
// 4115 otherwise). A decoder can start at the track's first frame and at any frame flagged as a
// key frame: the sync frames that the frame options choose from. A file it can't read fails
// setDataSource, as on a device.
package shadows.camera;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;

import com.rensabex.CSConvEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaReader {
    private final Map<Integer, String> metadata = new HashMap<Integer, String>();
    /** Each video frame as {presentation time in µs, offset in the file, 1 if a sync frame}. */
    private final List<long[]> frames = new ArrayList<long[]>();
    private String path;
    private int width;
    private int height;
    private int colorFormat;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        metadata.clear();
        frames.clear();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.readInt() != ShadowMediaWriter.MAGIC) {
                throw new IOException("not a recording");
            }
            int rotation = file.readInt();
            int video = -1;
            int tracks = file.readInt();
            for (int i = 0; i < tracks; i++) {
                String mime = file.readUTF();
                int w = file.readInt(), h = file.readInt(), color = file.readInt();
                if (video < 0 && mime.startsWith("video/")) {
                    video = i;
                    width = w;
                    height = h;
                    colorFormat = color;
                }
            }
            long duration = 0;
            while (file.getFilePointer() < file.length()) {
                int track = file.readInt();
                int flags = file.readInt();
                long pts = file.readLong();
                int size = file.readInt();
                if (track == video) {
                    boolean sync = frames.isEmpty() || (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    frames.add(new long[] { pts, file.getFilePointer(), sync ? 1 : 0 });
                }
                duration = Math.max(duration, pts);
                file.seek(file.getFilePointer() + size);
            }
            metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration / 1000));
            if (video >= 0) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed: " + path, e);
        }
    }

    @Implementation
    protected String nativeExtractMetadata(int key) {
        return metadata.get(key);
    }

    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        long[] frame = frameAt(timeUs, option);
        if (frame == null) {
            return null;
        }
        byte[] yuv = new byte[width * height * 3 / 2];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(frame[1]);
            file.readFully(yuv);
        } catch (IOException e) {
            return null;
        }
        int[] argb = new int[width * height];
        CSConvEngine.convertBI(yuv, argb,
                colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ? 4114 : 4115, 8193,
                width, height);
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (dstWidth > 0 && dstHeight > 0) {
            // Scaled to fit within the asked size, keeping the frame's shape.
            float scale = Math.min((float) dstWidth / width, (float) dstHeight / height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return bitmap;
    }

    /** The frame that the option picks for the time: the sync frame before, after or nearest, or the nearest frame. */
    private long[] frameAt(long timeUs, int option) {
        long[] best = null;
        for (long[] frame : frames) {
            if (frame[2] == 0 && option != MediaMetadataRetriever.OPTION_CLOSEST) {
                continue;
            }
            if (best == null) {
                best = frame;
            } else if (option == MediaMetadataRetriever.OPTION_PREVIOUS_SYNC ? frame[0] <= timeUs
                    : option == MediaMetadataRetriever.OPTION_NEXT_SYNC ? best[0] < timeUs
                    : Math.abs(frame[0] - timeUs) < Math.abs(best[0] - timeUs)) {
                best = frame;
            }
        }
        return best;
    }
}
