/*
 * Holds the app's filter catalogue in static state: a fixed preset table plus filters from
 * downloaded packages, indexed by id, by group type and by position in a grid of four cells per
 * row. The static initializer runs initGroups, which loads the presets, asset paths, group records
 * and labels, and then reloadDownloaded, which inserts downloaded filters right after the None
 * entry. setGroupId stores the selected group in preferences and rebuilds currentList, which the
 * position getters and the next, previous and random pickers all read. computeItemOffset turns an
 * effect into a grid cell from effectList and groupInfos, and the loaders turn mapped asset images
 * into bitmaps or raw pixel chunks.
 */
package com.garnobex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.database.MediaCache;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import milero.activity.R;
import milero.activity.WSApplication;

public final class EffectManager {

	/**
	 * Group records keyed by group type: the eight built-in types 10102 to 10109, plus 12000 +
	 * package id for each downloaded package that has files. Its size is the group count that
	 * computeItemOffset works with.
	 */
	public static HashMap<Integer, FilterRecord> groupInfos = new HashMap<Integer, FilterRecord>();
	/**
	 * Filled by initGroupLabels with group-label string resource to group type, the reverse
	 * direction of typeStringByTypeId; both also cover all (10000) and favorites (11000).
	 */
	public static SparseIntArray typeIdByStringRes = new SparseIntArray();
	public static SparseIntArray typeStringByTypeId = new SparseIntArray();
	/**
	 * Grid cell offset of each group's first cell, keyed by group type and written by
	 * computeItemOffset. Entries from earlier calls stay unless overwritten, and an unknown type
	 * reads as 0.
	 */
	public static SparseIntArray groupOffsets = new SparseIntArray();

	/**
	 * Keyed by group slot, 0 upward in display order: indexStarts is the group's first index in
	 * effectList, groupCounts its number of entries and groupTypes its group type, all written by
	 * computeItemOffset.
	 */
	public static SparseIntArray indexStarts = new SparseIntArray();
	public static SparseIntArray groupCounts = new SparseIntArray();
	public static SparseIntArray groupTypes = new SparseIntArray();

	/**
	 * Relative folder of the bundled L4L filter files; preset entries append a .flt name to it.
	 */
	public static String l4lDir = "NewFilters" + File.separator
			+ "L4L" + File.separator;
	public static String frameDir = "frame" + File.separator;

	private static final Random random = new Random();

