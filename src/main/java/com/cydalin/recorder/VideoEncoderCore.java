package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.camera.anim.PrefsUtil;

/**
 * H.264 encoder of the video track. Without a hardware encoder it keeps no BufferInfo, and the
 * frames go to the muxer unencoded (the software path of VideoEncoderInput).
 */
public class VideoEncoderCore extends BaseEncoder {
	private static final String TAG = VideoEncoderCore.class.getName();
	/** Seconds between key frames. */
	private static final int KEY_FRAME_INTERVAL = 1;

	private final int colorFormat;

	public VideoEncoderCore(int width, int height, int bitrate, int frameRate, Muxer muxer) {
		this.muxer = muxer;
		this.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
		this.colorFormat = findCachedColorFormat();

		MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL);
		try {
			codec = MediaCodec.createEncoderByType(mimeType);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			bufferInfo = new MediaCodec.BufferInfo();
		} catch (Exception e) {
			Log.e(TAG, "no video encoder, frames go to the muxer unencoded: " + e);
			if (codec != null) {
				codec.release();
			}
			codec = null;
			bufferInfo = null;
		}
	}

	/** The YUV layout the encoder takes as input. */
	public int getColorFormat() {
		return colorFormat;
	}

	/**
	 * The input layout of the device's H.264 encoder: semi-planar (NV12) or planar (I420), the
	 * first of the two that an encoder lists; 0 when none does.
	 */
	private static int probeColorFormat() {
		try {
			MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
			for (MediaCodecInfo info : infos) {
				if (!info.isEncoder()) {
					continue;
				}
				for (String type : info.getSupportedTypes()) {
					if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
						continue;
					}
					for (int format : info.getCapabilitiesForType(type).colorFormats) {
						if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
								|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
							return format;
						}
					}
				}
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "probing the encoders failed: " + e);
		}
		return 0;
	}

	/** The probed layout stored under preference color_format, probed once. */
	private static int findCachedColorFormat() {
		int format = PrefsUtil.getInt("color_format", 0);
		if (format == 0) {
			format = cacheColorFormat();
		}
		return format != 0 ? format : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}

	/** Probes the encoder's input layout and stores it under preference color_format. */
	public static int cacheColorFormat() {
		int format = probeColorFormat();
		if (format != 0) {
			PrefsUtil.putInt("color_format", format);
		}
		return format;
	}
}
