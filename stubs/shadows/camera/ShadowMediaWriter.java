// Robolectric shadow standing in for the device's media muxer, MediaMuxer (see README).
// Robolectric's own muxer writes the samples back to back and drops the track formats, which
// leaves nothing a media reader could find its way in. This one writes a plain container that
// ShadowMediaReader reads: a header (MAGIC, the orientation hint, the number of tracks, and for
// each track its MIME type, width, height and colour format, 0 where the format has none), then
// each sample as it comes (track, flags, presentation time in µs, size, bytes).
package shadows.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMuxer.class)
public class ShadowMediaWriter {
    static final int MAGIC = 0x4d555831;

    private DataOutputStream out;
    private final List<MediaFormat> tracks = new ArrayList<MediaFormat>();
    private int rotation;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        rotation = degrees;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        try {
            out.writeInt(MAGIC);
            out.writeInt(rotation);
            out.writeInt(tracks.size());
            for (MediaFormat format : tracks) {
                out.writeUTF(format.getString(MediaFormat.KEY_MIME));
                out.writeInt(format.getInteger(MediaFormat.KEY_WIDTH, 0));
                out.writeInt(format.getInteger(MediaFormat.KEY_HEIGHT, 0));
                out.writeInt(format.getInteger(MediaFormat.KEY_COLOR_FORMAT, 0));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        byte[] bytes = new byte[info.size];
        ByteBuffer view = data.duplicate();
        view.limit(info.offset + info.size).position(info.offset);
        view.get(bytes);
        try {
            out.writeInt(track);
            out.writeInt(info.flags);
            out.writeLong(info.presentationTimeUs);
            out.writeInt(info.size);
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        release();
    }

    @Implementation
    protected void release() {
        try {
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