	/**
	 * Built-in filters in display order. Entry 0 is the None filter (id 0, group 10102), which
	 * lists put first and the pickers skip. Entries of one group type sit next to each other,
	 * which computeItemOffset needs in order to find group boundaries by a change of category.
	 * Each entry gives an id, a string resource, a name, an icon file and a group type, and L4L
	 * entries add a .flt path under l4lDir. The zodiac and planet entries at the end also carry
	 * 10109, so they belong to the funny group.
	 */
	public final static FilterItem[] presets = new FilterItem[] {
			new FilterItem(0, R.string.f_none, "None", "filter_none.png",
					10102, false, "", false),

			// 美肤
			new FilterItem(153,
					R.string.beauty_holiday, "假日", "holiday.png", 10102, false),
			new FilterItem(108,
					R.string.beauty_betterskin, "魔力", "foundation.png", 10102, false),
			new FilterItem(69,
					R.string.beauty_youthfresh, "小清新", "freshness.png", 10102,
					false),
			new FilterItem(70,
					R.string.beauty_whitening, "美白", "whitening.png", 10102,
					false),
			new FilterItem(103,
					R.string.beauty_skinshallow, "素颜", "Shallow.png", 10102,
					false),
			new FilterItem(5,
					R.string.beauty_exposure, "牛奶色", "exposure.png", 10102,
					false),
			new FilterItem(104,
					R.string.beauty_beautify, "唯美", "sweet.png", 10102, false),
			new FilterItem(107, R.string.beauty_fuzzy,
					"萌主", "fuzzy.png", 10102, false),
			// 复古
			new FilterItem(4103,
					R.string.retro_coral, "玫红", "Coral.png", 10103, false,
					l4lDir + "coral2.flt", false),
			new FilterItem(154,
					R.string.retro_freshnew, "午后", "FRESH_NEW.png", 10103,
					false, null, false),

			new FilterItem(4101, R.string.retro_lg,
					"炭灰", "Lg.png", 10103, false, l4lDir + "lg2.flt", false),
			new FilterItem(4099,
					R.string.retro_lemon, "柠檬", "Lemon.png", 10103, false,
					l4lDir + "lemon2.flt", false),
			new FilterItem(4104, R.string.retro_film,
					"岁月", "Film.png", 10103, false, l4lDir + "film2.flt",
					false),
			new FilterItem(145,
					R.string.retro_tonepurplegreen, "宁静", "PURPLEGREEN.png",
					10103, false, null, false),
			new FilterItem(55,
					R.string.retro_cinnamon, "夜色", "KCinnamon.png", 10103,
					false, null, false),
			new FilterItem(4108,
					R.string.retro_mocha, "摩卡", "Mocha.png", 10103, false,
					l4lDir + "Mocha2.flt", false),
			new FilterItem(148,
					R.string.retro_tonebluegreen, "森林", "BLUEGREEN.png", 10103,
					false, null, false),
			new FilterItem(4107,
					R.string.retro_indigo, "靛蓝", "Indigo.png", 10103, false,
					l4lDir + "Indigo2.flt", false),

			new FilterItem(4097, R.string.retro_glow,
					"晚霞", "Glow.png", 10103, false, l4lDir + "glow2.flt",
					false),
			new FilterItem(4106,
					R.string.retro_dpurple, "暗紫", "D_Purple.png", 10103, false,
					l4lDir + "D-Purple2.flt", false),
			new FilterItem(4098,
					R.string.retro_afternoon, "薰衣草", "Like4like.png", 10103,
					false, l4lDir + "like4like2.flt", false),
			new FilterItem(146,
					R.string.retro_tonebrowngreen, "栗色", "BROWNGREEN.png",
					10103, false, null, false),

			new FilterItem(4102, R.string.retro_jade,
					"薄荷", "Jade.png", 10103, false, l4lDir + "jade2.flt",
					false),
			new FilterItem(4100,
					R.string.retro_laguna, "蓝莓", "Laguna.png", 10103, false,
					l4lDir + "laguna2.flt", false),
			new FilterItem(4109,
					R.string.retro_emerald, "祖母绿", "Emerald.png", 10103,
					false, l4lDir + "Emerald2.flt", false),
			new FilterItem(147,
					R.string.retro_tonebrowngray, "雾霭", "BROWNGRAY.png", 10103,
					false, null, false),
			new FilterItem(4105,
					R.string.retro_firefly, "萤光", "Firefly.png", 10103, false,
					l4lDir + "Firefly2.flt", false),

			// 经典
			new FilterItem(52,
					R.string.e_crosspro, "CrossPro", "cross_process.png", 10104,
					false),
			new FilterItem(72,
					R.string.e_bluetears, "深蓝泪雨", "blue_tears.png", 10104, false),
			new FilterItem(2209,
					R.string.e_september, "秋语", "september.png", 10104, false),
			new FilterItem(135, R.string.e_gloaming,
					"暮色", "gloaming.png", 10104, false),
			new FilterItem(49, R.string.e_japanese,
					"日系", "japanese.png", 10104, false),
			new FilterItem(79,
					R.string.e_ct_zhoutian, "太阳花", "sunflower.png", 10104, false),
			new FilterItem(73,
					R.string.e_purplelove, "紫色迷情", "purple_love.png", 10104,
					false),
			new FilterItem(134, R.string.e_delight,
					"喜悦", "delight.png", 10104, false),
			new FilterItem(2211, R.string.e_romantic,
					"浪漫", "romantic.png", 10104, false),
			new FilterItem(74, R.string.e_oldphoto_hj,
					"后院时光", "backyard.png", 10104, false),
			new FilterItem(2216,
					R.string.e_garden, "花园", "Garden.png", 10104, false),
			new FilterItem(100,
					R.string.e_bw_oldyellow, "童年", "childhood2.png", 10104, false),
			new FilterItem(31,
					R.string.e_chocolate, "巧克力", "chocolate.png", 10104, false),
			new FilterItem(32, R.string.e_wheat,
					"泛黄记忆", "wheat.png", 10104, false),
			new FilterItem(56, R.string.e_xpro,
					"XPRO", "xpro.png", 10104, false),
			new FilterItem(48, R.string.e_siena,
					"记忆往事", "siena.png", 10104, false),
			new FilterItem(47, R.string.e_70s,
					"金色年华", "70s.png", 10104, false),
			new FilterItem(44, R.string.e_oldmovie,
					"老电影", "old_movie.png", 10104, false),
			new FilterItem(45, R.string.e_1839,
					"老照片", "1839.png", 10104, false),
			new FilterItem(101,
					R.string.e_kbwoldnoise, "老电视", "Old_TV.png", 10104, false),

			// LOMO
			new FilterItem(68,
					R.string.e_japanlomo, "紫调Lomo", "purple_lomo.png", 10105,
					false),
			new FilterItem(2197, R.string.e_vintage,
					"陈酿", "vintage.png", 10105, false),
			new FilterItem(155, R.string.e_aegean,
					"爱琴海", "aegean.png", 10105, false),

			new FilterItem(156, R.string.e_chaplin,
					"卓别林", "chaplin.png", 10105, false),
			new FilterItem(71,
					R.string.e_fehlingstyle, "胶片", "fehling.png", 10105, false),

			new FilterItem(2198, R.string.e_retro, "怀旧",
					"retro.png", 10105, false),
			new FilterItem(157, R.string.e_western,
					"西部片", "western.png", 10105, false),
			new FilterItem(50,
					R.string.e_lomocyan, "青调Lomo", "cyan.png", 10105, false),
			new FilterItem(98,
					R.string.e_kbwvignette, "风暴", "Storm.png", 10105, false),
			// 黑白
			new FilterItem(95,
					R.string.e_kbwlikenew, "标准", "Normal.png", 10106, false),
			new FilterItem(99,
					R.string.e_kbwoldwhite, "强烈", "Strong.png", 10106, false),
			new FilterItem(11,
					R.string.e_grayscale, "灰色世界", "gray_scale.png", 10106, false),
			new FilterItem(97,
					R.string.e_bw_oldcyan, "往事", "worldwar_ii.png", 10106, false),

			// 城市
			new FilterItem(78, R.string.e_ct_cushan,
					"明尼苏达", "Minnesota.png", 10107, false),
			new FilterItem(2207, R.string.e_nevada,
					"内华达", "nevada.png", 10107, false),
			new FilterItem(2208, R.string.e_florida,
					"佛罗里达", "florida.png", 10107, false),
			new FilterItem(2212, R.string.e_arizona,
					"亚利桑那", "arizona.png", 10107, false),
			new FilterItem(2214, R.string.e_texas, "德克萨斯",
					"Texas.png", 10107, false),
			new FilterItem(51, R.string.e_moive, "梦巴黎",
					"movie.png", 10107, false),
			new FilterItem(30, R.string.e_brown, "古罗马",
					"brown.png", 10107, false),

			// 艺术
			new FilterItem(1040, R.string.e_neon_c,
					"彩铅画Ⅰ", "neon_c.png", 10108, false),
			new FilterItem(1039, R.string.e_neon_b,
					"彩铅画Ⅱ", "neon_b.png", 10108, false),
			new FilterItem(1028, R.string.e_sketch,
					"素描Ⅰ", "sketch.png", 10108, false),

			new FilterItem(1038, R.string.e_sketch_b,
					"素描Ⅱ", "sketch_b.png", 10108, false),
			new FilterItem(65, R.string.e_seasons,
					"四季", "seasons_v.png", 10108, false),
			new FilterItem(123, R.string.e_rainbow2,
					"彩虹", "rainbow2.png", 10108, false),
			new FilterItem(12, R.string.e_binary,
					"版画", "binary.png", 10108, false),
			new FilterItem(59, R.string.e_ink, "水墨",
					"ink.png", 10108, false),
			new FilterItem(67, R.string.e_tri, "分色",
					"posterize.png", 10108, false),
			new FilterItem(142,
					R.string.e_yellow_poster, "希望", "yellow_poster.png", 10108, false),
			new FilterItem(143,
					R.string.e_pink_poster, "纯真", "pink_poster.png", 10108, false),
			new FilterItem(144,
					R.string.e_cold_poster, "冷静", "cold_poster.png", 10108, false),
			new FilterItem(1029, R.string.e_neon, "霓虹",
					"neon.png", 10108, false),
			new FilterItem(15, R.string.e_thermal,
					"热感", "thermal.png", 10108, false),
			new FilterItem(13, R.string.e_x_rays,
					"X透视", "x_rays.png", 10108, false),
			new FilterItem(14,
					R.string.e_negative, "反转片", "negative.png", 10108, false),
			new FilterItem(16, R.string.e_tritone,
					"三原色", "tritone.png", 10108, false),
			new FilterItem(17,
					R.string.e_tritone_b, "黄青紫", "tritone_b.png", 10108, false),

			new FilterItem(2222, R.string.e_beach, "海滩",
					"beach.png", 10108, false),
			new FilterItem(2072,
					R.string.e_blue_explosion, "夏日晨光", "aurora.png", 10108, false),
			new FilterItem(2100,
					R.string.e_starlight, "星光熠熠", "starlight.png", 10108, false),
			// 趣味
			new FilterItem(1054,
					R.string.e_fish_eye, "鱼眼", "fish_eye.png", 10109, false),
			new FilterItem(23,
					R.string.e_mirror_x, "左右对称", "mirror_x.png", 10109, false),
			new FilterItem(22,
					R.string.e_mirror_y, "上下对称", "mirror_y.png", 10109, false),
			new FilterItem(1033,
					R.string.e_enlarge, "面部膨胀", "enlarge.png", 10109, false),
			new FilterItem(1034, R.string.e_narrow,
					"面部凹陷", "narrow.png", 10109, false),
			new FilterItem(20, R.string.e_flip_x,
					"左右翻转", "flip_x.png", 10109, false),
			new FilterItem(19, R.string.e_flip_y,
					"上下翻转", "flip_y.png", 10109, false),
			new FilterItem(21, R.string.e_flip_a,
					"全翻转", "flip_a.png", 10109, false),
			// 星座
			new FilterItem(4201, R.string.aquarius,
					"水瓶", "Aquarius.png", 10109, false, l4lDir + "Aquarius.flt",
					false),
			new FilterItem(4202, R.string.leo, "狮子",
					"Leo.png", 10109, false, l4lDir + "Leo.flt", false),
			new FilterItem(4203, R.string.libra, "天秤",
					"Libra.png", 10109, false, l4lDir + "Libra.flt", false),
			new FilterItem(4204, R.string.taurus, "金牛",
					"Taurus.png", 10109, false, l4lDir + "Taurus.flt", false),

			new FilterItem(4196, R.string.gchannel,
					"金星", "gchannel.png", 10109, false, l4lDir + "Venus2.flt",
					false),
			new FilterItem(4197, R.string.e_kcold,
					"天王星", "e_kcold.png", 10109, false, l4lDir
							+ "Uranus2.flt", false),
			new FilterItem(4198, R.string.e_khot, "火星",
					"e_khot.png", 10109, false, l4lDir + "Mars2.flt", false),
			new FilterItem(4199,
					R.string.e_kpurple, "水星", "e_kpurple.png", 10109, false,
					l4lDir + "Mercury2.flt", false),
			new FilterItem(4200,
					R.string.e_kyellow, "土星", "e_kyellow.png", 10109, false,
					l4lDir + "Saturn2.flt", false),
			new FilterItem(4205, R.string.pluto,
					"冥王星", "Pluto.png", 10109, false, l4lDir + "Pluto.flt", false) };

