/*
 * Provides static FilterItem tables grouped by category and stateless helpers that map rectangles
 * and bitmaps through rotation, mirroring and scaling. Rectangles are oriented by rotateRect or
 * rotateRectInverse and scaled by scaleRect, toScaledRect or scaleRectF, which share calcScale;
 * the two integer forms also use clampRect. Bitmaps are decoded by decodeBitmap, which fits them
 * to an assumed size within a memory budget and then applies the EXIF orientation through
 * orientBitmap and resizeBitmap. applyOrientation sends the same EXIF mapping to an EditEngine
 * instead. Several bitmap helpers recycle their input when they produce a new bitmap, so callers
 * must keep only the returned reference.
 */
package milero.activity.edit;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.rensabex.EditEngine;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;

import java.util.ArrayList;

import milero.activity.R;

/**
 * All members are static and the class holds no per-instance state, so every caller shares the
 * same filter tables.
 */
public class FilterUtils {

    /**
     * Each entry pairs a numeric effect id with a string resource and a thumbnail file name. This
     * list and each category list after it, up to and including the tone list, starts with an id 0
     * entry labelled with the original string, giving a no-filter choice at index 0. The arrays
     * are only final references, so any caller can still replace their elements.
     */
    public static final FilterItem[] baseFilters = {
            new FilterItem(0, R.string.auto_review_middle_original, "filter_none.png"),
            new FilterItem(52, R.string.e_crosspro, "cross_process.png"),
            new FilterItem(69, R.string.beauty_youthfresh, "freshness.png"),
            new FilterItem(103, R.string.beauty_skinshallow, "Shallow.png"),
            new FilterItem(153, R.string.beauty_holiday, "holiday.png"),

            new FilterItem(73, R.string.e_purplelove, "purple_love.png"),
            new FilterItem(72, R.string.e_bluetears, "blue_tears.png"),
            new FilterItem(70, R.string.beauty_whitening, "whitening.png"),
            new FilterItem(49, R.string.e_japanese, "japanese.png")
    };


    //artistic
    public static final FilterItem[] artisticFilters = {
            new FilterItem(0, R.string.auto_review_middle_original, "filter_none.png"),
            new FilterItem(1039, R.string.e_neon_b, "neon_b.png"),
            new FilterItem(1040, R.string.e_neon_c, "neon_c.png"),
            new FilterItem(1038, R.string.e_sketch_b, "sketch_b.png"),
            new FilterItem(1028, R.string.e_sketch, "sketch.png"),
            new FilterItem(59, R.string.e_ink, "ink.png"),
            new FilterItem(12, R.string.e_binary, "binary.png"),
            new FilterItem(11, R.string.e_grayscale, "gray_scale.png"),
            new FilterItem(97, R.string.e_bw_oldcyan, "worldwar_ii.png"),
            new FilterItem(1046, R.string.e_ricepaper, "rice_paper.png"),
            new FilterItem(17, R.string.e_tritone_b, "tritone_b.png"),
            new FilterItem(16, R.string.e_tritone, "tritone.png"),
            new FilterItem(58, R.string.e_cartoon, "cartoon.png"),
            new FilterItem(57, R.string.e_tcvga, "tcvga.png"),
            new FilterItem(18, R.string.e_solarize, "solarize.png"),
            new FilterItem(15, R.string.e_thermal, "thermal.png"),
            new FilterItem(67, R.string.e_tri, "posterize.png"),
            new FilterItem(2072, R.string.e_blue_explosion, "aurora.png"),
            new FilterItem(2100, R.string.e_starlight, "starlight.png"),

            new FilterItem(142, R.string.e_yellow_poster, "yellow_poster.png"),
            new FilterItem(143, R.string.e_pink_poster, "pink_poster.png"),
            new FilterItem(144, R.string.e_cold_poster, "cold_poster.png"),
            new FilterItem(2222, R.string.e_beach, "beach.png")
    };


