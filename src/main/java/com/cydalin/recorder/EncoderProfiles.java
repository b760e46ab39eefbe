/*
 * Static presets that build RecorderConfig objects with fixed frame sizes and matching video
 * bitrates, all with 192000 bps audio plus the caller's path and orientation. createByProfile maps
 * a numeric size code to three of these presets and returns null for any other code.
 */
package com.cydalin.recorder;

public class EncoderProfiles {
    /**
     * 640x480 at 3 Mbps video.
     */
    public static RecorderConfig createVga(final String outputPath, int orientation) {
        final RecorderConfig config = new RecorderConfig.Builder(outputPath)
                .setSize(640, 480)
                .setBitrate(3000000)
                .setAudioBitrate(192000)
                .setOrientation(orientation)
                .build();
        return config;
    }

    /**
     * 1280x720 at 6 Mbps video.
     */
    public static RecorderConfig createHd(final String outputPath, int orientation) {
        final RecorderConfig config = new RecorderConfig.Builder(outputPath)
                .setSize(1280, 720)
                .setBitrate(6000000)
                .setAudioBitrate(192000)
                .setOrientation(orientation)
                .build();
        return config;
    }

    /**
     * 960x720 at 6 Mbps, the same bitrate as 1280x720 even though the frame has fewer pixels.
     */
    public static RecorderConfig createStandard(final String outputPath, int orientation) {
        final RecorderConfig config = new RecorderConfig.Builder(outputPath)
                .setSize(960, 720)
                .setBitrate(6000000)
                .setAudioBitrate(192000)
                .setOrientation(orientation)
                .build();
        return config;
    }

    /**
     * 1920x1080 at 12 Mbps video.
     */
    public static RecorderConfig createFullHd(final String outputPath, int orientation) {
        final RecorderConfig config = new RecorderConfig.Builder(outputPath)
                .setSize(1920, 1080)
                .setBitrate(12000000)
                .setAudioBitrate(192000)
                .setOrientation(orientation)
                .build();
        return config;
    }

    /**
     * 1440x1080 at 12 Mbps; only size, bitrates and orientation are set, with no pixel aspect
     * ratio.
     */
    public static RecorderConfig createHdAnamorphic(final String outputPath, int orientation) {
        RecorderConfig config = new RecorderConfig.Builder(outputPath)
                .setSize(1440, 1080)
                .setBitrate(12000000)
                .setAudioBitrate(192000)
                .setOrientation(orientation)
                .build();
        return config;
    }

    /**
     * Codes 4, 5 and 6 select VGA, HD and Full HD; the standard and anamorphic presets are not
     * reachable here. Any other code yields null, so callers have to check the result.
     */
    public static RecorderConfig createByProfile(String outputPath, int orientation, int outputSize) {
        RecorderConfig config = null;
        switch (outputSize) {
            case 4:
                config = createVga(outputPath, orientation);
                break;
            case 5:
                config = createHd(outputPath, orientation);
                break;
            case 6:
                config = createFullHd(outputPath, orientation);
                break;
            default:
                break;
        }

        return config;
    }
}