	/**
	 * Tilt-shift filters are registered only in effectById, never in effectList. List scans such
	 * as findEffectById, getGroupOf and the grid math therefore don't see them, while
	 * getEffectById and isNotTiltShift do.
	 */
	private static final FilterItem[] tiltShiftEffects= new FilterItem[] {
		new FilterItem(1041, R.string.e_tlitshift,
				"移轴", "")
	};

	/**
	 * Master list in display order: None, then downloaded filters, then presets. currentList is
	 * the view for the selected group, downloadedEffects holds the entries reloadDownloaded
	 * manages, and groupNames maps package id to package title.
	 */
	protected static ArrayList effectList = new ArrayList();
	/**
	 * Id lookups: effectById covers presets, tilt-shift and downloaded filters, and assetPathById
	 * holds the asset image that loadRawImage and loadBitmap use for a few ids.
	 */
	protected static SparseArray effectById = new SparseArray();
	protected static SparseArray assetPathById = new SparseArray();
	public static ArrayList currentList = new ArrayList();
	public static ArrayList downloadedEffects = new ArrayList();
	public static SparseArray groupNames = new SparseArray();

	static {
		// initGroups must run first because it puts the None entry into effectList, and
		// reloadDownloaded inserts at index 1, which an empty ArrayList rejects with an
		// IndexOutOfBoundsException.
		EffectManager.initGroups();
		EffectManager.reloadDownloaded();
	}

