/*
 * Builds frame layout descriptions: each FrameSpec holds a canvas size, a rectangle for the photo
 * and five item slots with position, size, alignment and colour. A static source chosen by setMode
 * serves getFrame: mode 1 uses hard-coded presets, mode 2 uses sixteen fixed-size specs that each
 * name an image file, and any other mode leaves getFrame returning null. Preset builders either
 * fill in values on a larger canvas and shrink them to a target size with scaleToSize, or fill in
 * final values directly. The preset source then gives every item colour full alpha. setMode must
 * run before getFrame yields anything.
 */
package milero.frame;

import android.graphics.Rect;

/**
 * Static-only holder whose single piece of state is the source field, so a mode set anywhere
 * applies to every later getFrame call.
 */
public class FrameLayouts {
    /**
     * Null until setMode is called with 1 or 2, and set back to null by any other mode; getFrame
     * checks it before use.
     */
    private static FrameSource source;

    /**
     * Each call builds a fresh source and replaces the previous one; neither source has instance
     * fields, so switching modes back and forth loses nothing.
     */
    public static final void setMode(int mode) {
        if (mode == 1) {
            source = new PresetFrameSource();
        } else if (mode == 2) {
            source = new FileFrameSource();
        } else {
            source = null;
        }
    }

    /**
     * Delegates to the current source and returns null when no source is set or the index is
     * rejected (outside 0..20 for presets, 0..15 for files). Each call builds a new FrameSpec, so
     * callers may scale or recolour the result without affecting later calls.
     */
    public static final FrameSpec getFrame(int idx) {
        return source != null ? source.getFrame(idx) : null;
    }

    /**
     * Overwrites only the top byte of each of the five item colours with alpha and keeps the low
     * 24 bits; a null spec is ignored. alpha should be 0..255, because only its low 8 bits survive
     * the shift: 256 << 24 overflows int to 0, leaving the top byte 0.
     */
    public static void setAlpha(FrameSpec fs, int alpha) {
        if (fs != null) {
            for (int i = 0; i < 5; i++) {
                // Example: colour 0 with alpha 255 becomes 0xFF000000. The mask clears any earlier
                // alpha first, so repeated calls keep only the last value.
                fs.itemColor[i] = (fs.itemColor[i] & 0xFFFFFF) | (alpha << 24);
            }
        }
    }

    /**
     * Turns a target size into per-axis ratios. The division is done in float, so a zero fs.width
     * or fs.height gives an infinite or NaN ratio rather than an ArithmeticException. For preset 0
     * the ratios are 900/1036 ≈ 0.869 and 1180/1358 ≈ 0.869.
     */
    public static void scaleToSize(FrameSpec fs, int w, int h) {
        if (fs != null) {
            scaleBy(fs, (1.0f * w) / fs.width, (1.0f * h) / fs.height);
        }
    }

    /**
     * Scales every coordinate in place, with a different rounding rule for each kind of value.
     * itemSize follows rx only, so a non-uniform scale resizes items by the horizontal ratio
     * alone.
     */
    public static void scaleBy(FrameSpec fs, float rx, float ry) {
        if (fs != null) {
            // keep the overall size even
            fs.width = ((int) (fs.width * rx)) / 2 * 2;
            // Uses the same truncate-then-even rule as width: a scaled height of 1181.4 truncates
            // to 1181 and ends as 1180. Float products can land just under a whole number, so the
            // result can come out below the requested size.
            fs.height = ((int) (fs.height * ry)) / 2 * 2;
            // Left and top are truncated, which rounds positive values down. Right and bottom add
            // 0.9999 before truncating, which rounds up any fraction above 0.0001, so the
            // rectangle rounds outward. At rx 0.5, left 41 becomes 20 and right 1001 becomes 500.5
            // + 0.9999, which truncates to 501.
            fs.photoRect.left = (int) (fs.photoRect.left * rx);
            // rx is float; adding the double 0.9999 promotes the sum to double before the cast.
            fs.photoRect.right = (int) ((fs.photoRect.right * rx) + 0.9999d);
            fs.photoRect.top = (int) (fs.photoRect.top * ry);
            fs.photoRect.bottom = (int) ((fs.photoRect.bottom * ry) + 0.9999d);
            // Positions and sizes round to nearest by adding 0.5 before truncating: 518 × 0.8687 ≈
            // 450 stays 450. The cast truncates toward zero, so a -1 marker at rx 0.87 becomes
            // (int)(-0.37) = 0.
            for (int i = 0; i < 5; i++) {
                fs.itemX[i] = (int) ((fs.itemX[i] * rx) + 0.5d);
                fs.itemY[i] = (int) ((fs.itemY[i] * ry) + 0.5d);
                fs.itemSize[i] = (int) ((fs.itemSize[i] * rx) + 0.5d);
            }
        }
    }

