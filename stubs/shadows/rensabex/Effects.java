// Stand-in for the effect library of the missing native engines (libEffectEngine and the GL
// filters' effects): each effect id's pixel transform, done in Java on ARGB ints. Used by the
// engine shadows of this package.
package shadows.rensabex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garnobex.EffectManager;
import com.garnobex.FileDecryptor;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

final class Effects {

	/** The state of one effect handle: its id and the parameters set by selector. */
	static final class Fx {
		final int id;
		int level = 50;            // selector 1
		boolean hasLevel;
		float pointX = 50;         // selector 64, percent
		float pointY = 50;
		boolean hasPoint;
		int[] range;               // selector 128
		int centerX = 50;          // selector 256, percent
		int centerY = 50;
		int width = 30;            // selector 512, percent of the long side
		int angle;                 // selector 1024, degrees
		int mode;                  // selector 2048: the shape (see tiltShift)
		float scalar = Float.NaN;  // selector 32768
		int[] picked;              // colour range found by the last run of 63/75/3

		Fx(int id) {
			this.id = id;
		}
	}

	private static final int[] KNOWN = { 3, 5, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 30, 31, 32, 44,
			45, 47, 48, 49, 50, 51, 52, 55, 56, 57, 58, 59, 63, 65, 67, 68, 69, 70, 71, 72, 73, 74, 75, 78, 79, 94, 95,
			97, 98, 99, 100, 101, 103, 104, 105, 106, 107, 108, 109, 123, 126, 127, 128, 129, 130, 131, 134, 135, 142,
			143, 144, 145, 146, 147, 148, 153, 154, 155, 156, 157, 1028, 1029, 1032, 1033, 1034, 1035, 1038, 1039,
			1040, 1041, 1046, 1054, 2072, 2074, 2097, 2100, 2197, 2198, 2207, 2208, 2209, 2211, 2212, 2214, 2216,
			2222 };

	// Same placeholder key as com.alletro.filter.HaldLookupFilter uses for the .flt files.
	private static final byte[] LUT_KEY = { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E',
			'R', '0' };
	private static final Map<Integer, int[]> luts = new HashMap<Integer, int[]>();

	private Effects() {
	}