	/**
	 * Returns the grid cell where the row holding effectId starts, in a grid of four cells per row
	 * with a header row above each group. It first fixes the slot order (package one, the other
	 * downloaded packages, then the eight built-in groups). It then finds each group's start in
	 * effectList by where the category changes, counts its entries, and adds rounded-up rows to
	 * get each group's offset. Finally it adds the effect's row within its group. An unknown
	 * effectId falls back to index 0 through indexInList.
	 */
	public static int computeItemOffset(boolean isNeedNone, int effectType,
			int effectId) {
		boolean hasPackageOne = MediaCache.getInstance().hasPackageOneFilters();
		int firstBuiltInSlot = 0;
		int slot;
		// Package one, when present, takes slot 0, and slot then marks where the other downloaded
		// packages go.
		if (hasPackageOne) {
			firstBuiltInSlot++;
			slot = 0 + 1;
			groupTypes.put(slot - 1, 12001);
		} else {
			slot = 0;
		}

		// Built-in groups start after every downloaded package slot. For example, with package one
		// and two other packages, firstBuiltInSlot is 1 + 2 = 3 and the built-ins occupy slots 3
		// to 10.
		firstBuiltInSlot += MediaCache.getInstance().getDownloadedPackages().size();
		for (Iterator iterator = MediaCache.getInstance()
				.getDownloadedPackages().entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Integer packageId = (Integer) entry.getKey();

			groupTypes.put(slot++, 12000 + packageId);
		}

		groupTypes.put(firstBuiltInSlot + 0, 10102);
		groupTypes.put(firstBuiltInSlot + 1, 10103);
		groupTypes.put(firstBuiltInSlot + 2, 10104);
		groupTypes.put(firstBuiltInSlot + 3, 10105);
		groupTypes.put(firstBuiltInSlot + 4, 10106);
		groupTypes.put(firstBuiltInSlot + 5, 10107);
		groupTypes.put(firstBuiltInSlot + 6, 10108);
		groupTypes.put(firstBuiltInSlot + 7, 10109);

		// The group count comes from groupInfos, so groupTypes is expected to hold a type for each
		// slot below it, and effectList that many runs of one category.
		int groupCount = groupInfos.size();

		indexStarts.clear();

		// When isNeedNone is true the first group starts at index 1, past the None entry;
		// otherwise it starts at 0.
		indexStarts.put(0, (isNeedNone ? 1 : 0));

		// The scan starts one past group 0's start. It records as the next group's start each
		// index whose category differs from the entry before, and stops once groupCount starts are
		// known. With isNeedNone false, the change at index 1 from None to the next entry is not
		// taken as a boundary.
		int pos = indexStarts.get(0) + 1;
		int group = 1;
		while (pos < effectList.size()) {
			if (((isNeedNone) || (pos != 1)) && (indexStarts.get(group) == 0)
					&& (((FilterItem) effectList.get(pos - 1)).category != Integer
							.valueOf(((FilterItem) effectList.get(pos)).category)
							.intValue())) {
				indexStarts.put(group, pos);
				group++;
			}
			if (group == groupCount) {
				break;
			}
			pos++;
		}
		// Each group's count is the gap to the next group's start, and the last group runs to the
		// end of effectList. For example, starts 1, 9 and 30 give counts 8 and 21 for the first
		// two groups.
		int groupIndex = 0;
		while (groupIndex < groupCount - 1) {
			int nextStart = indexStarts.get(groupIndex + 1);
			int start = indexStarts.get(groupIndex);
			groupCounts.put(groupIndex, nextStart - start);
			groupIndex++;
		}

		groupCounts.put(groupIndex, effectList.size() - indexStarts.get(groupIndex));

		int offset = 0;

		// Worked numbers: a group of 8 entries ends on a full row, so the next group starts (8 / 4
		// + 1) * 4 = 12 cells later. A group of 9 needs a partial row as well, so the next one
		// starts (9 / 4 + 2) * 4 = 16 cells later.
		for (int index = 0; index < groupCount; index++) {
			int scrollId = groupTypes.get(index);
			if (index == 0) {
				groupOffsets.put(scrollId, 0);
			} else {
				// each group takes whole rows of 4 plus one header row
				if (groupCounts.get(index - 1) % 4 == 0) {
					offset = offset + (groupCounts.get(index - 1) / 4 + 1) * 4;
				} else {
					offset = offset + (groupCounts.get(index - 1) / 4 + 2) * 4;
				}
				groupOffsets.put(scrollId, offset);
			}
		}

		// The effect's distance from its group's start is rounded down to a multiple of 4, so the
		// result is the first cell of its row. For example, an effect 5 entries into a group whose
		// offset is 28 gives 28 + 4 = 32. If effectType matches no slot, the row part stays 0 and
		// only the stored offset for that type is returned.
		int effectIndex = indexInList(effectList, effectId);
		int offsetLeft = groupOffsets.get(effectType);
		int countOffset = 0;
		for (int idx = 0; idx < groupCount; idx++) {
			int type = groupTypes.get(idx);
			if (type == effectType) {
				countOffset = effectIndex - indexStarts.get(idx);
				break;
			}
		}
		return offsetLeft + countOffset / 4 * 4;
	}

	/**
	 * Fills the built-in group records, effectList and effectById from presets, then the
	 * tilt-shift ids, the asset image paths and the group labels, and finally applies the stored
	 * group.
	 */
	private static void initGroups() {
		groupInfos
				.put(10102, new FilterRecord(10102, R.string.type_beauty,
						R.drawable.group_magic_skin));
		groupInfos
				.put(10103, new FilterRecord(10103, R.string.type_retro,
						R.drawable.group_magic_skin));
		groupInfos.put(10104, new FilterRecord(10104, R.string.type_classics,
				R.drawable.group_magic_skin));
		groupInfos.put(10105, new FilterRecord(10105, R.string.type_lomo,
				R.drawable.group_magic_skin));
		groupInfos.put(10106, new FilterRecord(10106, R.string.type_black_write,
				R.drawable.group_magic_skin));
		groupInfos.put(10107, new FilterRecord(10107, R.string.type_city,
				R.drawable.group_magic_skin));
		groupInfos.put(10108, new FilterRecord(10108, R.string.type_art,
				R.drawable.group_magic_skin));
		groupInfos.put(10109, new FilterRecord(10109, R.string.type_funny,
				R.drawable.group_magic_skin));
		// Presets go into effectList in array order, which fixes the display order and keeps None
		// at index 0.
		int i = 0;
		while (i < presets.length) {
			effectList.add(presets[i]);
			effectById.put(presets[i].id, presets[i]);
			i++;
		}
		i = 0;
		while (i < tiltShiftEffects.length) {
			effectById.put(tiltShiftEffects[i].id, tiltShiftEffects[i]);
			i++;
		}
		// Only these ids have a bundled image for loadRawImage and loadBitmap; several ids share
		// one file.
		assetPathById.put(2074, "effect/pf_bubble2.png");
		assetPathById.put(2097, "effect/pf_lightning1.png");
		assetPathById.put(2072, "effect/color_explosion.png");
		assetPathById.put(2100, "effect/pf_star_light1.png");
		assetPathById.put(2197, "effect/dark.png");
		assetPathById.put(2198, "effect/dark.png");
		assetPathById.put(2207, "effect/ColorTuneCircle01.png");
		assetPathById.put(2208, "effect/ColorTuneCircle01.png");
		assetPathById.put(2209, "effect/ColorTuneCircle01.png");
		assetPathById.put(2211, "effect/ColorTuneCircle01.png");
		assetPathById.put(2212, "effect/ColorTuneCircle01.png");
		assetPathById.put(2214, "effect/ColorTuneCircle01.png");
		assetPathById.put(2216, "effect/ColorTuneCircle01.png");
		assetPathById.put(2222, "effect/BeachVintage.png");

		// Writes back the stored effect type, or 0 when none is stored, so the key is present
		// afterwards.
		PrefsUtil.putInt("effect_type_id", PrefsUtil.getInt("effect_type_id", 0));
		initGroupLabels();
		// Restores the stored group, default 10102, which also builds currentList from it.
		setGroupId(PrefsUtil.getInt("effect_group_id", 10102));
	}