    /**
     * Serves sixteen frames with one shared geometry that differ only in fileName. Item slots stay
     * at the FrameSpec defaults, and their colours get no alpha here.
     */
    private static class FileFrameSource implements FrameSource {
        /**
         * The position in this array is the frame index that getFrame accepts, and its length sets
         * the valid range.
         */
        private static final String[] fileNames;

        static {
            fileNames = new String[]{"frame_001.png", "frame_002.png", "frame_003.png", "frame_004.png", "frame_005.png", "frame_006.png", "frame_007.png", "frame_008.png", "frame_009.png", "frame_010.png", "frame_011.png", "frame_012.png", "frame_013.png", "frame_014.png", "frame_015.png", "frame_016.png"};
        }

        private FileFrameSource() {
        }

        /**
         * Not part of FrameSource, so it is reachable only through this class; getFrame uses it as
         * the exclusive upper bound.
         */
        public int frameCount() {
            return fileNames.length;
        }

        @Override
        public FrameSpec getFrame(int idx) {
            FrameSpec fs = null;
            // Out-of-range indices, including negative ones, return null instead of throwing.
            if (idx >= 0 && idx < frameCount()) {
                fs = new FrameSpec();
                fs.width = 480;
                fs.height = 640;
                fs.photoRect.left = 22;
                fs.photoRect.top = 22;
                // Right and bottom mirror the left and top insets, giving a photo rectangle of
                // 22..458 by 22..618, i.e. 436 × 596.
                fs.photoRect.right = fs.width - fs.photoRect.left;
                fs.photoRect.bottom = fs.height - fs.photoRect.top;
                fs.type = 0;
                // fileName is the only field that differs between file frames; preset frames set
                // it to null.
                fs.fileName = fileNames[idx];
            }
            return fs;
        }
    }

    /**
     * Serves 21 hard-coded layouts, indices 0 to 20. Builders 0–12 describe a larger design canvas
     * and call scaleToSize with a per-preset target. Builders 13–20 already hold final values and
     * are not scaled.
     */
    private static class PresetFrameSource implements FrameSource {
        private PresetFrameSource() {
        }

        @Override
        public FrameSpec getFrame(int idx) {
            FrameSpec fs = null;
            // Indices outside 0..20 match no case, which leaves fs null.
            switch (idx) {
                case 0:
                    fs = createPresetFrame0();
                    break;
                case 1:
                    fs = createPresetFrame1();
                    break;
                case 2:
                    fs = createPresetFrame2();
                    break;
                case 3:
                    fs = createPresetFrame3();
                    break;
                case 4:
                    fs = createPresetFrame4();
                    break;
                case 5:
                    fs = createPresetFrame5();
                    break;
                case 6:
                    fs = createPresetFrame6();
                    break;
                case 7:
                    fs = createPresetFrame7();
                    break;
                case 8:
                    fs = createPresetFrame8();
                    break;
                case 9:
                    fs = createPresetFrame9();
                    break;
                case 10:
                    fs = createPresetFrame10();
                    break;
                case 11:
                    fs = createPresetFrame11();
                    break;
                case 12:
                    fs = createPresetFrame12();
                    break;
                case 13:
                    fs = createPresetFrame13();
                    break;
                case 14:
                    fs = createPresetFrame14();
                    break;
                case 15:
                    fs = createPresetFrame15();
                    break;
                case 16:
                    fs = createPresetFrame16();
                    break;
                case 17:
                    fs = createPresetFrame17();
                    break;
                case 18:
                    fs = createPresetFrame18();
                    break;
                case 19:
                    fs = createPresetFrame19();
                    break;
                case 20:
                    fs = createPresetFrame20();
                    break;
            }
            // Builders store colours with a zero top byte, since every literal is at most 16777215
            // (0xFFFFFF); without this step every item would carry alpha 0. It runs after scaling,
            // which never touches colours.
            if (fs != null) {
                FrameLayouts.setAlpha(fs, 255);
            }
            return fs;
        }

        /**
         * A 960 × 960 photo area at (40,40) on a 1036 × 1358 canvas. Item 4 sits at x 518, exactly
         * half the canvas width, and scales to about 450, half of 900.
         */
        private static FrameSpec createPresetFrame0() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1036;
            fs.height = 1358;
            fs.photoRect.left = 40;
            fs.photoRect.top = 40;
            fs.photoRect.right = 1000;
            fs.photoRect.bottom = 1000;
            fs.itemX[0] = 120;
            fs.itemY[0] = 1320;
            fs.itemSize[0] = 35;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 310;
            fs.itemY[1] = 1320;
            fs.itemSize[1] = 35;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 610;
            fs.itemY[2] = 1320;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 110;
            fs.itemY[3] = 1048;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 518;
            fs.itemY[4] = 1164;
            fs.itemSize[4] = 50;
            fs.itemAlign[4] = 0;
            fs.itemColor[0] = 5667148;
            fs.itemColor[1] = 5667148;
            fs.itemColor[2] = 5667148;
            fs.itemColor[3] = 5667148;
            fs.itemColor[4] = 5667148;
            fs.fileName = null;
            // Both ratios are about 0.869, so the photo rect becomes 34..869 horizontally: 40 ×
            // 0.869 = 34.75 truncates to 34, and 868.7 + 0.9999 truncates to 869.
            FrameLayouts.scaleToSize(fs, 900, 1180);
            return fs;
        }