    //zodiac
    public static final FilterItem[] zodiacFilters = {
            new FilterItem(0, R.string.auto_review_middle_original, "filter_none.png"),
            new FilterItem(1033, R.string.e_enlarge, "enlarge.png"),
            new FilterItem(1034, R.string.e_narrow, "narrow.png"),
            new FilterItem(1035, R.string.e_whirl, "whirl.png"),
            new FilterItem(22, R.string.e_mirror_x, "mirror_x.png"),
            new FilterItem(23, R.string.e_mirror_y, "mirror_y.png"),
            new FilterItem(1029, R.string.e_neon, "neon.png"),
            new FilterItem(14, R.string.e_negative, "negative.png"),
            new FilterItem(3, R.string.e_splash, "splash.png"),
            new FilterItem(1032, R.string.e_tunnel, "tunnel.png"),
            new FilterItem(13, R.string.e_x_rays, "x_rays.png"),
            new FilterItem(1054, R.string.e_fish_eye, "fish_eye.png"),

            new FilterItem(4201, R.string.aquarius, "水瓶", "Aquarius.png", EffectManager.l4lDir + "Aquarius.flt", true),
            new FilterItem(4202, R.string.leo, "狮子", "Leo.png", EffectManager.l4lDir + "Leo.flt", true),
            new FilterItem(4203, R.string.libra, "天秤", "Libra.png", EffectManager.l4lDir + "Libra.flt", true),
            new FilterItem(4204, R.string.taurus, "金牛", "Taurus.png", EffectManager.l4lDir + "Taurus.flt", true),

            new FilterItem(4196, R.string.gchannel, "金星", "gchannel.png", EffectManager.l4lDir + "Venus2.flt", true),
            new FilterItem(4197, R.string.e_kcold, "天王星", "e_kcold.png", EffectManager.l4lDir + "Uranus2.flt", true),
            new FilterItem(4198, R.string.e_khot, "火星", "e_khot.png", EffectManager.l4lDir + "Mars2.flt", true),
            new FilterItem(4199, R.string.e_kpurple, "水星", "e_kpurple.png", EffectManager.l4lDir + "Mercury2.flt", true),
            new FilterItem(4200, R.string.e_kyellow, "土星", "e_kyellow.png", EffectManager.l4lDir + "Saturn2.flt", true),
            new FilterItem(4205, R.string.pluto, "冥王星", "Pluto.png", EffectManager.l4lDir + "Pluto.flt", true),
    };

    //Retro
    public static final FilterItem[] retroFilters = {
            new FilterItem(0, R.string.auto_review_middle_original, "filter_none.png"),

            new FilterItem(74, R.string.e_oldphoto_hj, "backyard.png"),
            new FilterItem(71, R.string.e_fehlingstyle, "fehling.png"),
            new FilterItem(44, R.string.e_oldmovie, "old_movie.png"),
            new FilterItem(56, R.string.e_xpro, "xpro.png"),
            new FilterItem(45, R.string.e_1839, "1839.png"),
            new FilterItem(100, R.string.e_bw_oldyellow, "childhood.png"),
            new FilterItem(30, R.string.e_brown, "brown.png"),
            new FilterItem(156, R.string.e_chaplin, "chaplin.png"),
            new FilterItem(155, R.string.e_aegean, "aegean.png"),
            new FilterItem(157, R.string.e_western, "western.png"),

            new FilterItem(2197, R.string.e_vintage, "vintage.png"),
            new FilterItem(100, R.string.e_bw_oldyellow, "Childhood2.png"),
            new FilterItem(2198, R.string.e_retro, "retro.png"),
            new FilterItem(78, R.string.e_ct_cushan, "Minnesota.png"),

            new FilterItem(2207, R.string.e_nevada, "nevada.png"),
            new FilterItem(2208, R.string.e_florida, "florida.png"),
            new FilterItem(2212, R.string.e_arizona, "arizona.png"),
            new FilterItem(2214, R.string.e_texas, "Texas.png"),

            new FilterItem(95, R.string.e_kbwlikenew, "Normal.png"),
            new FilterItem(98, R.string.e_kbwvignette, "Storm.png"),
            new FilterItem(99, R.string.e_kbwoldwhite, "Strong.png"),
            new FilterItem(101, R.string.e_kbwoldnoise, "Old_TV.png"),

            new FilterItem(4098, R.string.retro_afternoon, "薰衣草", "Like4like.png", EffectManager.l4lDir + "like4like2.flt", false),
            new FilterItem(4104, R.string.retro_film, "岁月", "Film.png", EffectManager.l4lDir + "film2.flt", false),
            new FilterItem(4097, R.string.retro_glow, "晚霞", "Glow.png", EffectManager.l4lDir + "glow2.flt", false),
            new FilterItem(4102, R.string.retro_jade, "薄荷", "Jade.png", EffectManager.l4lDir + "jade2.flt", false),
            new FilterItem(4100, R.string.retro_laguna, "蓝莓", "Laguna.png", EffectManager.l4lDir + "laguna2.flt", false),
            new FilterItem(4103, R.string.retro_coral, "玫红", "Coral.png", EffectManager.l4lDir + "coral2.flt", false),
            new FilterItem(4099, R.string.retro_lemon, "柠檬", "Lemon.png", EffectManager.l4lDir + "lemon2.flt", false),
            new FilterItem(4101, R.string.retro_lg, "炭灰", "Lg.png", EffectManager.l4lDir + "lg2.flt", false),
            new FilterItem(4105, R.string.retro_firefly, "萤光", "Firefly.png", EffectManager.l4lDir + "Firefly2.flt", false),
            new FilterItem(4106, R.string.retro_dpurple, "暗紫", "D_Purple.png", EffectManager.l4lDir + "D-Purple2.flt", false),

            new FilterItem(4107, R.string.retro_indigo, "靛蓝 ", "Indigo.png", EffectManager.l4lDir + "Indigo2.flt", false),
            new FilterItem(4108, R.string.retro_mocha, "摩卡", "Mocha.png", EffectManager.l4lDir + "Mocha2.flt", false),
            new FilterItem(4109, R.string.retro_emerald, "祖母绿", "Emerald.png", EffectManager.l4lDir + "Emerald2.flt", false),
    };