	/**
	 * Clears the selected flag on every entry of effectList; entries held only in effectById, such
	 * as tilt-shift, keep theirs.
	 */
	public static void clearEffectFlags() {
		if (effectList != null) {
			int i = 0;
			while (i < effectList.size()) {
				FilterItem filterItem = (FilterItem) effectList.get(i);
				filterItem.setSelected(false);
				i++;
			}
		}
	}

	/**
	 * Rebuilds the downloaded filters from MediaCache. It drops the previous ones from effectList,
	 * registers package 1 and then every downloaded package, inserts them all after the None entry
	 * and rebuilds currentList. Running it again replaces rather than duplicates the downloaded
	 * entries in effectList. In effectById, old entries are overwritten by id but not removed.
	 */
	public static synchronized void reloadDownloaded() {
		// Filters of package 1
		effectList.removeAll(downloadedEffects);
		downloadedEffects.clear();
		List<String> onePackageFileNameList = MediaCache.getInstance()
				.getFilterFileNames(1);
		List<String> onePackageTitleList = MediaCache.getInstance()
				.getFilterTitles(1);
		// A package 1 filter is added only when its zip under filtersDir/1/filter_1 is reported
		// complete. Its id is 4316 + index, so the third file gets 4318. The boolean passed last
		// is the preference stored under that id as text, default true.
		for (int idx = 0; idx < onePackageFileNameList.size(); idx++) {
			String fileName = onePackageFileNameList.get(idx);
			if (ApplicationUtils.isFileComplete(fileName, MediaFiles
					.getFiltersDir()
					+ "1"
					+ File.separator
					+ "filter_1"
					+ File.separator + fileName + ".zip")) {
				String fltPath = MediaFiles.getFiltersDir() + "1"
						+ File.separator + "filter_1" + File.separator
						+ onePackageFileNameList.get(idx);
				FilterItem filterItem = new FilterItem(idx + 4316,
						onePackageTitleList.get(idx), fltPath + ".png", 12001,
						false, fltPath + ".flt", PrefsUtil.getBoolean(""
								+ (idx + 4316), true));
				downloadedEffects.add(filterItem);
				effectById.put(filterItem.id, filterItem);
			}
			// The package 1 group record and name come from the first file name, whether or not
			// that file passed the completeness check.
			if (idx == 0) {
				String groupTitle = MediaCache.getInstance().getPackageTitle(1);
				String groupFilePath = MediaFiles.getFiltersDir() + "1"
						+ File.separator + "filter_1" + File.separator
						+ onePackageFileNameList.get(0);
				groupInfos.put(12001, new FilterRecord(12001, groupTitle,
						groupFilePath + ".png"));
				groupNames.put(1, groupTitle);
			}
		}

		// Filters of the other downloaded packages
		Set packageEntries = MediaCache.getInstance().getDownloadedPackages()
				.entrySet();
		Iterator iterator = packageEntries.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Integer packageId = (Integer) entry.getKey();
			String packageTitle = (String) entry.getValue();
			groupNames.put(packageId, packageTitle);

			List fileNames = MediaCache.getInstance().getFilterFileNames(
					packageId);
			List titles = MediaCache.getInstance().getFilterTitles(packageId);
			// Other packages get no completeness check. Their ids are packageId * 20 + 4296 +
			// index: package 3, index 2 gives 60 + 4296 + 2 = 4358. That leaves 20 ids per package
			// and yields the same 4316 + index as above for package 1.
			for (int idx = 0; idx < fileNames.size(); idx++) {
				String fltPath = MediaFiles.getFiltersDir() + packageId
						+ File.separator + "filter_" + packageId
						+ File.separator + (String) fileNames.get(idx);
				int fltId = packageId.intValue() * 20 + 4296 + idx;
				FilterItem filterItem = new FilterItem(fltId,
						(String) titles.get(idx), fltPath + ".png",
						12000 + packageId.intValue(), false, fltPath + ".flt",
						PrefsUtil.getBoolean("" + fltId, true));
				downloadedEffects.add(filterItem);
				effectById.put(filterItem.id, filterItem);
			}

			// A package with no files still gets a name in groupNames but no group record, so it
			// is not counted as a group.
			if (fileNames.size() > 0) {
				String groupKey = MediaFiles.getFiltersDir() + packageId
						+ File.separator + "filter_" + packageId
						+ File.separator + (String) fileNames.get(0);
				groupInfos.put(12000 + packageId.intValue(), new FilterRecord(
						12000 + packageId.intValue(), packageTitle, groupKey
								+ ".png"));
			}
		}
		// Index 1 puts downloaded filters right after None and before every preset. This matches
		// the slot order computeItemOffset uses, where downloaded package groups precede the
		// built-in ones.
		effectList.addAll(1, downloadedEffects);
		setGroupId(PrefsUtil.getInt("effect_group_id", 10102));
	}

	/**
	 * Removes the downloaded filters and restores the built-in groups.
	 */
	public static void removeDownloaded() {
		// Does nothing when no downloaded filters are loaded. A stored effect type from 4297 to
		// 8191, the range holding the downloaded ids, is reset to 0 and the group to beauty,
		// because that filter is about to leave the lists.
		if (downloadedEffects.size() > 0) {
			int oldEffectType = PrefsUtil.getInt("effect_type_id", 0);
			if ((oldEffectType > 4296) && (oldEffectType < 8192)) {
				PrefsUtil.putInt("effect_type_id", 0);
				setGroupId(10102);
			}
			// Then drops the downloaded entries and rebuilds currentList, and resets groupInfos
			// and effectById to the built-in contents. groupNames keeps the package titles.
			effectList.removeAll(downloadedEffects);
			downloadedEffects.clear();
			updateCurrentList(getGroupId());
			groupInfos.clear();
			groupInfos
					.put(10102, new FilterRecord(10102, R.string.type_beauty,
							R.drawable.group_magic_skin));
			groupInfos
					.put(10103, new FilterRecord(10103, R.string.type_retro,
							R.drawable.group_magic_skin));
			groupInfos.put(10104, new FilterRecord(10104, R.string.type_classics,
					R.drawable.group_magic_skin));
			groupInfos.put(10105, new FilterRecord(10105, R.string.type_lomo,
					R.drawable.group_magic_skin));
			groupInfos.put(10106, new FilterRecord(10106, R.string.type_black_write,
					R.drawable.group_magic_skin));
			groupInfos.put(10107, new FilterRecord(10107, R.string.type_city,
					R.drawable.group_magic_skin));
			groupInfos.put(10108, new FilterRecord(10108, R.string.type_art,
					R.drawable.group_magic_skin));
			groupInfos.put(10109, new FilterRecord(10109, R.string.type_funny,
					R.drawable.group_magic_skin));
			effectById.clear();
			for (int i = 0; i < presets.length; i++) {
				effectById.put(presets[i].id, presets[i]);
			}

			for (int i = 0; i < tiltShiftEffects.length; i++) {
				effectById.put(tiltShiftEffects[i].id, tiltShiftEffects[i]);
			}
		}
	}

	/**
	 * Returns the stored package title for a package id, or null when none was registered.
	 */
	public static String getGroupName(int id) {
		return (String) groupNames.get(id);
	}

	/**
	 * Returns the entry's code field, or an empty string for an unknown id.
	 */
	public static String getEffectFileName(int id) {
		if ((effectById == null) || (effectById.get(id) == null))
			return "";
		return ((FilterItem) effectById.get(id)).code;
	}

	public static int getCurrentCount() {
		return currentList.size();
	}

	/**
	 * Maps group-label string resources to group types, and group types to the text resources
	 * shown for them. Favorites and all use different resources in each direction.
	 */
	private static void initGroupLabels() {
		typeIdByStringRes.put(R.string.type_beauty, 10102);
		typeIdByStringRes.put(R.string.type_retro, 10103);
		typeIdByStringRes.put(R.string.type_classics, 10104);
		typeIdByStringRes.put(R.string.type_lomo, 10105);
		typeIdByStringRes.put(R.string.type_black_write, 10106);
		typeIdByStringRes.put(R.string.type_city, 10107);
		typeIdByStringRes.put(R.string.type_art, 10108);
		typeIdByStringRes.put(R.string.type_funny, 10109);
		typeIdByStringRes.put(R.string.effect_favorite, 11000);
		typeIdByStringRes.put(R.string.effect_all, 10000);

		typeStringByTypeId.put(10102, R.string.type_beauty);
		typeStringByTypeId.put(10103, R.string.type_retro);
		typeStringByTypeId.put(10104, R.string.type_classics);
		typeStringByTypeId.put(10107, R.string.type_city);
		typeStringByTypeId.put(10105, R.string.type_lomo);
		typeStringByTypeId.put(10106, R.string.type_black_write);
		typeStringByTypeId.put(10108, R.string.type_art);
		typeStringByTypeId.put(10109, R.string.type_funny);
		typeStringByTypeId.put(11000, R.string.favorite_effect_text);
		typeStringByTypeId.put(10000, R.string.all_effect_text);
	}

	/**
	 * Rebuilds currentList for a group type: 10000 gives a copy of effectList, 11000 the favorites
	 * with None first, and any other type None followed by that group's entries. The loop skips id
	 * 0 because None also has group 10102 and was already added. The first two cases assign a new
	 * list object, so a reference to currentList taken before the call stops following it.
	 */
	public static void updateCurrentList(int type) {
		currentList.clear();
		currentList.add(presets[0]);
		if (type == 10000) {
			currentList = (ArrayList) effectList.clone();
		} else if (type == 11000) {
			currentList = (ArrayList) getFavoriteList(true);
		} else {
			for (int i = 0; i < effectList.size(); i++) {
				FilterItem filterItem = (FilterItem) effectList.get(i);
				if ((filterItem.getCategory() == type)
						&& (filterItem.getId() != 0)) {
					currentList.add(filterItem);
				}
			}
		}
	}

	/**
	 * For tab 10000, returns a copy of effectList without the None entry unless effectMode is 10.
	 * In mode 10, None keeps its place and takes the group of the entry after it, which changes
	 * the shared presets[0] object itself. Tab 11000 returns favorites without None, and any other
	 * tab an empty list.
	 */
	public static List<FilterItem> getListForTab(int effectTab, int effectMode) {
		List<FilterItem> list = new ArrayList<FilterItem>();
		if (effectTab == 10000) {
			list = (ArrayList) effectList.clone();
			if (effectMode != 10) {
				list.remove(presets[0]);
			} else {
				list.get(0).setCategory(
						list.get(1).getCategory());
			}
		} else if (effectTab == 11000) {
			list = getFavoriteList(false);
		}
		return list;
	}

	/**
	 * Favorites come from MediaCache's download list, optionally led by the None entry.
	 */
	private static List<FilterItem> getFavoriteList(boolean withNone) {
		List<FilterItem> list = new ArrayList<FilterItem>();
		if (withNone)
			list.add(presets[0]);
		list.addAll(MediaCache.getInstance().getDownloadList());
		return list;
	}

	/**
	 * Returns a copy of effectList for 10000, and otherwise every entry of that group type in list
	 * order. For 10102 this includes the None entry, whose group type is 10102.
	 */
	public static List<FilterItem> getListByGroup(int type) {
		List<FilterItem> list = new ArrayList<FilterItem>();
		if (type == 10000)
			list = (ArrayList) effectList.clone();
		else
			for (int i = 0;; i++) {
				if (i >= effectList.size()) {
					break;
				}
				FilterItem filterItem = (FilterItem) effectList.get(i);
				if (filterItem.getCategory() == type)
					list.add(filterItem);
			}
		return list;
	}

	/*
	 * Group ids: 10000 all, 11000 favorites, 10102 beauty, 10103 retro,
	 * 10104 classics, 10105 LOMO, 10106 black and white, 10107 city,
	 * 10108 art, 10109 funny
	 */
	public static void setGroupId(int groupId) {
		// Stores the group and rebuilds currentList, so the position getters see the new group at
		// once.
		PrefsUtil.putInt("effect_group_id", groupId);
		updateCurrentList(groupId);
	}

	/**
	 * Defaults to the beauty group 10102 when nothing is stored.
	 */
	public static int getGroupId() {
		int i = PrefsUtil.getInt("effect_group_id", 10102);
		return i;
	}

	public static int getTabType() {
		return PrefsUtil.getInt("effect_tab_type", 10000);
	}

	public static void setTabType(int tabType) {
		PrefsUtil.putInt("effect_tab_type", tabType);
	}

	/**
	 * Out-of-range positions fall back to 0, which is the None entry in every list
	 * updateCurrentList builds.
	 */
	public static FilterItem getEffectAt(int position) {
		FilterItem filterItem;
		if ((position < 0) || (position >= currentList.size()))
			position = 0;
		filterItem = (FilterItem) currentList.get(position);
		return filterItem;
	}

	public static int getEffectNameRes(int position) {
		return getEffectAt(position).nameResId;
	}

	public static String getEffectFileAt(int position) {
		String key = getEffectAt(position).code;
		return key;
	}

	/**
	 * Map lookup over presets, tilt-shift and downloaded filters; returns null for an unknown id.
	 */
	public static FilterItem getEffectById(int id) {
		return (FilterItem) effectById.get(id);
	}

	/**
	 * Linear scan of effectList comparing filter paths; a null path or no match returns null.
	 */
	public static FilterItem findByKey(String filterPath) {
		FilterItem found;
		for (int i = 0;; i++) {
			if (i >= effectList.size()) {
				found = null;
				break;
			}
			if ((filterPath != null)
					&& (filterPath.equals(((FilterItem) effectList.get(i))
							.getFilterPath()))) {
				found = (FilterItem) effectList.get(i);
				break;
			}
		}
		return found;
	}

	/**
	 * Scans effectList rather than effectById, so it never finds a tilt-shift entry.
	 */
	public static FilterItem findEffectById(int id) {
		FilterItem found;
		for (int i = 0;; i++) {
			if (i >= effectList.size()) {
				found = null;
				break;
			}
			if (((FilterItem) effectList.get(i)).id == id) {
				found = (FilterItem) effectList.get(i);
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the group type of the first effectList entry with this id, or 10102 when none
	 * matches.
	 */
	public static int getGroupOf(int id) {
		int i = 10102;
		for (int j = 0;; j++) {
			if (j >= effectList.size())
				return i;
			FilterItem filterItem = (FilterItem) effectList.get(j);
			if (filterItem.id == id) {
				i = filterItem.getCategory();
				break;
			}
		}
		return i;
	}

	/**
	 * Returns 0 when no entry matches, which cannot be told apart from a match at index 0.
	 */
	public static int indexInList(List list, int effectId) {
		for (int i = 0; i < list.size(); i++) {
			if (((FilterItem) list.get(i)).id == effectId) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns the id's index in currentList, counted from the end when reversed is true: in a list
	 * of 5, index 1 becomes 3. An id not in the list gives 0 either way.
	 */
	public static int indexInCurrent(int id, boolean reversed) {
		int i = 0;
		int j = 0;
		while (true) {
			if (j >= currentList.size())
				return 0;
			else if (((FilterItem) currentList.get(j)).id != id) {
				j++;
				continue;
			}
			i = j;
			if (reversed)
				i = currentList.size() - 1 - i;
			return i;
		}
	}

	/**
	 * Returns 0 when the id has no entry in effectById.
	 */
	public static int getEffectNameResById(int id) {
		FilterItem filterItem = (FilterItem) effectById.get(id);
		int i;
		if (filterItem != null)
			i = filterItem.nameResId;
		else
			i = 0;
		return i;
	}

	/**
	 * Two ids get fixed text. Any other id returns the entry's code field, or an empty string when
	 * unknown.
	 */
	public static String getEffectDescription(int id) {
		String description;
		if (id == 75) {
			description = "移色：移除某一颜色";
		} else if (id == 63) {
			description = "移色：保留某一颜色";
		} else {
			FilterItem filterItem = (FilterItem) effectById.get(id);
			if (filterItem != null) {
				description = filterItem.code;
			} else {
				description = "";
			}
		}
		return description;
	}

	/**
	 * Indices 0 and 1 are never chosen while currentList holds at least three entries. A shorter
	 * list yields its last entry.
	 */
	public static final int randomEffectId() {
		int effectId;
		if (currentList.size() < 3) {
			return ((FilterItem) currentList.get(currentList.size() - 1)).id;
		}
		// Each draw is kept with chance (size - 2) / size, for example 3 in 5 for a list of 5, so
		// the loop ends after a few draws on average.
		while(true) {
			int i = random.nextInt(currentList.size());
			if (i >= 2) {
				effectId = ((FilterItem) currentList.get(i)).id;
				break;
			}
		}
		return effectId;
	
	}

	/**
	 * Steps to the entry after effectId in currentList, wrapping from the last entry to index 1 so
	 * the None entry at 0 is skipped: with 4 entries, index 3 leads to index 1. An id not in the
	 * list counts as index 0 and gives index 1. A list of one entry returns the id unchanged.
	 */
	public static final int nextEffectId(int effectId) {
		if (currentList.size() != 1) {
			int i = 0;
			for (;;) {
				if (i >= currentList.size()) {
					i = 0;
					break;
				}
				if (((FilterItem) currentList.get(i)).id == effectId)
					break;
				i++;
			}
			i++;
			if (i == currentList.size())
				i = 1;
			effectId = ((FilterItem) currentList.get(i)).id;
		}
		return effectId;
	}

	/**
	 * Steps to the entry before effectId, wrapping to the last entry instead of landing on index 0
	 * or -1: with 4 entries, index 1 leads to index 3. An id not in the list also gives the last
	 * entry.
	 */
	public static final int prevEffectId(int effectId) {
		if (currentList.size() != 1) {
			int i = 0;
			for (;;) {
				if (i >= currentList.size()) {
					i = 0;
					break;
				}
				if (((FilterItem) currentList.get(i)).id == effectId)
					break;
				i++;
			}
			i--;
			if ((i == 0) || (i == -1))
				i = currentList.size() - 1;
			effectId = ((FilterItem) currentList.get(i)).id;
		}
		return effectId;
	}

	/**
	 * Only ids mapped in assetPathById load anything. A missing mapping, a failed open or a failed
	 * decode returns an empty chunk (no data, zero size), which the engines take as no texture.
	 */
	public static DataChunk loadRawImage(int id) {
		InputStream inputStream = null;
		DataChunk chunk = new DataChunk();
		String str = (String) assetPathById.get(id);
		if (str != null) {
			try {
				inputStream = WSApplication.getAppContext().getAssets()
						.open(str);
			} catch (IOException openException) {
				openException.printStackTrace();
			}
			if (inputStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inInputShareable = true;
				options.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream,
						null, options);
				if (bitmap != null) {
					// data holds the raw pixels, rowBytes * height bytes, while offset and length
					// carry width and height in pixels. The bitmap is recycled right after the
					// copy, so only the copied bytes outlive the call.
					chunk = new DataChunk();
					ByteBuffer bBuffer = ByteBuffer.allocate(bitmap
							.getHeight() * bitmap.getRowBytes());
					bitmap.copyPixelsToBuffer(bBuffer);
					chunk.data = bBuffer.array();
					chunk.offset = bitmap.getWidth();
					chunk.length = bitmap.getHeight();
					chunk.flags = 8193;
					bitmap.recycle();
					bBuffer.clear();
					System.gc();
				}
				try {
					inputStream.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
			}
		}
		return chunk;
	}

	/**
	 * Decodes the mapped asset as an ARGB_8888 bitmap and hands it to the caller, who owns it;
	 * this method does not recycle it. Returns null when there is no mapping, the open fails,
	 * decoding fails or decoding runs out of memory.
	 */
	public static Bitmap loadBitmap(int id) {
		String assetPath = (String) assetPathById.get(id);
		Bitmap bitmap = null;
		InputStream inputStream = null;
		if (assetPath != null) {
			try {
				inputStream = WSApplication.getAppContext().getAssets()
						.open(assetPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (inputStream != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(inputStream, null,
							opts);
				} catch (OutOfMemoryError e) {
				}

				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Copies all pixels into a native-order byte buffer of rowBytes * height bytes.
	 * copyPixelsToBuffer leaves the position after the copied bytes, so reading from the start
	 * needs a rewind first. Returns null when the allocation runs out of memory.
	 */
	public static ByteBuffer bitmapToByteBuffer(Bitmap bitmap) {
		ByteBuffer buff = null;
		try {
			buff = ByteBuffer.allocate(bitmap.getRowBytes()
					* bitmap.getHeight());
		} catch (OutOfMemoryError ex) {

		}
		if (buff != null) {
			buff.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(buff);
		}
		return buff;
	}

	/**
	 * Returns the distinct group types of the effect list.
	 */
	public static ArrayList getGroupTypeList() {

		// Walks effectList from index 1, past the None entry, and keeps each category the first
		// time it appears. Downloaded groups therefore come before the built-in ones in the
		// result.
		ArrayList groupTypeList = new ArrayList();

		for (int i = 1; i < effectList.size(); i++) {

			if (!groupTypeList.contains(((FilterItem) effectList.get(i)).category)) {
				groupTypeList.add(((FilterItem) effectList.get(i)).category);
			}
		}
		Log.d("EffectManager", "group type list size===>" + groupTypeList.size());
		return groupTypeList;
	}

	/**
	 * Returns the filters of one group.
	 */
	public static FilterItem[] filterByGroup(int groupType) {

		// Works on a copy of effectList with the first id-0 entry removed, so the None entry never
		// appears, even for group 10102.
		ArrayList tempFilters = (ArrayList) effectList.clone();

		for (int i = 0; i < tempFilters.size(); i++) {
			if (((FilterItem) tempFilters.get(i)).getId() == 0) {
				tempFilters.remove(i);
				break;
			}
		}

		ArrayList filters = new ArrayList();

		for (int i = 0; i < tempFilters.size(); i++) {

			if (groupType == ((FilterItem) tempFilters.get(i)).category) {

				// In the funny group, the four flip and mirror entries are replaced by new
				// FilterItem objects built here with the ids given in these calls. Every other
				// entry in the result is the shared object from effectList.
				if (groupType == 10109) {
					switch (((FilterItem) tempFilters.get(i)).nameResId) {
					case R.string.e_flip_x:
						filters.add(new FilterItem(19, R.string.e_flip_x, "左右翻转",
								"flip_x.png", 10109, false));
						break;
					case R.string.e_flip_y:
						filters.add(new FilterItem(20, R.string.e_flip_y, "上下翻转",
								"flip_y.png", 10109, false));
						break;

					case R.string.e_mirror_x:
						filters.add(new FilterItem(22, R.string.e_mirror_x, "左右对称",
								"mirror_x.png", 10109, false));
						break;
					case R.string.e_mirror_y:
						filters.add(new FilterItem(23, R.string.e_mirror_y, "上下对称",
								"mirror_y.png", 10109, false));
						break;

					default: {
						filters.add(tempFilters.get(i));
					}
					}
				} else {
					filters.add(tempFilters.get(i));
				}
			}
		}

		FilterItem[] finalFilters = new FilterItem[filters.size()];

		for (int i = 0; i < filters.size(); i++) {
			finalFilters[i] = (FilterItem) filters.get(i);
		}

		tempFilters.clear();
		filters.clear();
		return finalFilters;

	}

	/**
	 * Accepts ids 1 through 2223, so id 0 (None) and the L4L and downloaded ids from 4097 upward
	 * fall outside it.
	 */
	public static boolean isValidId(int id) {
		boolean isValid = false;
		if ((id > 0) && (id < 2224)) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Accepts ids 2049 through 2223; every id mapped in assetPathById lies in this range.
	 */
	public static boolean isDynamicId(int id) {
		boolean dynamic = false;
		if ((id > 2048) && (id < 2224)) {
			dynamic = true;
		}
		return dynamic;
	}

	/**
	 * Returns false only for ids in tiltShiftEffects, which holds just 1041.
	 */
	public static boolean isNotTiltShift(int id) {
		boolean flag = true;
		FilterItem[] effects = tiltShiftEffects;
		for (FilterItem item : effects) {
			if (item.getId() == id) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Allocates one int per pixel, which fits ARGB_8888 bitmaps at four bytes a pixel. Returns
	 * null when the allocation runs out of memory, and leaves the buffer's position after the
	 * copied pixels.
	 */
	public static IntBuffer bitmapToIntBuffer(Bitmap map) {
		IntBuffer buff = null;
		try {
			buff = IntBuffer.allocate(map.getWidth() * map.getHeight());
		} catch (OutOfMemoryError ex) {

		}
		if (buff != null) {
			map.copyPixelsToBuffer(buff);
		}
		return buff;
	}

}