	static boolean isKnown(int id) {
		if (id >= 4096) {
			return true;
		}
		for (int k : KNOWN) {
			if (k == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs effect fx on the w x h pixels p in place. tex (tw x th ARGB) is the optional texture of
	 * the blend effects. Returns 0, or -1 when the effect can't run (a LUT that can't be loaded).
	 */
	static int apply(Fx fx, int[] p, int w, int h, int[] tex, int tw, int th) {
		if (w <= 0 || h <= 0) {
			return -1;
		}
		// A level on an effect other than the adjustments 126..129 sets its strength in percent.
		int[] orig = (fx.hasLevel && (fx.id < 126 || fx.id > 129)) ? p.clone() : null;
		int id = fx.id;
		switch (id) {
		// geometry
		case 19: flip(p, w, h, 1); break;
		case 20: flip(p, w, h, 2); break;
		case 21: flip(p, w, h, 3); break;
		case 22: mirrorHalf(p, w, h, true); break;
		case 23: mirrorHalf(p, w, h, false); break;
		case 1054: warp(p, w, h, 1.0f, 0); break;   // fish-eye over the inscribed circle
		case 1033: warp(p, w, h, 0.45f, 1); break;  // bulge in the centre
		case 1034: warp(p, w, h, 0.45f, 2); break;  // pinch in the centre
		case 1032: warp(p, w, h, 0.35f, 3); break;  // tunnel: the centre circle stretched outwards
		case 1035: warp(p, w, h, 0.6f, 4); break;   // whirl
		// plain colour and tone
		case 11: gray(p); break;
		case 95: gray(p); contrast(p, 1.1f); break;
		case 99: gray(p); contrast(p, 1.6f); break;
		case 98: gray(p); contrast(p, 1.3f); vignette(p, w, h, 0.7f); break;
		case 97: gray(p); tone(p, 0.85f, 1f, 1.08f, 0, 5, 10); break;
		case 100: gray(p); tone(p, 1.05f, 1f, 0.75f, 10, 5, 0); break;
		case 101: gray(p); noise(p, 40, id); scanlines(p, w, h); break;
		case 156: gray(p); contrast(p, 1.4f); noise(p, 18, id); break;
		case 12: binary(p); break;
		case 13: gray(p); invert(p); tone(p, 0.75f, 0.9f, 1f, 0, 10, 30); break;
		case 14: invert(p); break;
		case 15: gradient(p, new int[] { 0x000080, 0x00A0FF, 0x00FF40, 0xFFFF00, 0xFF0000 }); break;
		case 16: gradient(p, new int[] { 0x1E1EA0, 0xC82828, 0xFAF0C8 }); break;
		case 17: gradient(p, new int[] { 0x5A1E78, 0x28B4BE, 0xFAE63C }); break;
		case 142: gradient(p, new int[] { 0x3C2800, 0x3C2800, 0xFFDC00, 0xFFDC00 }); break;
		case 143: gradient(p, new int[] { 0x50003C, 0x50003C, 0xFFAAC8, 0xFFAAC8 }); break;
		case 144: gradient(p, new int[] { 0x001E50, 0x001E50, 0x96DCFF, 0x96DCFF }); break;
		case 18: solarize(p); break;
		case 30: gray(p); tone(p, 1.1f, 0.85f, 0.6f, 10, 0, 0); break;
		case 31: tone(p, 1.05f, 0.85f, 0.7f, 0, 0, 0); contrast(p, 1.1f); saturate(p, 0.8f); break;
		case 32: saturate(p, 0.6f); tone(p, 1.05f, 1f, 0.75f, 10, 8, 0); contrast(p, 0.9f); break;
		case 44: sepia(p); noise(p, 25, id); scratches(p, w, h, id); vignette(p, w, h, 0.5f); break;
		case 45: sepia(p); contrast(p, 1.2f); noise(p, 15, id); vignette(p, w, h, 0.6f); break;
		case 157: sepia(p); tone(p, 1.1f, 0.95f, 0.8f, 0, 0, 0); contrast(p, 1.2f); break;
		case 47: tone(p, 1.1f, 1f, 0.8f, 0, 0, 0); lift(p, 25); saturate(p, 0.8f); break;
		case 48: saturate(p, 0.7f); tone(p, 1.1f, 0.95f, 0.8f, 0, 0, 0); contrast(p, 1.05f); break;
		case 49: bright(p, 15); contrast(p, 0.85f); tone(p, 0.95f, 1f, 1.05f, 0, 5, 10); saturate(p, 0.85f); break;
		case 50: tone(p, 0.85f, 1.05f, 1.1f, 0, 0, 0); contrast(p, 1.2f); vignette(p, w, h, 0.5f); break;
		case 68: tone(p, 1.05f, 0.85f, 1.1f, 0, 0, 0); contrast(p, 1.2f); vignette(p, w, h, 0.5f); break;
		case 51: split(p, 0x00A0A0, 0xFF9030, 0.35f); break;
		case 52: crossProcess(p); break;
		case 55: bright(p, -15); tone(p, 1f, 0.9f, 0.85f, 0, 0, 0); break;
		case 56: contrast(p, 1.3f); tone(p, 1.05f, 1f, 0.85f, 0, 0, 0); saturate(p, 1.2f); vignette(p, w, h, 0.4f); break;
		case 59: gray(p); blur(p, w, h, 1); posterize(p, 4); contrast(p, 1.2f); break;
		case 65: seasons(p, w, h); break;
		case 67: posterize(p, 3); break;
		case 57: vga(p); break;
		case 58: cartoon(p, w, h); break;
		case 71: lift(p, 20); contrast(p, 0.9f); tone(p, 1f, 1.02f, 0.95f, 0, 0, 0); noise(p, 12, id); break;
		case 72: tone(p, 0.8f, 0.9f, 1.2f, 0, 0, 0); saturate(p, 0.8f); break;
		case 73: tone(p, 1.1f, 0.85f, 1.15f, 0, 0, 0); break;
		case 74: saturate(p, 0.5f); tone(p, 1.05f, 1f, 0.85f, 0, 0, 0); vignette(p, w, h, 0.3f); break;
		case 78: tone(p, 0.9f, 1f, 1.1f, 0, 0, 0); contrast(p, 1.15f); saturate(p, 0.9f); break;
		case 79: tone(p, 1.1f, 1.05f, 0.8f, 0, 0, 0); saturate(p, 1.2f); break;
		case 123: rainbow(p, w, h); break;
		case 134: bright(p, 10); saturate(p, 1.3f); tone(p, 1.05f, 1f, 0.95f, 0, 0, 0); break;
		case 135: bright(p, -20); tone(p, 1.1f, 0.9f, 1f, 0, 0, 0); break;
		case 145: split(p, 0x7030A0, 0x60C060, 0.3f); break;
		case 146: split(p, 0x805030, 0x70B050, 0.3f); break;
		case 147: saturate(p, 0.3f); split(p, 0x705040, 0xA0A0A0, 0.25f); break;
		case 148: split(p, 0x2040B0, 0x50C080, 0.3f); break;
		case 154: bright(p, 15); tone(p, 0.95f, 1.05f, 1f, 0, 0, 0); saturate(p, 0.9f); break;
		case 155: tone(p, 0.85f, 1f, 1.2f, 0, 0, 0); contrast(p, 1.1f); break;
		// skin and light
		case 5: bright(p, 25); contrast(p, 0.9f); saturate(p, 0.9f); tone(p, 1.02f, 1f, 0.98f, 0, 0, 0); break;
		case 69: bright(p, 20); saturate(p, 0.85f); tone(p, 0.95f, 1.02f, 1.05f, 0, 0, 0); smooth(p, w, h, 0.4f); break;
		case 70: gammaCurve(p, 0.8f); break;
		case 103: smooth(p, w, h, 0.6f); bright(p, 8); break;
		case 104: glow(p, w, h); break;
		case 105: smooth(p, w, h, 0.9f); bright(p, 20); break;
		case 106: smooth(p, w, h, 0.7f); bright(p, 10); tone(p, 1.03f, 1f, 0.97f, 0, 0, 0); break;
		case 107: soften(p, w, h); bright(p, 10); break;
		case 108: smooth(p, w, h, 1f); break;
		case 153: smooth(p, w, h, 0.5f); tone(p, 1.06f, 1f, 0.92f, 0, 0, 0); saturate(p, 1.1f); break;
		case 109: whiteBalance(p); break;
		case 130: autoLevels(p); break;
		case 131: contrast(p, 1.15f); saturate(p, 1.25f); break;
		case 94: hdr(p, w, h); break;
		// adjustments, level 0..100 with 50 neutral
		case 126: bright(p, (fx.level - 50) * 2); break;
		case 127: sharpen(p, w, h, (fx.level - 50) / 25f); break;
		case 128: saturate(p, fx.level / 50f); break;
		case 129: contrast(p, 1 + (fx.level - 50) / 50f); break;
		// drawing styles
		case 1028: sketch(p, w, h); break;
		case 1038: gray(p); edgeLines(p, w, h); break;
		case 1029: neon(p, w, h); break;
		case 1039: colourPencil(p, w, h, 1f); break;
		case 1040: colourPencil(p, w, h, 0.5f); break;
		case 1046: blur(p, w, h, 2); saturate(p, 0.6f); tone(p, 1.03f, 1f, 0.9f, 10, 8, 0); noise(p, 10, id); break;
		// selections
		case 3: case 63: case 75: colourSelect(fx, p, w, h); break;
		case 1041: tiltShift(fx, p, w, h); break;
		default:
			if (id >= 2049 && id <= 4095) {
				textureBlend(id, p, w, h, tex, tw, th);
			} else if (id >= 4096) {
				int[] lut = loadLut(id);
				if (lut == null) {
					return -1;
				}
				lookup(p, lut);
			} else {
				return -1;
			}
		}
		if (orig != null) {
			mix(p, orig, 1f - fx.level / 100f);
		}
		return 0;
	}

	/** Runs effect fx on the whole of bmp, as apply above does on its pixels. */
	static int apply(Fx fx, Bitmap bmp, int[] tex, int tw, int th) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = Pixels.read(bmp);
		int result = apply(fx, pixels, w, h, tex, tw, th);
		Pixels.write(bmp, pixels, 0, 0, w, h);
		return result;
	}

	// --- pixel helpers ---

	static int r(int c) { return (c >> 16) & 255; }
	static int g(int c) { return (c >> 8) & 255; }
	static int b(int c) { return c & 255; }
	static int c8(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
	static int rgb(int c, int r, int g, int b) { return (c & 0xFF000000) | (c8(r) << 16) | (c8(g) << 8) | c8(b); }
	static int lum(int c) { return (r(c) * 299 + g(c) * 587 + b(c) * 114) / 1000; }

	/** The colour t of the way from a to z, with the alpha of c. */
	private static int lerp(int c, int a, int z, float t) {
		return rgb(c, (int) (r(a) + (r(z) - r(a)) * t), (int) (g(a) + (g(z) - g(a)) * t), (int) (b(a) + (b(z) - b(a)) * t));
	}

	/** Maps each of red, green and blue through the table of 256 values (clamped). */
	private static void curve(int[] p, int[] t) {
		for (int i = 0; i < p.length; i++) { int c = p[i]; p[i] = rgb(c, t[r(c)], t[g(c)], t[b(c)]); }
	}

	static void flip(int[] p, int w, int h, int type) {
		int[] q = p.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = (type & 1) != 0 ? w - 1 - x : x;
				int sy = (type & 2) != 0 ? h - 1 - y : y;
				p[y * w + x] = q[sy * w + sx];
			}
		}
	}