    /**
     * Repeats the retroFilters entries in the same order but stops before the entries built with
     * the six-argument constructor that carries an .flt path, so it holds 23 items. Id 100 appears
     * twice with different thumbnails in both lists, so a lookup by id alone cannot tell those two
     * entries apart.
     */
    public static final FilterItem[] retroShortFilters = {
            new FilterItem(0, R.string.auto_review_middle_original, "filter_none.png"),

            new FilterItem(74, R.string.e_oldphoto_hj, "backyard.png"),
            new FilterItem(71, R.string.e_fehlingstyle, "fehling.png"),
            new FilterItem(44, R.string.e_oldmovie, "old_movie.png"),
            new FilterItem(56, R.string.e_xpro, "xpro.png"),
            new FilterItem(45, R.string.e_1839, "1839.png"),
            new FilterItem(100, R.string.e_bw_oldyellow, "childhood.png"),
            new FilterItem(30, R.string.e_brown, "brown.png"),
            new FilterItem(156, R.string.e_chaplin, "chaplin.png"),
            new FilterItem(155, R.string.e_aegean, "aegean.png"),
            new FilterItem(157, R.string.e_western, "western.png"),

            new FilterItem(2197, R.string.e_vintage, "vintage.png"),
            new FilterItem(100, R.string.e_bw_oldyellow, "Childhood2.png"),
            new FilterItem(2198, R.string.e_retro, "retro.png"),
            new FilterItem(78, R.string.e_ct_cushan, "Minnesota.png"),

            new FilterItem(2207, R.string.e_nevada, "nevada.png"),
            new FilterItem(2208, R.string.e_florida, "florida.png"),
            new FilterItem(2212, R.string.e_arizona, "arizona.png"),
            new FilterItem(2214, R.string.e_texas, "Texas.png"),

            new FilterItem(95, R.string.e_kbwlikenew, "Normal.png"),
            new FilterItem(98, R.string.e_kbwvignette, "Storm.png"),
            new FilterItem(99, R.string.e_kbwoldwhite, "Strong.png"),
            new FilterItem(101, R.string.e_kbwoldnoise, "Old_TV.png"),
    };


    //Tone
    public static final FilterItem[] toneFilters = {
            new FilterItem(0, R.string.auto_review_middle_original, "filter_none.png"),

            new FilterItem(65, R.string.e_seasons, "seasons.png"),
            new FilterItem(68, R.string.e_japanlomo, "purple_lomo.png"),
            new FilterItem(31, R.string.e_chocolate, "chocolate.png"),
            new FilterItem(5, R.string.beauty_exposure, "exposure.png"),
            new FilterItem(50, R.string.e_lomocyan, "cyan.png"),
            new FilterItem(51, R.string.e_moive, "movie.png"),
            new FilterItem(79, R.string.e_ct_zhoutian, "sunflower.png"),
            new FilterItem(123, R.string.e_rainbow2, "rainbow2.png"),
            new FilterItem(134, R.string.e_delight, "delight.png"),
            new FilterItem(135, R.string.e_gloaming, "gloaming.png"),

            new FilterItem(2209, R.string.e_september, "september.png"),
            new FilterItem(2211, R.string.e_romantic, "romantic.png"),
            new FilterItem(2216, R.string.e_garden, "Garden.png"),
            new FilterItem(55, R.string.retro_cinnamon, "KCinnamon.png"),

            new FilterItem(154, R.string.retro_freshnew, "", "FRESH_NEW.png", "", false),
            new FilterItem(145, R.string.retro_tonepurplegreen, "", "PURPLEGREEN.png", "", false),
            new FilterItem(146, R.string.retro_tonebrowngreen, "", "BROWNGREEN.png", "", false),
            new FilterItem(147, R.string.retro_tonebrowngray, "", "BROWNGRAY.png", "", false),
            new FilterItem(148, R.string.retro_tonebluegreen, "", "BLUEGREEN.png", "", false),
    };


