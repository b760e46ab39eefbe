// Robolectric shadow standing in for the device's media encoders and microphone (see README),
// built on Robolectric's ShadowMediaCodec and ShadowAudioRecord. A device's encoders take a whole
// camera frame (video) or one microphone read (audio) per input buffer; Robolectric's default
// codec has 512-byte buffers. Each encoder made by type gets buffers that hold a Full HD frame
// (video) or 16 KiB (audio) and hands its input on unchanged as its output: there is no
// compression, and the muxer (ShadowMediaWriter) writes the samples to the file as they come. The
// microphone picks up silence at the pace of the recording's sample rate.
package shadows.camera;

import android.media.AudioRecord;
import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowMediaEncoder extends ShadowMediaCodec {
    private static final int VIDEO_BUFFER_SIZE = 1920 * 1080 * 3 / 2;
    private static final int AUDIO_BUFFER_SIZE = 16 * 1024;

    private static final CodecConfig.Codec PASS_ON = new CodecConfig.Codec() {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }
    };

    private static final ShadowAudioRecord.AudioRecordSourceProvider MICROPHONE =
            new ShadowAudioRecord.AudioRecordSourceProvider() {
                @Override
                public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                    return new ShadowAudioRecord.AudioRecordSource() {
                        @Override
                        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                            int count = Math.min(buffer.remaining(), size);
                            int bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
                            try {
                                Thread.sleep(count * 1000L / bytesPerSecond);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            for (int i = 0; i < count; i++) {
                                buffer.put((byte) 0);
                            }
                            return count;
                        }
                    };
                }
            };

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && nameIsType) {
            if (name.startsWith("video/")) {
                addEncoder(name, new CodecConfig(VIDEO_BUFFER_SIZE, VIDEO_BUFFER_SIZE, PASS_ON));
            } else if (name.startsWith("audio/")) {
                addEncoder(name, new CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE, PASS_ON));
                ShadowAudioRecord.setSourceProvider(MICROPHONE);
            }
        }
        super.__constructor__(name, nameIsType, encoder);
    }
}
