/*
 * Part of the stand-in for the app's servers (see StandInServer): makes the files it serves from
 * plain data: sample pictures (PNG/JPEG), a filter's 512x512 8x8 Hald lookup image encrypted the
 * way com.garnobex.FileDecryptor reads .flt files, zip archives with fixed entry times (so that
 * the same data gives the same bytes and md5), and md5 sums in 32 hex digits, as FileUtils.getFileMd5 writes them.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Pictures {

	/** The key com.alletro.filter.HaldLookupFilter decrypts downloaded .flt files with. */
	private static final byte[] LUT_KEY = { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0' };
	private static final long ENTRY_TIME = 1420070400000L;

	private Pictures() {
	}

	/**
	 * A filter's colour transform: saturation around the luma, then per-channel gain and lift.
	 */
	static int transform(JSONObject filter, int rgb) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		double sat = filter.optDouble("sat", 1.0);
		JSONArray gain = filter.optJSONArray("gain");
		JSONArray lift = filter.optJSONArray("lift");
		double luma = 0.299 * r + 0.587 * g + 0.114 * b;
		int[] in = { r, g, b };
		int out = 0;
		for (int c = 0; c < 3; c++) {
			double v = luma + (in[c] - luma) * sat;
			v = v * (gain == null ? 1.0 : gain.optDouble(c, 1.0)) + (lift == null ? 0 : lift.optDouble(c, 0));
			out = (out << 8) | (int) Math.max(0, Math.min(255, Math.round(v)));
		}
		return out;
	}

	/**
	 * A colourful sample picture (hue across, brightness down), passed through the filter when one
	 * is given.
	 */
	static BufferedImage sample(int width, int height, JSONObject filter) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = Color.HSBtoRGB((float) x / width, 0.65f, 1.0f - 0.7f * y / height) & 0xffffff;
				image.setRGB(x, y, filter == null ? rgb : transform(filter, rgb));
			}
		}
		return image;
	}

	/**
	 * The filter as a 512x512 lookup image of 8x8 tiles: blue picks the tile, red the column and
	 * green the row inside it (the layout HaldLookupFilter samples).
	 */
	static BufferedImage lut(JSONObject filter) {
		BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
		for (int b = 0; b < 64; b++) {
			int tileX = (b % 8) * 64;
			int tileY = (b / 8) * 64;
			for (int g = 0; g < 64; g++) {
				for (int r = 0; r < 64; r++) {
					int rgb = (r * 255 / 63) << 16 | (g * 255 / 63) << 8 | (b * 255 / 63);
					image.setRGB(tileX + r, tileY + g, transform(filter, rgb));
				}
			}
		}
		return image;
	}

	/**
	 * The .flt file of a filter: its lookup image as PNG, AES-encrypted as FileDecryptor reads it.
	 */
	static byte[] flt(JSONObject filter) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LUT_KEY, "AES"));
			return cipher.doFinal(encode(lut(filter), "png"));
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			ZipEntry zipEntry = new ZipEntry(entry.getKey());
			zipEntry.setTime(ENTRY_TIME);
			zip.putNextEntry(zipEntry);
			zip.write(entry.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Hex md5, 32 digits, as com.camera.anim.FileUtils.getFileMd5 writes it.
	 */
	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