    /**
     * The only entry here uses the constructor that takes a drawable resource instead of a
     * thumbnail file name; id 94 is also used by the last entry of powerFilters.
     */
    public static final FilterItem[] hdrFilters = {
            new FilterItem(94, R.string.e_hdr_clahe_color, R.drawable.edit_power_hdr_i)
    };

    /**
     * Unlike the category lists, this one has no leading id 0 entry, so index 0 is already an
     * effect; id 103 is shared with an entry in baseFilters.
     */
    public static final FilterItem[] skinFilters = {
            new FilterItem(108, R.string.beauty_betterskin, "fb_foundation.png"),
            new FilterItem(104, R.string.beauty_beautify, "fb_grace.png"),

            new FilterItem(107, R.string.beauty_fuzzy, "fb_fuzzy.png"),
            new FilterItem(105, R.string.e_whiteshin_deep, "fb_deep.png"),

            new FilterItem(103, R.string.e_ordinary, "fb_ordinary.png"),
            new FilterItem(106, R.string.e_whiteshin_nature, "fb_pearl.png"),
    };

    /**
     * Each entry passes 10009 as its fifth argument, the same value that getEffectIds places at
     * the front of the id list.
     */
    public static final FilterItem[] powerFilters = {
            new FilterItem(130, R.string.edit_power_light, "", "edit_power_light.png", 10009, false),
            new FilterItem(131, R.string.edit_power_weight, "", "edit_power_weight.png", 10009, false),
            new FilterItem(109, R.string.edit_power_wb, "", "edit_power_wb.png", 10009, false),
            new FilterItem(94, R.string.e_hdr_clahe_color, "", "edit_power_hdr.png", 10009, false),
    };

    private static Boolean firstCachedResult = null;
    private static Boolean secondCachedResult = null;
    private static Boolean thirdCachedResult = null;

    /**
     * Inserts 10009 at index 0 of the list returned by EffectManager.getGroupTypeList and returns
     * that same list object, so every id from the group list moves up one position. The list is a
     * raw ArrayList, so callers must cast its elements themselves.
     */
    public static ArrayList getEffectIds() {
        ArrayList ids = EffectManager.getGroupTypeList();
        ids.add(0, 10009);
        return ids;
    }

    /**
     * Maps a rectangle inside a width x height image by first mirroring and then rotating. Mirror
     * 1 reflects x (left becomes width minus right), 2 reflects y, 3 reflects both, and any other
     * value leaves the rect unchanged. The degree is normalised with (degree + 360) % 360, so -90
     * acts as 270; only 90, 180 and 270 change the rect. Example: width 100, height 50, rect
     * (10,5,30,15), mirror 1, degree 90: mirroring gives (70,5,90,15) and rotation gives
     * (5,10,15,30). A null input returns null, and the caller's rect is never modified.
     */
    static Rect rotateRect(Rect src, int height, int width, int degree, int mirror) {
        if (src == null) return null;
        Rect dst = new Rect(src);
        switch (mirror) {
            case 1:
                dst.left = width - src.right;
                dst.top = src.top;
                dst.right = width - src.left;
                dst.bottom = src.bottom;
                break;
            case 2:
                dst.left = src.left;
                dst.top = height - src.bottom;
                dst.right = src.right;
                dst.bottom = height - src.top;
                break;
            case 3:
                dst.left = width - src.right;
                dst.top = height - src.bottom;
                dst.right = width - src.left;
                dst.bottom = height - src.top;
                break;
            default:
                break;
        }
        // Snapshots the mirrored rect because the rotation below overwrites dst field by field;
        // reading from this copy keeps every formula on the mirrored coordinates rather than the
        // unmirrored ones in the caller's rect.
        src = new Rect(dst);

        switch ((degree + 360) % 360) {
            case 90:
                dst.left = src.top;
                dst.top = width - src.right;
                dst.right = src.bottom;
                dst.bottom = width - src.left;
                break;
            case 270:
                dst.left = height - src.bottom;
                dst.top = src.left;
                dst.right = height - src.top;
                dst.bottom = src.right;
                break;
            case 180:
            case -180:
                dst.left = width - src.right;
                dst.top = height - src.bottom;
                dst.right = width - src.left;
                dst.bottom = height - src.top;
                break;
            default:
                break;
        }
        return dst;
    }