        /**
         * The photo area is 960 × 962 and starts at y 336, with items 0 and 1 above it and items 2
         * to 4 below. Only item 4 has colour 16777215; the other four share one value.
         */
        private static FrameSpec createPresetFrame1() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1070;
            fs.height = 1556;
            fs.photoRect.left = 60;
            fs.photoRect.top = 336;
            fs.photoRect.right = 1020;
            fs.photoRect.bottom = 1298;
            fs.itemX[0] = 980;
            fs.itemY[0] = 220;
            fs.itemSize[0] = 100;
            fs.itemAlign[0] = 2;
            fs.itemX[1] = 980;
            fs.itemY[1] = 280;
            fs.itemSize[1] = 40;
            fs.itemAlign[1] = 2;
            fs.itemX[2] = 116;
            fs.itemY[2] = 1534;
            fs.itemSize[2] = 40;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 976;
            fs.itemY[3] = 1374;
            fs.itemSize[3] = 40;
            fs.itemAlign[3] = 2;
            fs.itemX[4] = 1014;
            fs.itemY[4] = 1440;
            fs.itemSize[4] = 40;
            fs.itemAlign[4] = 2;
            fs.itemColor[0] = 10790758;
            fs.itemColor[1] = 10790758;
            fs.itemColor[2] = 10790758;
            fs.itemColor[3] = 10790758;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            // rx = 800/1070 ≈ 0.748 and ry = 1164/1556 ≈ 0.748. Item 0's size 100 scales with rx
            // to 74.8 + 0.5, which truncates to 75.
            FrameLayouts.scaleToSize(fs, 800, 1164);
            return fs;
        }

        /**
         * The canvas height 1633 is odd; scaleBy evens only the scaled dimensions, not the design
         * values.
         */
        private static FrameSpec createPresetFrame2() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1080;
            fs.height = 1633;
            fs.photoRect.left = 62;
            fs.photoRect.top = 65;
            fs.photoRect.right = 1022;
            fs.photoRect.bottom = 1025;
            fs.itemX[0] = 150;
            fs.itemY[0] = 1350;
            fs.itemSize[0] = 30;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 870;
            fs.itemY[1] = 1520;
            fs.itemSize[1] = 50;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 150;
            fs.itemY[2] = 1440;
            fs.itemSize[2] = 30;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 150;
            fs.itemY[3] = 1525;
            fs.itemSize[3] = 30;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 170;
            fs.itemY[4] = 1118;
            fs.itemSize[4] = 50;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 8684419;
            fs.itemColor[1] = 8684419;
            fs.itemColor[2] = 8684419;
            fs.itemColor[3] = 8684419;
            fs.itemColor[4] = 8684419;
            fs.fileName = null;
            // rx = 700/1080 ≈ 0.648 and ry = 1058/1633 ≈ 0.648. Item 4 at x 170 becomes 110.2 +
            // 0.5, which truncates to 110.
            FrameLayouts.scaleToSize(fs, 700, 1058);
            return fs;
        }

        /**
         * The photo rect ends at x 980, leaving a 188-pixel strip on the right of the 1168-wide
         * canvas. Items 2 and 4 use align 2 at x 940 and 990.
         */
        private static FrameSpec createPresetFrame3() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1168;
            fs.height = 1440;
            fs.photoRect.left = 20;
            fs.photoRect.top = 300;
            fs.photoRect.right = 980;
            fs.photoRect.bottom = 1260;
            fs.itemX[0] = 690;
            fs.itemY[0] = 104;
            fs.itemSize[0] = 35;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 890;
            fs.itemY[1] = 104;
            fs.itemSize[1] = 35;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 940;
            fs.itemY[2] = 238;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 2;
            fs.itemX[3] = 60;
            fs.itemY[3] = 1336;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 990;
            fs.itemY[4] = 186;
            fs.itemSize[4] = 50;
            fs.itemAlign[4] = 2;
            fs.itemColor[0] = 13347957;
            fs.itemColor[1] = 13347957;
            fs.itemColor[2] = 13347957;
            fs.itemColor[3] = 13347957;
            fs.itemColor[4] = 13347957;
            fs.fileName = null;
            // The ratios differ slightly: rx = 900/1168 ≈ 0.771 and ry = 1112/1440 ≈ 0.772. The
            // photo rect becomes 15..756 by 231..973, about 741 × 742 rather than square.
            FrameLayouts.scaleToSize(fs, 900, 1112);
            return fs;
        }

        /**
         * The 960 × 960 photo area sits low on the canvas, with its top at 482. Items 0 to 3 sit
         * in the band above it, and item 4 sits below at y 1530.
         */
        private static FrameSpec createPresetFrame4() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1030;
            fs.height = 1566;
            fs.photoRect.left = 36;
            fs.photoRect.top = 482;
            fs.photoRect.right = 996;
            fs.photoRect.bottom = 1442;
            fs.itemX[0] = 30;
            fs.itemY[0] = 120;
            fs.itemSize[0] = 80;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 90;
            fs.itemY[1] = 320;
            fs.itemSize[1] = 40;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 90;
            fs.itemY[2] = 414;
            fs.itemSize[2] = 40;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 90;
            fs.itemY[3] = 230;
            fs.itemSize[3] = 40;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 125;
            fs.itemY[4] = 1530;
            fs.itemSize[4] = 50;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 5853511;
            fs.itemColor[1] = 5853511;
            fs.itemColor[2] = 5853511;
            fs.itemColor[3] = 5853511;
            fs.itemColor[4] = 5853511;
            fs.fileName = null;
            // rx = 700/1030 ≈ 0.680 and ry = 1064/1566 ≈ 0.679. Item 0 at x 30 becomes 20.4 + 0.5,
            // which truncates to 20.
            FrameLayouts.scaleToSize(fs, 700, 1064);
            return fs;
        }

        /**
         * Items 0–2 use align 2 near the top right, with x 1130 just inside the 1144-wide canvas.
         * All five colours are 16777215.
         */
        private static FrameSpec createPresetFrame5() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1144;
            fs.height = 1422;
            fs.photoRect.left = 90;
            fs.photoRect.top = 230;
            fs.photoRect.right = 1050;
            fs.photoRect.bottom = 1190;
            fs.itemX[0] = 980;
            fs.itemY[0] = 146;
            fs.itemSize[0] = 40;
            fs.itemAlign[0] = 2;
            fs.itemX[1] = 1130;
            fs.itemY[1] = 146;
            fs.itemSize[1] = 40;
            fs.itemAlign[1] = 2;
            fs.itemX[2] = 1130;
            fs.itemY[2] = 70;
            fs.itemSize[2] = 50;
            fs.itemAlign[2] = 2;
            fs.itemX[3] = 116;
            fs.itemY[3] = 1370;
            fs.itemSize[3] = 30;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 80;
            fs.itemY[4] = 1300;
            fs.itemSize[4] = 50;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 16777215;
            fs.itemColor[1] = 16777215;
            fs.itemColor[2] = 16777215;
            fs.itemColor[3] = 16777215;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            // rx = 900/1144 ≈ 0.787 and ry = 1120/1422 ≈ 0.788. x 1130 becomes 889, still inside
            // the scaled width of about 900.
            FrameLayouts.scaleToSize(fs, 900, 1120);
            return fs;
        }

        /**
         * The same 960 × 960 photo area at (40,40) as preset 0, on a 1044 × 1326 canvas. Items 0–2
         * share y 1060, just below the photo.
         */
        private static FrameSpec createPresetFrame6() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1044;
            fs.height = 1326;
            fs.photoRect.left = 40;
            fs.photoRect.top = 40;
            fs.photoRect.right = 1000;
            fs.photoRect.bottom = 1000;
            fs.itemX[0] = 100;
            fs.itemY[0] = 1060;
            fs.itemSize[0] = 35;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 300;
            fs.itemY[1] = 1060;
            fs.itemSize[1] = 35;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 630;
            fs.itemY[2] = 1060;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 120;
            fs.itemY[3] = 1280;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 120;
            fs.itemY[4] = 1200;
            fs.itemSize[4] = 45;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 12159100;
            fs.itemColor[1] = 12159100;
            fs.itemColor[2] = 12159100;
            fs.itemColor[3] = 12159100;
            fs.itemColor[4] = 12159100;
            fs.fileName = null;
            // rx = 900/1044 ≈ 0.862 and ry = 1142/1326 ≈ 0.861. y 1060 becomes 912.9 + 0.5, which
            // truncates to 913.
            FrameLayouts.scaleToSize(fs, 900, 1142);
            return fs;
        }

        /**
         * Items 0 and 2 share y 1190, and items 1 and 4 share y 1130. Each row has align 1 at x
         * 870 and align 2 at x 830. Items 0 and 1 have colour 0, which setAlpha later turns into
         * 0xFF000000.
         */
        private static FrameSpec createPresetFrame7() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1076;
            fs.height = 1292;
            fs.photoRect.left = 56;
            fs.photoRect.top = 60;
            fs.photoRect.right = 1018;
            fs.photoRect.bottom = 1020;
            fs.itemX[0] = 870;
            fs.itemY[0] = 1190;
            fs.itemSize[0] = 35;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 870;
            fs.itemY[1] = 1130;
            fs.itemSize[1] = 45;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 830;
            fs.itemY[2] = 1190;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 2;
            fs.itemX[3] = 100;
            fs.itemY[3] = 1070;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 830;
            fs.itemY[4] = 1130;
            fs.itemSize[4] = 45;
            fs.itemAlign[4] = 2;
            fs.itemColor[0] = 0;
            fs.itemColor[1] = 0;
            fs.itemColor[2] = 15724527;
            fs.itemColor[3] = 15724527;
            fs.itemColor[4] = 15724527;
            fs.fileName = null;
            // rx = 950/1076 ≈ 0.883 and ry = 1142/1292 ≈ 0.884. x 830 becomes 733 and x 870
            // becomes 768, so the 40-pixel gap shrinks to 35.
            FrameLayouts.scaleToSize(fs, 950, 1142);
            return fs;
        }

        /**
         * The 962 × 960 photo area starts at y 355, and all five items lie above it; item 4 is
         * topmost at y 80.
         */
        private static FrameSpec createPresetFrame8() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1096;
            fs.height = 1348;
            fs.photoRect.left = 38;
            fs.photoRect.top = 355;
            fs.photoRect.right = 1000;
            fs.photoRect.bottom = 1315;
            fs.itemX[0] = 120;
            fs.itemY[0] = 150;
            fs.itemSize[0] = 45;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 380;
            fs.itemY[1] = 150;
            fs.itemSize[1] = 45;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 510;
            fs.itemY[2] = 310;
            fs.itemSize[2] = 40;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 510;
            fs.itemY[3] = 240;
            fs.itemSize[3] = 40;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 110;
            fs.itemY[4] = 80;
            fs.itemSize[4] = 60;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 12625294;
            fs.itemColor[1] = 12625294;
            fs.itemColor[2] = 12625294;
            fs.itemColor[3] = 12625294;
            fs.itemColor[4] = 12625294;
            fs.fileName = null;
            // rx = 850/1096 ≈ 0.776 and ry = 1044/1348 ≈ 0.774. The photo top 355 becomes 274.9,
            // which truncates to 274.
            FrameLayouts.scaleToSize(fs, 850, 1044);
            return fs;
        }

        /**
         * Items 0 and 1 share y 1230 and size 60. As in preset 0, item 4 at x 518 is exactly half
         * the 1036-wide canvas.
         */
        private static FrameSpec createPresetFrame9() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1036;
            fs.height = 1452;
            fs.photoRect.left = 38;
            fs.photoRect.top = 79;
            fs.photoRect.right = 998;
            fs.photoRect.bottom = 1039;
            fs.itemX[0] = 70;
            fs.itemY[0] = 1230;
            fs.itemSize[0] = 60;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 800;
            fs.itemY[1] = 1230;
            fs.itemSize[1] = 60;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 116;
            fs.itemY[2] = 1100;
            fs.itemSize[2] = 40;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 90;
            fs.itemY[3] = 50;
            fs.itemSize[3] = 40;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 518;
            fs.itemY[4] = 1380;
            fs.itemSize[4] = 55;
            fs.itemAlign[4] = 0;
            fs.itemColor[0] = 7895160;
            fs.itemColor[1] = 7895160;
            fs.itemColor[2] = 7895160;
            fs.itemColor[3] = 7895160;
            fs.itemColor[4] = 7895160;
            fs.fileName = null;
            // rx = 850/1036 ≈ 0.820 and ry = 1190/1452 ≈ 0.820. Item 3 at y 50 becomes 41.0 + 0.5,
            // which truncates to 41.
            FrameLayouts.scaleToSize(fs, 850, 1190);
            return fs;
        }

        /**
         * Presets 10, 11 and 12 share the 1264 × 1816 canvas and the 800 × 1148 target, so they
         * scale by the same ratios and differ only in positions. Here the photo area is 974 × 974.
         */
        private static FrameSpec createPresetFrame10() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1264;
            fs.height = 1816;
            fs.photoRect.left = 122;
            fs.photoRect.top = 336;
            fs.photoRect.right = 1096;
            fs.photoRect.bottom = 1310;
            fs.itemX[0] = 130;
            fs.itemY[0] = 260;
            fs.itemSize[0] = 60;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 880;
            fs.itemY[1] = 260;
            fs.itemSize[1] = 60;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 730;
            fs.itemY[2] = 146;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 150;
            fs.itemY[3] = 146;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 590;
            fs.itemY[4] = 1420;
            fs.itemSize[4] = 60;
            fs.itemAlign[4] = 0;
            fs.itemColor[0] = 16777215;
            fs.itemColor[1] = 16777215;
            fs.itemColor[2] = 16777215;
            fs.itemColor[3] = 16777215;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            // rx = 800/1264 ≈ 0.633 and ry = 1148/1816 ≈ 0.632. The photo rect becomes 77..694
            // horizontally, about 617 wide.
            FrameLayouts.scaleToSize(fs, 800, 1148);
            return fs;
        }

        /**
         * Here the photo area is 984 × 976, not square, and sits lower than in preset 10.
         */
        private static FrameSpec createPresetFrame11() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1264;
            fs.height = 1816;
            fs.photoRect.left = 134;
            fs.photoRect.top = 542;
            fs.photoRect.right = 1118;
            fs.photoRect.bottom = 1518;
            fs.itemX[0] = 170;
            fs.itemY[0] = 470;
            fs.itemSize[0] = 60;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 900;
            fs.itemY[1] = 470;
            fs.itemSize[1] = 60;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 760;
            fs.itemY[2] = 334;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 180;
            fs.itemY[3] = 334;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 600;
            fs.itemY[4] = 1640;
            fs.itemSize[4] = 60;
            fs.itemAlign[4] = 0;
            fs.itemColor[0] = 16777215;
            fs.itemColor[1] = 16777215;
            fs.itemColor[2] = 16777215;
            fs.itemColor[3] = 16777215;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            // Same ratios as preset 10: photo left 134 becomes 84.8, which truncates to 84, and
            // right 1118 becomes 707.6, which rounds up to 708.
            FrameLayouts.scaleToSize(fs, 800, 1148);
            return fs;
        }

        /**
         * A 960 × 960 photo area from (197, 615); item 4 is lowest, at y 1700.
         */
        private static FrameSpec createPresetFrame12() {
            FrameSpec fs = new FrameSpec();
            fs.width = 1264;
            fs.height = 1816;
            fs.photoRect.left = 197;
            fs.photoRect.top = 615;
            fs.photoRect.right = 1157;
            fs.photoRect.bottom = 1575;
            fs.itemX[0] = 220;
            fs.itemY[0] = 530;
            fs.itemSize[0] = 60;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 910;
            fs.itemY[1] = 530;
            fs.itemSize[1] = 60;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 800;
            fs.itemY[2] = 410;
            fs.itemSize[2] = 35;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 230;
            fs.itemY[3] = 410;
            fs.itemSize[3] = 35;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 650;
            fs.itemY[4] = 1700;
            fs.itemSize[4] = 60;
            fs.itemAlign[4] = 0;
            fs.itemColor[0] = 16777215;
            fs.itemColor[1] = 16777215;
            fs.itemColor[2] = 16777215;
            fs.itemColor[3] = 16777215;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            // Same ratios again: y 1700 becomes 1074.7 + 0.5, which truncates to 1075.
            FrameLayouts.scaleToSize(fs, 800, 1148);
            return fs;
        }

        /**
         * The first builder that skips scaleToSize: its values are already final, giving an 800 ×
         * 1048 frame with a 626 × 612 photo area.
         */
        private static FrameSpec createPresetFrame13() {
            FrameSpec fs = new FrameSpec();
            fs.width = 800;
            fs.height = 1048;
            fs.photoRect.left = 110;
            fs.photoRect.top = 170;
            fs.photoRect.right = 736;
            fs.photoRect.bottom = 782;
            fs.itemX[0] = 575;
            fs.itemY[0] = 818;
            fs.itemSize[0] = 28;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 520;
            fs.itemY[1] = 818;
            fs.itemSize[1] = 28;
            fs.itemAlign[1] = 2;
            fs.itemX[2] = 160;
            fs.itemY[2] = 122;
            fs.itemSize[2] = 26;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 154;
            fs.itemY[3] = 912;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 136;
            fs.itemY[4] = 870;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 5853511;
            fs.itemColor[1] = 5853511;
            fs.itemColor[2] = 5853511;
            fs.itemColor[3] = 5853511;
            fs.itemColor[4] = 5853511;
            fs.fileName = null;
            // Returned unscaled, but getFrame still applies setAlpha to it.
            return fs;
        }

        /**
         * A final-size preset: a 574 × 720 canvas with a 522 × 522 photo area. Items 0–2 share y
         * 582.
         */
        private static FrameSpec createPresetFrame14() {
            FrameSpec fs = new FrameSpec();
            fs.width = 574;
            fs.height = 720;
            fs.photoRect.left = 26;
            fs.photoRect.top = 27;
            fs.photoRect.right = 548;
            fs.photoRect.bottom = 549;
            fs.itemX[0] = 55;
            fs.itemY[0] = 582;
            fs.itemSize[0] = 22;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 170;
            fs.itemY[1] = 582;
            fs.itemSize[1] = 22;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 279;
            fs.itemY[2] = 582;
            fs.itemSize[2] = 26;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 55;
            fs.itemY[3] = 678;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 56;
            fs.itemY[4] = 635;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 16777215;
            fs.itemColor[1] = 16777215;
            fs.itemColor[2] = 16777215;
            fs.itemColor[3] = 16777215;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            return fs;
        }

        /**
         * A final-size preset: a 586 × 720 canvas with a 493 × 493 photo area. Items 0 and 1 stack
         * at x 415, and items 2 and 3 stack at x 90.
         */
        private static FrameSpec createPresetFrame15() {
            FrameSpec fs = new FrameSpec();
            fs.width = 586;
            fs.height = 720;
            fs.photoRect.left = 47;
            fs.photoRect.top = 39;
            fs.photoRect.right = 540;
            fs.photoRect.bottom = 532;
            fs.itemX[0] = 415;
            fs.itemY[0] = 600;
            fs.itemSize[0] = 22;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 415;
            fs.itemY[1] = 575;
            fs.itemSize[1] = 22;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 90;
            fs.itemY[2] = 600;
            fs.itemSize[2] = 26;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 90;
            fs.itemY[3] = 565;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 100;
            fs.itemY[4] = 670;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 16777215;
            fs.itemColor[1] = 16777215;
            fs.itemColor[2] = 16777215;
            fs.itemColor[3] = 16777215;
            fs.itemColor[4] = 16777215;
            fs.fileName = null;
            return fs;
        }

        /**
         * A final-size preset: the 445 × 445 photo area starts at y 213, and every item lies above
         * it at y 125 or less.
         */
        private static FrameSpec createPresetFrame16() {
            FrameSpec fs = new FrameSpec();
            fs.width = 513;
            fs.height = 720;
            fs.photoRect.left = 31;
            fs.photoRect.top = 213;
            fs.photoRect.right = 476;
            fs.photoRect.bottom = 658;
            fs.itemX[0] = 46;
            fs.itemY[0] = 33;
            fs.itemSize[0] = 20;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 148;
            fs.itemY[1] = 33;
            fs.itemSize[1] = 20;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 255;
            fs.itemY[2] = 33;
            fs.itemSize[2] = 20;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 50;
            fs.itemY[3] = 71;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 51;
            fs.itemY[4] = 125;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 11873652;
            fs.itemColor[1] = 11873652;
            fs.itemColor[2] = 11873652;
            fs.itemColor[3] = 11873652;
            fs.itemColor[4] = 11873652;
            fs.fileName = null;
            return fs;
        }

        /**
         * A final-size preset with the same 586 × 720 canvas and 39..532 vertical span as preset
         * 15, shifted 8 pixels right.
         */
        private static FrameSpec createPresetFrame17() {
            FrameSpec fs = new FrameSpec();
            fs.width = 586;
            fs.height = 720;
            fs.photoRect.left = 55;
            fs.photoRect.top = 39;
            fs.photoRect.right = 548;
            fs.photoRect.bottom = 532;
            fs.itemX[0] = 81;
            fs.itemY[0] = 648;
            fs.itemSize[0] = 28;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 456;
            fs.itemY[1] = 645;
            fs.itemSize[1] = 28;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 76;
            fs.itemY[2] = 615;
            fs.itemSize[2] = 26;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 78;
            fs.itemY[3] = 579;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 76;
            fs.itemY[4] = 690;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 13488325;
            fs.itemColor[1] = 13488325;
            fs.itemColor[2] = 13488325;
            fs.itemColor[3] = 13488325;
            fs.itemColor[4] = 13488325;
            fs.fileName = null;
            return fs;
        }

        /**
         * A final-size preset: a 473 × 720 canvas with a 427 × 427 photo area. Item 4 sits lowest,
         * at y 695.
         */
        private static FrameSpec createPresetFrame18() {
            FrameSpec fs = new FrameSpec();
            fs.width = 473;
            fs.height = 720;
            fs.photoRect.left = 25;
            fs.photoRect.top = 37;
            fs.photoRect.right = 452;
            fs.photoRect.bottom = 464;
            fs.itemX[0] = 55;
            fs.itemY[0] = 635;
            fs.itemSize[0] = 28;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 210;
            fs.itemY[1] = 635;
            fs.itemSize[1] = 28;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 49;
            fs.itemY[2] = 605;
            fs.itemSize[2] = 26;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 50;
            fs.itemY[3] = 575;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 51;
            fs.itemY[4] = 695;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 4799781;
            fs.itemColor[1] = 4799781;
            fs.itemColor[2] = 4799781;
            fs.itemColor[3] = 4799781;
            fs.itemColor[4] = 4799781;
            fs.fileName = null;
            return fs;
        }

        /**
         * The same 473 × 720 canvas as preset 18, with a 446 × 446 photo area. Items 0 and 1 stack
         * at x 371, 20 pixels apart.
         */
        private static FrameSpec createPresetFrame19() {
            FrameSpec fs = new FrameSpec();
            fs.width = 473;
            fs.height = 720;
            fs.photoRect.left = 18;
            fs.photoRect.top = 24;
            fs.photoRect.right = 464;
            fs.photoRect.bottom = 470;
            fs.itemX[0] = 371;
            fs.itemY[0] = 567;
            fs.itemSize[0] = 20;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 371;
            fs.itemY[1] = 547;
            fs.itemSize[1] = 20;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 46;
            fs.itemY[2] = 573;
            fs.itemSize[2] = 26;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 47;
            fs.itemY[3] = 540;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 80;
            fs.itemY[4] = 668;
            fs.itemSize[4] = 32;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 1919531;
            fs.itemColor[1] = 1919531;
            fs.itemColor[2] = 1919531;
            fs.itemColor[3] = 1919531;
            fs.itemColor[4] = 1919531;
            fs.fileName = null;
            return fs;
        }

        /**
         * The same canvas again, with a 427 × 427 photo area. Every colour is 0, so after setAlpha
         * each item is 0xFF000000.
         */
        private static FrameSpec createPresetFrame20() {
            FrameSpec fs = new FrameSpec();
            fs.width = 473;
            fs.height = 720;
            fs.photoRect.left = 23;
            fs.photoRect.top = 38;
            fs.photoRect.right = 450;
            fs.photoRect.bottom = 465;
            fs.itemX[0] = 332;
            fs.itemY[0] = 565;
            fs.itemSize[0] = 28;
            fs.itemAlign[0] = 1;
            fs.itemX[1] = 332;
            fs.itemY[1] = 534;
            fs.itemSize[1] = 28;
            fs.itemAlign[1] = 1;
            fs.itemX[2] = 60;
            fs.itemY[2] = 538;
            fs.itemSize[2] = 24;
            fs.itemAlign[2] = 1;
            fs.itemX[3] = 60;
            fs.itemY[3] = 566;
            fs.itemSize[3] = 26;
            fs.itemAlign[3] = 1;
            fs.itemX[4] = 66;
            fs.itemY[4] = 630;
            fs.itemSize[4] = 27;
            fs.itemAlign[4] = 1;
            fs.itemColor[0] = 0;
            fs.itemColor[1] = 0;
            fs.itemColor[2] = 0;
            fs.itemColor[3] = 0;
            fs.itemColor[4] = 0;
            fs.fileName = null;
            return fs;
        }
    }

    /**
     * A mutable record shared by both sources and the scaling helpers. Every loop in this class
     * runs over indices 0..4 directly, so each item array must keep at least five entries.
     */
    public static class FrameSpec {
        public int width;
        public int height;
        /**
         * Allocated in the constructor, so it is never null on a new spec; builders set its fields
         * in place.
         */
        public Rect photoRect;
        public int[] itemX;
        public int[] itemY;
        public int[] itemSize;
        public int[] itemAlign;
        public int[] itemColor;
        /**
         * Both sources leave this at 0: the file source sets it explicitly, and presets keep the
         * int default.
         */
        public int type;
        /**
         * Non-null only for frames from the file source.
         */
        public String fileName;

        /**
         * x and y start at -1 and size at 0; align and colour keep Java's zero array defaults.
         */
        public FrameSpec() {
            this.photoRect = new Rect();
            this.itemX = new int[5];
            this.itemY = new int[5];
            this.itemSize = new int[5];
            this.itemAlign = new int[5];
            this.itemColor = new int[5];
            for (int i = 0; i < 5; i++) {
                this.itemX[i] = -1;
                this.itemY[i] = -1;
                this.itemSize[i] = 0;
            }
        }

        @Override
        public String toString() {
            // Prints only the size and photo rect, e.g. "1036,1358==>" followed by the Rect's own
            // string; items, type and fileName are left out.
            return new StringBuilder(String.valueOf(this.width)).append(",").append(this.height).append("==>").append(this.photoRect.toString()).toString();
        }
    }

    /**
     * Single-method strategy behind getFrame; both implementations return null for indices they do
     * not know.
     */
    private interface FrameSource {
        FrameSpec getFrame(int i);
    }
}