	/** Left half onto the right (leftRight), else top half onto the bottom, mirrored. */
	private static void mirrorHalf(int[] p, int w, int h, boolean leftRight) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (leftRight && x >= w / 2) {
					p[y * w + x] = p[y * w + (w - 1 - x)];
				} else if (!leftRight && y >= h / 2) {
					p[y * w + x] = p[(h - 1 - y) * w + x];
				}
			}
		}
	}

	/** Radial warps around the centre; radius is a fraction of half the short side. */
	private static void warp(int[] p, int w, int h, float radius, int kind) {
		int[] q = p.clone();
		float cx = w / 2f, cy = h / 2f, rr = Math.min(w, h) / 2f * radius;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - cx, dy = y - cy;
				float d = (float) Math.sqrt(dx * dx + dy * dy), t = d / rr;
				float s = 1;
				double turn = 0;
				if (kind == 0) {
					if (t > 1) { p[y * w + x] = 0xFF000000; continue; }
					s = 1 + 0.4f * t * t;
				} else if (kind == 1 && t < 1) {
					s = 0.5f + 0.5f * t;
				} else if (kind == 2 && t < 1) {
					s = t > 0 ? (float) (1 / Math.sqrt(t)) : 0;
				} else if (kind == 3) {
					s = t < 1 ? 1 : 1 / t;
				} else if (kind == 4 && t < 1) {
					turn = (1 - t) * (1 - t) * 2.5;
				}
				double ca = Math.cos(turn), sa = Math.sin(turn);
				int sx = Math.round(cx + (float) (dx * ca - dy * sa) * s);
				int sy = Math.round(cy + (float) (dx * sa + dy * ca) * s);
				p[y * w + x] = q[clamp(sy, h) * w + clamp(sx, w)];
			}
		}
	}

	private static int clamp(int v, int n) {
		return v < 0 ? 0 : (v >= n ? n - 1 : v);
	}

	private static void gray(int[] p) {
		for (int i = 0; i < p.length; i++) { int l = lum(p[i]); p[i] = rgb(p[i], l, l, l); }
	}

	private static void sepia(int[] p) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			p[i] = rgb(c, (r(c) * 393 + g(c) * 769 + b(c) * 189) / 1000, (r(c) * 349 + g(c) * 686 + b(c) * 168) / 1000,
					(r(c) * 272 + g(c) * 534 + b(c) * 131) / 1000);
		}
	}

	private static void tone(int[] p, float rm, float gm, float bm, int ra, int ga, int ba) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			p[i] = rgb(c, (int) (r(c) * rm) + ra, (int) (g(c) * gm) + ga, (int) (b(c) * bm) + ba);
		}
	}

	static void bright(int[] p, int d) {
		tone(p, 1, 1, 1, d, d, d);
	}

	static void contrast(int[] p, float k) {
		int[] t = new int[256];
		for (int v = 0; v < 256; v++) t[v] = (int) (128 + (v - 128) * k);
		curve(p, t);
	}

	static void saturate(int[] p, float s) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i], l = lum(c);
			p[i] = rgb(c, (int) (l + (r(c) - l) * s), (int) (l + (g(c) - l) * s), (int) (l + (b(c) - l) * s));
		}
	}

	private static void lift(int[] p, int d) {
		float k = (255 - d) / 255f;
		tone(p, k, k, k, d, d, d);
	}

	private static void gammaCurve(int[] p, float gamma) {
		int[] t = new int[256];
		for (int i = 0; i < 256; i++) t[i] = (int) Math.round(255 * Math.pow(i / 255.0, gamma));
		curve(p, t);
	}

	private static void invert(int[] p) {
		for (int i = 0; i < p.length; i++) p[i] = p[i] ^ 0x00FFFFFF;
	}

	private static void binary(int[] p) {
		long sum = 0;
		for (int c : p) sum += lum(c);
		int mean = (int) (sum / p.length);
		for (int i = 0; i < p.length; i++) { int v = lum(p[i]) > mean ? 255 : 0; p[i] = rgb(p[i], v, v, v); }
	}

	private static void solarize(int[] p) {
		int[] t = new int[256];
		for (int v = 0; v < 256; v++) t[v] = v > 127 ? 255 - v : v;
		curve(p, t);
	}

	private static void posterize(int[] p, int n) {
		int step = 255 / (n - 1);
		int[] t = new int[256];
		for (int v = 0; v < 256; v++) t[v] = (v * (n - 1) + 127) / 255 * step;
		curve(p, t);
	}

	/** Each pixel takes the nearest colour of the 16-colour VGA palette. */
	private static void vga(int[] p) {
		int[] pal = { 0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xAA5500, 0xAAAAAA, 0x555555,
				0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };
		for (int i = 0; i < p.length; i++) {
			int best = 0, bestD = Integer.MAX_VALUE;
			for (int q : pal) {
				int dr = r(p[i]) - r(q), dg = g(p[i]) - g(q), db = b(p[i]) - b(q), d = dr * dr + dg * dg + db * db;
				if (d < bestD) { bestD = d; best = q; }
			}
			p[i] = (p[i] & 0xFF000000) | best;
		}
	}

	/** Maps luminance onto a gradient through the given RGB colours. */
	private static void gradient(int[] p, int[] colours) {
		int n = colours.length - 1;
		for (int i = 0; i < p.length; i++) {
			float t = lum(p[i]) / 255f * n;
			int k = Math.min((int) t, n - 1);
			float f = t - k;
			p[i] = lerp(p[i], colours[k], colours[k + 1], f);
		}
	}

	/** Shadows pulled towards one colour, highlights towards another. */
	private static void split(int[] p, int shadow, int highlight, float k) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			float l = lum(c) / 255f, s = (1 - l) * k, hl = l * k;
			p[i] = rgb(c, (int) (r(c) + (r(shadow) - 128) * s + (r(highlight) - 128) * hl),
					(int) (g(c) + (g(shadow) - 128) * s + (g(highlight) - 128) * hl),
					(int) (b(c) + (b(shadow) - 128) * s + (b(highlight) - 128) * hl));
		}
	}

	private static void crossProcess(int[] p) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			p[i] = rgb(c, (int) (128 + (r(c) - 128) * 1.25f), (int) (128 + (g(c) - 128) * 1.15f), (int) (b(c) * 0.75f) + 35);
		}
		saturate(p, 1.1f);
	}

	private static void vignette(int[] p, int w, int h, float k) {
		float cx = w / 2f, cy = h / 2f, max = cx * cx + cy * cy;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float f = 1 - k * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / max;
				int c = p[y * w + x];
				p[y * w + x] = rgb(c, (int) (r(c) * f), (int) (g(c) * f), (int) (b(c) * f));
			}
		}
	}

	/** Monochrome grain; the seed is the effect id, so a run is repeatable. */
	private static void noise(int[] p, int amount, int seed) {
		Random random = new Random(seed);
		for (int i = 0; i < p.length; i++) {
			int d = random.nextInt(2 * amount + 1) - amount;
			p[i] = rgb(p[i], r(p[i]) + d, g(p[i]) + d, b(p[i]) + d);
		}
	}

	private static void scanlines(int[] p, int w, int h) {
		for (int y = 1; y < h; y += 2) {
			for (int x = 0; x < w; x++) {
				int c = p[y * w + x];
				p[y * w + x] = rgb(c, r(c) * 3 / 5, g(c) * 3 / 5, b(c) * 3 / 5);
			}
		}
	}

	private static void scratches(int[] p, int w, int h, int seed) {
		Random random = new Random(seed);
		for (int n = Math.max(1, w / 120); n > 0; n--) {
			int x = random.nextInt(w);
			for (int y = 0; y < h; y++) {
				int c = p[y * w + x];
				p[y * w + x] = rgb(c, r(c) + 60, g(c) + 60, b(c) + 60);
			}
		}
	}

	/** Colour of each pixel shifted by a hue that turns with its distance across the image. */
	private static void seasons(int[] p, int w, int h) {
		int[] tints = { 0x70C040, 0xFFD040, 0xE07020, 0x80B0FF };
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int t = tints[Math.min(3, x * 4 / w)], c = p[y * w + x];
				p[y * w + x] = rgb(c, (r(c) * 3 + r(t)) / 4, (g(c) * 3 + g(t)) / 4, (b(c) * 3 + b(t)) / 4);
			}
		}
	}

	private static void rainbow(int[] p, int w, int h) {
		for (int y = 0; y < h; y++) {
			int t = android.graphics.Color.HSVToColor(new float[] { 360f * y / h, 1f, 1f });
			for (int x = 0; x < w; x++) {
				int c = p[y * w + x];
				p[y * w + x] = rgb(c, (r(c) * 7 + r(t) * 3) / 10, (g(c) * 7 + g(t) * 3) / 10, (b(c) * 7 + b(t) * 3) / 10);
			}
		}
	}

	private static void mix(int[] p, int[] q, float t) {
		for (int i = 0; i < p.length; i++) p[i] = lerp(p[i], p[i], q[i], t);
	}

	/** Box blur of the given radius, three passes (close to a Gaussian). */
	static void blur(int[] p, int w, int h, int radius) {
		if (radius < 1) {
			return;
		}
		for (int pass = 0; pass < 3; pass++) {
			boxPass(p, w, h, radius, true);
			boxPass(p, w, h, radius, false);
		}
	}

	private static void boxPass(int[] p, int w, int h, int rad, boolean horizontal) {
		int n = horizontal ? w : h, lines = horizontal ? h : w;
		int[] line = new int[n];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < n; i++) line[i] = p[horizontal ? l * w + i : i * w + l];
			int sr = 0, sg = 0, sb = 0, cnt = 2 * rad + 1;
			for (int i = -rad; i <= rad; i++) { int c = line[clamp(i, n)]; sr += r(c); sg += g(c); sb += b(c); }
			for (int i = 0; i < n; i++) {
				int idx = horizontal ? l * w + i : i * w + l;
				p[idx] = rgb(line[i], sr / cnt, sg / cnt, sb / cnt);
				int out = line[clamp(i - rad, n)], in = line[clamp(i + rad + 1, n)];
				sr += r(in) - r(out); sg += g(in) - g(out); sb += b(in) - b(out);
			}
		}
	}

	private static int blurRadius(int w, int h) {
		return Math.max(1, Math.max(w, h) / 150);
	}

	/** Skin smoothing: blurs where neighbours are alike and keeps edges. */
	private static void smooth(int[] p, int w, int h, float k) {
		int[] q = p.clone();
		blur(q, w, h, blurRadius(w, h));
		for (int i = 0; i < p.length; i++) {
			float t = k * Math.max(0, 1 - Math.abs(lum(p[i]) - lum(q[i])) / 24f);
			p[i] = lerp(p[i], p[i], q[i], t);
		}
	}

	/** Soft glow: the image screened with a blurred copy of itself. */
	private static void glow(int[] p, int w, int h) {
		int[] q = p.clone();
		blur(q, w, h, blurRadius(w, h) * 2);
		for (int i = 0; i < p.length; i++) {
			int a = p[i], z = q[i];
			p[i] = rgb(a, (r(a) + screen(r(a), r(z))) / 2, (g(a) + screen(g(a), g(z))) / 2, (b(a) + screen(b(a), b(z))) / 2);
		}
	}

	private static void soften(int[] p, int w, int h) {
		int[] q = p.clone();
		blur(q, w, h, blurRadius(w, h) * 2);
		mix(p, q, 0.5f);
	}

	private static void sharpen(int[] p, int w, int h, float amount) {
		int[] q = p.clone();
		blur(q, w, h, 1);
		for (int i = 0; i < p.length; i++) p[i] = lerp(p[i], p[i], q[i], -amount); // away from the blur
	}

	/** Local contrast: the detail above a wide blur is boosted. */
	private static void hdr(int[] p, int w, int h) {
		int[] q = p.clone();
		blur(q, w, h, blurRadius(w, h) * 4);
		for (int i = 0; i < p.length; i++) {
			int a = p[i], z = q[i];
			p[i] = rgb(a, r(a) + (r(a) - r(z)) * 4 / 5, g(a) + (g(a) - g(z)) * 4 / 5, b(a) + (b(a) - b(z)) * 4 / 5);
		}
		saturate(p, 1.1f);
	}

	/** Gray world: each channel scaled so that the three means are equal. */
	private static void whiteBalance(int[] p) {
		long sr = 1, sg = 1, sb = 1;
		for (int c : p) { sr += r(c); sg += g(c); sb += b(c); }
		float m = (sr + sg + sb) / 3f;
		tone(p, m / sr, m / sg, m / sb, 0, 0, 0);
	}

	/** Stretches luminance so that the darkest and brightest 1% reach 0 and 255. */
	private static void autoLevels(int[] p) {
		int[] hist = new int[256];
		for (int c : p) hist[lum(c)]++;
		int lo = 0, hi = 255, acc = 0, cut = p.length / 100;
		while (lo < 255 && (acc += hist[lo]) <= cut) lo++;
		acc = 0;
		while (hi > 0 && (acc += hist[hi]) <= cut) hi--;
		if (hi <= lo) {
			return;
		}
		float k = 255f / (hi - lo);
		tone(p, k, k, k, (int) (-lo * k), (int) (-lo * k), (int) (-lo * k));
	}

	/** Sobel edge strength of the luminance, 0..255. */
	private static int[] edges(int[] p, int w, int h) {
		int[] e = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int gx = 0, gy = 0;
				for (int j = -1; j <= 1; j++) {
					for (int i = -1; i <= 1; i++) {
						int l = lum(p[clamp(y + j, h) * w + clamp(x + i, w)]);
						int kx = i * (j == 0 ? 2 : 1), ky = j * (i == 0 ? 2 : 1);
						gx += kx * l;
						gy += ky * l;
					}
				}
				e[y * w + x] = c8((int) Math.sqrt(gx * gx + gy * gy) / 2);
			}
		}
		return e;
	}

	/** Pencil sketch: gray colour-dodged with its blurred negative. */
	private static void sketch(int[] p, int w, int h) {
		gray(p);
		int[] q = p.clone();
		invert(q);
		blur(q, w, h, blurRadius(w, h) + 1);
		for (int i = 0; i < p.length; i++) {
			int a = b(p[i]), z = b(q[i]);
			int v = z >= 255 ? 255 : Math.min(255, a * 255 / (255 - z));
			p[i] = rgb(p[i], v, v, v);
		}
	}

	/** Dark lines on white where the (gray) image has edges. */
	private static void edgeLines(int[] p, int w, int h) {
		int[] e = edges(p, w, h);
		for (int i = 0; i < p.length; i++) { int v = 255 - Math.min(255, e[i] * 2); p[i] = rgb(p[i], v, v, v); }
	}

	/** Glowing coloured edges on black. */
	private static void neon(int[] p, int w, int h) {
		int[] e = edges(p, w, h);
		saturate(p, 2f);
		for (int i = 0; i < p.length; i++) {
			float t = Math.min(1f, e[i] / 96f);
			int c = p[i];
			p[i] = rgb(c, (int) (r(c) * t * 1.3f), (int) (g(c) * t * 1.3f), (int) (b(c) * t * 1.3f));
		}
	}

	private static void colourPencil(int[] p, int w, int h, float colour) {
		int[] q = p.clone();
		sketch(q, w, h);
		saturate(p, 1.3f);
		for (int i = 0; i < p.length; i++) {
			int a = p[i], s = b(q[i]);
			p[i] = rgb(a, (int) ((r(a) * colour + 255 * (1 - colour)) * s / 255),
					(int) ((g(a) * colour + 255 * (1 - colour)) * s / 255), (int) ((b(a) * colour + 255 * (1 - colour)) * s / 255));
		}
	}

	private static void cartoon(int[] p, int w, int h) {
		int[] e = edges(p, w, h);
		blur(p, w, h, 1);
		posterize(p, 5);
		for (int i = 0; i < p.length; i++) {
			if (e[i] > 60) p[i] = p[i] & 0xFF000000;
		}
	}

	private static float hue(int c) {
		float[] hsv = new float[3];
		android.graphics.Color.RGBToHSV(r(c), g(c), b(c), hsv);
		return hsv[1] < 0.15f || hsv[2] < 0.1f ? -1 : hsv[0];
	}

	/**
	 * 63 keeps the picked colour and grays the rest; 75 grays the picked colour; 3 keeps reds.
	 * The colour comes from selector 128 {blue, green, red, hue tolerance} or is picked at the
	 * point of selector 64; the range used is kept for getParam.
	 */
	private static void colourSelect(Fx fx, int[] p, int w, int h) {
		int[] range = fx.range;
		if (fx.id == 3) {
			range = new int[] { 0, 0, 255, 20 };
		} else if (range == null || fx.hasPoint) {
			int x = clamp((int) (fx.pointX * w / 100), w), y = clamp((int) (fx.pointY * h / 100), h);
			int sr = 0, sg = 0, sb = 0, n = 0;
			for (int j = -1; j <= 1; j++) {
				for (int i = -1; i <= 1; i++) {
					int c = p[clamp(y + j, h) * w + clamp(x + i, w)];
					sr += r(c); sg += g(c); sb += b(c); n++;
				}
			}
			range = new int[] { sb / n, sg / n, sr / n, 25 };
		}
		fx.picked = range.clone();
		float target = hue(0xFF000000 | (c8(range[2]) << 16) | (c8(range[1]) << 8) | c8(range[0]));
		boolean keep = fx.id != 75;
		for (int i = 0; i < p.length; i++) {
			float hv = hue(p[i]);
			float d = Math.abs(hv - target);
			boolean match = target >= 0 && hv >= 0 && Math.min(d, 360 - d) <= range[3];
			if (match != keep) {
				int l = lum(p[i]);
				p[i] = rgb(p[i], l, l, l);
			}
		}
	}

	/**
	 * Blur outside the sharp area, centred at centerX, centerY percent and width percent of the
	 * long side across: a band whose line runs angle degrees from the x axis towards y, a circle or
	 * an ellipse; the blur fades in over a margin. The editor names the shape by its crop mode (0
	 * band, 2 ellipse with its height over width as the scalar, 3 circle); capture sends 1 for a
	 * circle and an ellipse as a band with the scalar set to the width over height that the screen
	 * shows, in the camera's frame, where that width lies along y.
	 */
	private static void tiltShift(Fx fx, int[] p, int w, int h) {
		int[] q = p.clone();
		blur(q, w, h, Math.max(w, h) / 100 + 2);
		int longSide = Math.max(w, h);
		float cx = fx.centerX * w / 100f, cy = fx.centerY * h / 100f;
		float half = Math.max(1, fx.width * longSide / 200f);
		boolean circle = fx.mode == 1 || fx.mode == 3;
		boolean ellipse = fx.mode == 2 || (!circle && fx.scalar > 0);
		float ratio = (Float.isNaN(fx.scalar) || fx.scalar <= 0) ? 1 : fx.scalar;
		float ax = fx.mode == 2 ? half : half / ratio, ay = fx.mode == 2 ? half * ratio : half;
		double a = Math.toRadians(fx.angle);
		float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - cx, dy = y - cy, d;
				if (ellipse) {
					float ex = dx / ax, ey = dy / ay;
					d = (float) Math.sqrt(ex * ex + ey * ey) * half;
				} else if (circle) {
					d = (float) Math.sqrt(dx * dx + dy * dy);
				} else {
					d = Math.abs(dx * sin - dy * cos);
				}
				float t = Math.min(1f, Math.max(0f, (d - half) / (half * 0.6f + 1)));
				int i = y * w + x;
				p[i] = lerp(p[i], p[i], q[i], t);
			}
		}
	}

	private static int screen(int a, int b) { return 255 - (255 - a) * (255 - b) / 255; }

	/** Channel b blended over channel a: mode 1 multiply, 2 overlay, 3 soft light, else screen. */
	private static int blend(int mode, int a, int b) {
		switch (mode) {
		case 1: return a * b / 255;
		case 2: return a < 128 ? 2 * a * b / 255 : 255 - 2 * (255 - a) * (255 - b) / 255;
		case 3: return (255 - 2 * b) * a * a / 65025 + 2 * b * a / 255;
		default: return screen(a, b);
		}
	}

	/**
	 * The texture effects: the asset texture (scaled over the image) blended in the id's own
	 * mode, plus the id's tone; without a texture only the tone is applied.
	 */
	private static void textureBlend(int id, int[] p, int w, int h, int[] tex, int tw, int th) {
		int mode;
		switch (id) {
		case 2197: case 2198: case 2212: mode = 1; break;                 // multiply
		case 2207: case 2209: case 2214: case 2222: mode = 2; break;      // overlay
		case 2208: case 2216: mode = 3; break;                            // soft light
		default: mode = 0;                                                // screen
		}
		if (tex != null && tw > 0 && th > 0) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int t = tex[(y * th / h) * tw + x * tw / w], c = p[y * w + x], ta = (t >>> 24);
					int nr = blend(mode, r(c), r(t)), ng = blend(mode, g(c), g(t)), nb = blend(mode, b(c), b(t));
					p[y * w + x] = rgb(c, r(c) + (nr - r(c)) * ta / 255, g(c) + (ng - g(c)) * ta / 255, b(c) + (nb - b(c)) * ta / 255);
				}
			}
		}
		switch (id) {
		case 2072: saturate(p, 1.2f); tone(p, 1f, 1.02f, 1.08f, 0, 0, 0); break;   // summer morning light
		case 2074: bright(p, 8); break;                                          // bubbles
		case 2097: contrast(p, 1.15f); tone(p, 0.95f, 0.95f, 1.1f, 0, 0, 0); break; // lightning
		case 2100: bright(p, 12); break;                                         // starlight
		case 2197: saturate(p, 0.7f); tone(p, 1.08f, 1f, 0.85f, 0, 0, 0); break;   // vintage
		case 2198: saturate(p, 0.5f); contrast(p, 1.1f); break;                  // retro
		case 2207: tone(p, 1.1f, 1f, 0.9f, 0, 0, 0); break;                      // nevada
		case 2208: saturate(p, 1.25f); break;                                    // florida
		case 2209: tone(p, 1.1f, 0.98f, 0.85f, 0, 0, 0); break;                  // september
		case 2211: tone(p, 1.08f, 0.95f, 1.02f, 10, 0, 5); break;                 // romantic
		case 2212: tone(p, 1.12f, 0.98f, 0.82f, 0, 0, 0); break;                 // arizona
		case 2214: contrast(p, 1.2f); break;                                     // texas
		case 2216: tone(p, 0.95f, 1.1f, 0.95f, 0, 0, 0); break;                  // garden
		case 2222: bright(p, 10); tone(p, 1.05f, 1.02f, 0.95f, 0, 0, 0); break;    // beach
		default: saturate(p, 1.1f);
		}
	}

	/**
	 * The 512 x 512 Hald lookup table of a .flt (an encrypted image) of id, from the assets for
	 * built-in ids and from the downloaded file otherwise, as HaldLookupFilter reads it.
	 */
	private static synchronized int[] loadLut(int id) {
		if (luts.containsKey(id)) {
			return luts.get(id);
		}
		int[] lut = null;
		FilterItem item = EffectManager.findEffectById(id);
		if (item == null || item.filterPath == null || item.filterPath.length() == 0) {
			item = SpecialFilters.findFilterById(id);
		}
		if (item != null && item.filterPath != null) {
			try {
				InputStream in = id > 4296 ? new FileInputStream(item.filterPath)
						: RuntimeEnvironment.getApplication().getAssets().open(item.filterPath);
				Bitmap bitmap = BitmapFactory.decodeStream(FileDecryptor.decryptStream(LUT_KEY, in));
				if (bitmap != null && bitmap.getWidth() == 512 && bitmap.getHeight() == 512) {
					lut = new int[512 * 512];
					bitmap.getPixels(lut, 0, 512, 0, 0, 512, 512);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		luts.put(id, lut);
		return lut;
	}

	/** Blue picks two neighbouring 64 x 64 tiles of the 8 x 8 grid, red and green the cell. */
	private static void lookup(int[] p, int[] lut) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			float blue = b(c) * 63 / 255f;
			int b0 = (int) blue, b1 = Math.min(63, b0 + 1);
			float f = blue - b0;
			int x = r(c) * 63 / 255, y = g(c) * 63 / 255;
			int c0 = lut[((b0 / 8) * 64 + y) * 512 + (b0 % 8) * 64 + x];
			int c1 = lut[((b1 / 8) * 64 + y) * 512 + (b1 % 8) * 64 + x];
			p[i] = lerp(c, c0, c1, f);
		}
	}
}