    /**
     * 在旋转之后再进行镜像
     */
    static Rect rotateRectInverse(Rect src, int height, int width, int degree, int mirror) {
        // Uses rotation formulas opposite to those in rotateRect; for 90, left becomes width minus
        // bottom and top becomes the old left. Example: width 100, rect (5,10,15,30), degree 90,
        // mirror 0: left = 100 - 30 = 70, top = 5, right = 100 - 10 = 90, bottom = 15, giving
        // (70,5,90,15), which undoes the rotation step of the rotateRect example. The same width
        // and height are used in both steps, and a null rect yields null.
        if (src == null) return null;
        Rect dst = new Rect(src);
        switch ((degree + 360) % 360) {
            case 90:
                dst.left = width - src.bottom;
                dst.top = src.left;
                dst.right = width - src.top;
                dst.bottom = src.right;
                break;
            case 270:
                dst.left = src.top;
                dst.top = height - src.right;
                dst.right = src.bottom;
                dst.bottom = height - src.left;
                break;
            case 180:
            case -180:
                dst.left = width - src.right;
                dst.top = height - src.bottom;
                dst.right = width - src.left;
                dst.bottom = height - src.top;
                break;
            default:
                break;
        }

        // Takes the same kind of snapshot as in rotateRect, so the mirror step reads the rotated
        // coordinates.
        src = new Rect(dst);
        switch (mirror) {
            case 1:
                dst.left = width - src.right;
                dst.top = src.top;
                dst.right = width - src.left;
                dst.bottom = src.bottom;
                break;
            case 2:
                dst.left = src.left;
                dst.top = height - src.bottom;
                dst.right = src.right;
                dst.bottom = height - src.top;
                break;
            case 3:
                dst.left = width - src.right;
                dst.top = height - src.bottom;
                dst.right = width - src.left;
                dst.bottom = height - src.top;
                break;
            default:
                break;
        }
        return dst;
    }

    /**
     * @param src         坐标范围由startwidth, startheight决定
     * @param degree      degree取值范围{ 0, 90, 180, 270 }
     * @param clampDegree 检查边界时使用的角度
     */
    static Rect scaleRect(Rect src, int startwidth, int startheight, int targetWidth, int targetHeight, int degree, int clampDegree) {
        // Returns null for a null rect. Negative left and top are raised to 0 in the caller's own
        // rect before scaling, so this method changes its argument; right and bottom are not
        // checked.
        if (src == null) return null;

        if (src.left < 0) src.left = 0;
        if (src.top < 0) src.top = 0;

        Rect dst;

        // Example: start 4000x3000, target 1000x750, degree 0. The target is wider than tall, so
        // scale is 1000 / 4000 = 0.25, and rect (400,200,2000,1000) becomes (100,50,500,250) after
        // rounding.
        float scale = calcScale(startwidth, startheight, targetWidth, targetHeight, degree);

        dst = new Rect(Math.round(src.left * scale), Math.round(src.top * scale),
                Math.round(src.right * scale), Math.round(src.bottom * scale));

        // Only shortens the scaled rect to the target size, with the sides swapped when
        // clampDegree is 90 or 270; the rect is not moved, so its position is kept as scaled.
        clampRect(dst, clampDegree, targetWidth, targetHeight);

        return dst;
    }

    /**
     * 坐标转换，和scaleRectF() 的差别是会进行边界裁剪。
     */
    static Rect toScaledRect(RectF src, int startwidth, int startheight, int targetWidth, int targetHeight, int degree, int clampDegree) {
        // Follows the same steps as scaleRect but reads a RectF, so fractional edges are scaled
        // before rounding; negative left and top are still zeroed in the caller's RectF.
        if (src == null) return null;

        if (src.left < 0) src.left = 0;
        if (src.top < 0) src.top = 0;

        Rect dst;

        float scale = calcScale(startwidth, startheight, targetWidth, targetHeight, degree);

        // Each edge is rounded on its own, so the width can differ by one from the rounded scaled
        // width; for example, edges 0.4 and 1.6 round to 0 and 2, a width of 2, while the width
        // 1.2 rounds to 1.
        dst = new Rect(Math.round(src.left * scale), Math.round(src.top * scale),
                Math.round(src.right * scale), Math.round(src.bottom * scale));

        clampRect(dst, clampDegree, targetWidth, targetHeight);

        return dst;
    }

