/*
 * Stand-in for the FFmpeg JNI wrapper (native libFFmpegWrapper, not in the project and not served;
 * see README). FFmpegMuxer uses it only below API 18, where MediaMuxer is missing. This stand-in
 * does not build an MP4: it writes each packet to the output file in arrival order, as a plain
 * record (stream, flags, pts, size, bytes), so a recording leaves its data on disk.
 */
package com.cydalin.recorder.ffmpegwrapper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FFmpegWrapper {

    public static class AVOptions {
        public String outputFormatName = "mp4";
        public String outputPath;
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;
        public int videoFrameRate;
        public int videoOrientation;
        public int audioBitrate;
        public int audioSampleRate;
        public int numAudioChannels;
    }

    private DataOutputStream out;

    public void prepareAVFormatContext(AVOptions options) {
        try {
            out = new DataOutputStream(new FileOutputStream(options.outputPath));
        } catch (IOException e) {
            e.printStackTrace();
            out = null;
        }
    }

    private void writePacket(ByteBuffer data, int stream, int offset, int size, int flags, long pts) {
        if (out == null || data == null) {
            return;
        }
        try {
            byte[] bytes = new byte[size];
            ByteBuffer view = data.duplicate();
            view.position(offset);
            view.get(bytes, 0, size);
            out.writeInt(stream);
            out.writeInt(flags);
            out.writeLong(pts);
            out.writeInt(size);
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void writeAVPacketFromEncodedData(ByteBuffer data, int stream, int offset, int size, int flags, long pts) {
        writePacket(data, stream, offset, size, flags, pts);
    }

    /** A raw (not encoded) video frame of width x height. */
    public void writeAVPacketFromNonEncodedData(ByteBuffer data, int size, int flags, long pts, int width, int height) {
        writePacket(data, 0, 0, size, flags, pts);
    }

    public void finalizeAVFormatContext() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
    }
}