    /**
     * @param src    坐标范围由startwidth, startheight决定
     * @param degree degree取值范围{ 0, 90, 180, 270 }
     */
    static RectF scaleRectF(Rect src, int startwidth, int startheight, int targetWidth, int targetHeight, int degree) {
        // Keeps fractional coordinates and does no clamping, so the result may be larger than the
        // target size; negative left and top are still zeroed in the caller's Rect.
        if (src == null) return null;

        if (src.left < 0) src.left = 0;
        if (src.top < 0) src.top = 0;

        RectF dst;

        float scale = calcScale(startwidth, startheight, targetWidth, targetHeight, degree);

        dst = new RectF(src.left * scale, src.top * scale,
                src.right * scale, src.bottom * scale);

        return dst;
    }

    /**
     * Picks one target side and divides it by the source side that lands on it. A target wider
     * than tall uses the target width; any other target, including a square one, uses the height.
     * For 90 or 270 degrees the source width and height swap roles. Example: degree 90, start
     * 3000x4000, target 1000x750 gives 1000 / 4000 = 0.25. Only the absolute values 90 and 270
     * count as rotated, so 450 is treated as unrotated. A zero source side gives an infinite or
     * NaN scale from float division.
     */
    static float calcScale(int startwidth, int startheight, int targetWidth, int targetHeight, int degree) {
        boolean isReverse = (Math.abs(degree) == 90 || Math.abs(degree) == 270);
        float scale;
        if (isReverse) {
            if (targetWidth > targetHeight)
                scale = (float) targetWidth / (float) startheight;
            else
                scale = (float) targetHeight / (float) startwidth;
        } else {
            if (targetWidth > targetHeight)
                scale = (float) targetWidth / (float) startwidth;
            else
                scale = (float) targetHeight / (float) startheight;
        }

        return scale;
    }

    /**
     * Limits the rect size to width/height, swapped for 90/270 degrees.
     */
    static void clampRect(Rect rect, int degree, int width, int height) {
        // Example: degree 90, width 1000, height 750, rect (0,0,800,600). The rect width 800
        // exceeds 750, so right becomes 750; the height 600 is below 1000 and stays. Only right
        // and bottom move; left and top are never changed.
        boolean angleOK = (Math.abs(degree) == 90 || Math.abs(degree) == 270);
        if (angleOK) {
            if (rect.width() > height) rect.right = rect.left + height;
            if (rect.height() > width) rect.bottom = rect.top + width;
        } else {
            if (rect.width() > width) rect.right = rect.left + width;
            if (rect.height() > height) rect.bottom = rect.top + height;
        }
    }

    /**
     * Fits the source aspect ratio into assumeWidth x assumeHeight.
     */
    public static BitmapUtils.Size2 fitSize(int filter, BitmapUtils.Size2 src, int assumeWidth, int assumeHeight) {
        // Keeps the source aspect ratio using integer arithmetic, which truncates. A portrait
        // source fills assumeWidth first and falls back to assumeHeight if the result is too tall;
        // a landscape or square source fills assumeHeight first. Example: src 4000x3000 into
        // 1080x1920: height 1920 gives width 2560, which exceeds 1080, so width becomes 1080 and
        // height 1080 * 3000 / 4000 = 810. A zero source width or height throws
        // ArithmeticException.
        BitmapUtils.Size2 dst = new BitmapUtils.Size2(0, 0);
        // Example: a portrait src 3000x4000 into 1080x1920 gives width 1080 and height 1080 * 4000
        // / 3000 = 1440, which fits within 1920, so no fallback is needed.
        if (src.height > src.width) {
            dst.width = assumeWidth;
            dst.height = dst.width * src.height / src.width;
            if (dst.height > assumeHeight) {
                dst.height = assumeHeight;
                dst.width = dst.height * src.width / src.height;
            }
        } else {
            dst.height = assumeHeight;
            dst.width = dst.height * src.width / src.height;
            if (dst.width > assumeWidth) {
                dst.width = assumeWidth;
                dst.height = dst.width * src.height / src.width;
            }
        }
        return dst;
    }

    /**
     * Returns a mutable ARGB_8888 copy of bitmap. orig is passed to BitmapUtils.recycleBitmap only
     * once the copy exists and only if orig is a different object from bitmap; a failed copy
     * leaves orig untouched. An OutOfMemoryError during the copy is swallowed and null is
     * returned, as it is for a null bitmap. bitmap itself is never recycled here.
     */
    static Bitmap replaceBitmap(Bitmap bitmap, Bitmap orig) {
        Bitmap copy = null;
        if (bitmap != null) {
            try {
                copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError ignore) {
            }
        }
        if (copy != null && orig != bitmap)
            BitmapUtils.recycleBitmap(orig);
        return copy;
    }

    /**
     * Crops the size to whole multiples of width x height with the same factor on both sides.
     */
    static BitmapUtils.Size2 fitCropSize(int oldWidth, int oldHeight, int width, int height, int degree) {
        // Swaps the unit size for 90 or 270 so the multiples are measured against the rotated
        // unit.
        if (Math.abs(degree) == 90 || Math.abs(degree) == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // Integer division rounds each side down to a whole number of units; a zero unit width or
        // height throws ArithmeticException.
        BitmapUtils.Size2 dst = new BitmapUtils.Size2(oldWidth / width * width, oldHeight / height * height);

        int x = (dst.width / width);
        int y = (dst.height / height);

        // Applies the smaller factor to both sides. Example: old 1000x500, unit 300x200, degree 0:
        // rounding gives 900x400, with factors 3 and 2, so width becomes 2 * 300 = 600 and the
        // result is 600x400. A side smaller than one unit gives factor 0, which collapses both
        // sides to 0.
        if (x != y) {
            if (x > y)
                dst.width = y * width;
            else
                dst.height = x * height;
        }

        return dst;
    }

    /**
     * in is original bitmap and may replace after calculation
     */
    static Bitmap scaleBitmap(Bitmap bitmap, int degree) {
        // Rotates through BitmapUtils.rotateAndFlip with no mirroring, even for degree 0. If a
        // different bitmap comes back, the input is passed to BitmapUtils.recycleBitmap, so
        // callers must use only the returned bitmap. A null input gives null.
        if (bitmap == null) return null;
        Bitmap tmp = BitmapUtils.rotateAndFlip(bitmap, degree, 0);
        if (tmp != bitmap) {
            BitmapUtils.recycleBitmap(bitmap);
            bitmap = tmp;
        }
        return bitmap;
    }

    /**
     * in is original bitmap and may replace after calculation
     *
     * @param degree 0, 90, 180, 270
     */
    static Bitmap resizeBitmap(Bitmap bitmap, int degree, int mirror) {
        if (bitmap == null) return null;
        // Skips rotateAndFlip when there is nothing to do and returns the same object, so nothing
        // is recycled; otherwise the same replace-and-recycle rule as in scaleBitmap applies. The
        // mirror value is passed on as given: orientBitmap sends -1 or -2, while applyOrientation
        // hands 1 or 2 to the edit engine.
        if (degree == 0 && mirror == 0) return bitmap;

        Bitmap tmp = BitmapUtils.rotateAndFlip(bitmap, degree, mirror);
        if (tmp != bitmap) {
            BitmapUtils.recycleBitmap(bitmap);
            bitmap = tmp;
        }
        return bitmap;
    }

    /**
     * Decodes the file and applies the EXIF orientation; the bitmap is fitted to the
     * assumed size unless the sample is smaller than it.
     */
    static Bitmap decodeBitmap(String filename, int assumeWidth, int assumeHeight,
                               BitmapUtils.Size2 sample, int orientation) {
        Bitmap mBitmap;

        // The four orientations that turn the image a quarter turn swap the assumed width and
        // height. Fitting is therefore done against the stored, unrotated pixels, and the result
        // matches the assumed size once orientBitmap turns it.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
            int temp = assumeWidth;
            assumeWidth = assumeHeight;
            assumeHeight = temp;
        }

        // A known sample smaller than the assumed size on both sides is decoded at full size,
        // without the memory budget or scaleFit; a null sample takes the budget branch. Both
        // branches use ARGB_8888 when ApplicationUtils.isMultiCoreHighMemory() is true and RGB_565
        // otherwise.
        if (sample != null && sample.width < assumeWidth && sample.height < assumeHeight) {
            Bitmap mFullSize = BitmapUtils.decodeFileWithConfig(filename,
                    ApplicationUtils.isMultiCoreHighMemory()
                            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            // The full-size decode goes straight to orientBitmap, which may recycle it and return
            // a turned copy; if decoding yields null, null passes through and is returned.
            mBitmap = orientBitmap(orientation, mFullSize);
        } else {
            long mAvailableMemory = Runtime.getRuntime().maxMemory();
            // The budget is the smaller of one sixteenth of the heap limit and 4 bytes per pixel
            // of the assumed size. Example: an assumed 1080x1920 needs 1080 * 1920 * 4 = 8,294,400
            // bytes; a 256 MiB heap limit gives a sixteenth of 16,777,216, so the budget is
            // 8,294,400. The pixel product is computed in int before it is widened to long.
            long canUseMemory = Math.min(mAvailableMemory / 16, assumeWidth * assumeHeight * 4);

            Bitmap decode = BitmapUtils.decodeWithBudget(filename, canUseMemory,
                    ApplicationUtils.isMultiCoreHighMemory()
                            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Bitmap resize = null;

            if (decode != null) {
                resize = BitmapUtils.scaleFit(decode, assumeWidth, assumeHeight);
                // Recycles the full decode only when scaleFit returned a different bitmap, so the
                // bitmap kept in resize stays valid. If decoding failed, resize stays null and the
                // method returns null.
                if (decode != resize)
                    decode.recycle();
            }

            mBitmap = orientBitmap(orientation, resize);
        }

        return mBitmap;
    }

    // Rotates/flips the bitmap according to the EXIF orientation.
    private static Bitmap orientBitmap(int orientation, Bitmap resize) {
        // Converts an EXIF orientation into rotateAndFlip arguments and applies them through
        // resizeBitmap, which may recycle the input and return a new bitmap. A null bitmap,
        // NORMAL, UNDEFINED or any unlisted value leaves the bitmap unchanged. TRANSVERSE becomes
        // mirror -2 with 90 degrees, and TRANSPOSE becomes mirror -1 with 90 degrees.
        int degree = 0;
        int mirror = 0;
        if (resize != null && orientation != ExifInterface.ORIENTATION_NORMAL &&
                orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    mirror = -1;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    mirror = -2;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    mirror = -2;
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    mirror = -1;
                    degree = 90;
                    break;
            }

            resize = FilterUtils.resizeBitmap(resize, degree, mirror);
        }
        return resize;
    }

    // Applies the EXIF orientation to the edit engine.
    public static void applyOrientation(EditEngine editEngine, int orientation) {
        int degree = 0;
        int mirror = 0;
        // A null engine is ignored. Unlike orientBitmap, this method uses positive mirror codes: 1
        // for a horizontal flip and 2 for a vertical flip, the same numbering as the mirror cases
        // in rotateRect. Unlisted orientations leave both values at 0, and nothing is called.
        if (editEngine != null) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    mirror = 1;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    mirror = 2;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degree = 90;
                    mirror = 2;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degree = 90;
                    mirror = 1;
                    break;
            }

            // The rotation is sent before the flip, so for TRANSVERSE and TRANSPOSE the engine
            // receives rotate(90) followed by flip(2) or flip(1).
            if (degree != 0) editEngine.rotate(degree);
            if (mirror != 0) editEngine.flip(mirror);
        }
    }

    /**
     * Calculate the mid point of two points
     */
    public static PointF midpoint(PointF a, PointF b) {
        // Averages each coordinate; for example, (0,0) and (4,2) give (2,1). Null points throw
        // NullPointerException.
        float x = a.x + b.x;
        float y = a.y + b.y;
        return new PointF(x / 2, y / 2);
    }

    /**
     * Calculate the angle (in radians) at (cr0x, cr0y) between the points
     * (cr1x, cr1y) and (dr1x, dr1y); 0 if either point equals the vertex.
     */
    public static float angleBetween(float cr0x, float cr0y, float cr1x, float cr1y, float dr1x, float dr1y) {
        // The second leg starts at the first point itself, so endsqr is the squared distance
        // between the two outer points.
        float dr0x = cr1x;
        float dr0y = cr1y;
        float endsqr = (dr1x - dr0x) * (dr1x - dr0x) + (dr1y - dr0y) * (dr1y - dr0y);
        float cdistsqr = (cr0x - cr1x) * (cr0x - cr1x) + (cr0y - cr1y) * (cr0y - cr1y);
        float cenddistsqr = (cr0x - dr1x) * (cr0x - dr1x) + (cr0y - dr1y) * (cr0y - dr1y);
        float rotate;
        // Guards against the division by zero that a zero-length leg would cause.
        if (cdistsqr == 0 || cenddistsqr == 0) {
            rotate = 0;
        } else {
            // Applies the law of cosines: with squared leg lengths a² and b² and squared opposite
            // side c², cos = (a² + b² - c²) / (2ab). Example: vertex (0,0) with points (1,0) and
            // (0,1) gives (1 + 1 - 2) / 2 = 0, so the angle is π/2 ≈ 1.5708.
            double cosine = (cdistsqr + cenddistsqr - endsqr) / (2 * Math.sqrt(cdistsqr * cenddistsqr));
            // Float rounding can push the ratio slightly past ±1, where Math.acos returns NaN;
            // clamping keeps the result in [0, π]. The angle is unsigned, so it does not show
            // which side the second point lies on.
            if (cosine > 1)
                cosine = 1;
            else if (cosine < -1)
                cosine = -1;
            rotate = (float) Math.acos(cosine);
        }
        return rotate;
    }
}
