package com.garnobex;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.activity.R;

public class SpecialFilters {
    /**
     * Ends with a separator so file names can be appended directly.
     */
    public static String filterDir = "NewFilters" + File.separator + "Special" + File.separator;

    /**
     * this array lists all supported filters, if you want to add or remove filters, you only need modify here
     */
    public static final FilterItem[] filters = {
            new FilterItem(0, R.string.e_none, "None", "effect_none.png",
                    11012, false, "", false),
            new FilterItem(8194, R.string.special_lomo_2, "E1", "L2.png",
                    11012, false, filterDir + "L2.flt", false),

            // 黑白胶卷1~4
            new FilterItem(8201, R.string.special_film_1, "E2", "F1.png",
                    11013, false, filterDir + "F1.flt", false),
            new FilterItem(8202, R.string.special_film_2, "E3", "F2.png",
                    11013, false, filterDir + "F2.flt", false),
            new FilterItem(8203, R.string.special_film_3, "E4", "F3.png",
                    11013, false, filterDir + "F3.flt", false),
            new FilterItem(8204, R.string.special_film_4, "E5", "F4.png",
                    11013, false, filterDir + "F4.flt", false),
            new FilterItem(8393, R.string.special_dynamic_snow, "snow", "snow.png",
                    11014, false, filterDir + "snow.flt", false),
            new FilterItem(8394, R.string.special_dynamic_sakura, "sakura", "sakura.png",
                    11014, false, filterDir + "sakura_1.flt," +
                    filterDir + "sakura_2.flt," +
                    filterDir + "sakura_3.flt", false),
    };

    /**
     * resource id of groups' icons
     */
    public static final int[] groupIcons = {
            R.drawable.group_lomo,
            R.drawable.group_black_white,
            R.drawable.group_ambilight
    };

    /**
     * names of groups
     */
    public static final int[] groupNames = {
            R.string.special_lomo,
            R.string.special_film,
            R.string.special_dynamic
    };

    /**
     * map between category type and group id
     */
    public static SparseIntArray categoryToGroup = new SparseIntArray();

    /**
     * map between category type and offset
     */
    public static SparseIntArray categoryToOffset = new SparseIntArray();

    /**
     * start index of each group in filter list
     */
    public static int[] groupStart = new int[groupIcons.length];

    /**
     * size of each group
     */
    public static int[] groupSize = new int[groupIcons.length];

    /**
     * different categories of special effects
     */
    public static Map groupCategory = new HashMap();

    /**
     * Holds the same order as filters. getFilterOffset uses positions in this list as indices into
     * filters.
     */
    protected static ArrayList filterList = new ArrayList();
    /**
     * Keyed by id. With a duplicate id only the later item is kept here, while filterList keeps
     * both.
     */
    protected static SparseArray filtersById = new SparseArray();

    static {
        // Runs once at class load, after the static arrays above it are initialized.
        registerFilters();
    }

    private static void registerFilters() {
        int i;
        for (i = 0; i < filters.length; i++) {
            filterList.add(filters[i]);
            filtersById.put(filters[i].id, filters[i]);
        }
    }

    // calc the start index of each group in the filter list, then the position of the row holding the filter
    public static int getFilterOffset(int category, final int id) {
        // Positions are counted in rows of 4.
        int row = 4;
        // These arrays are static and persist between calls. A start already found is non-zero and
        // is not written again.
        groupStart[0] = 0;
        int index = 1;
        for (int i = 1; i < filters.length; i++) {
            // first filter in new category
            if (groupStart[index] == 0 && filters[i - 1].category != filters[i].category) {
                // A category change between neighbours starts a group. With the table above,
                // starts are {0, 2, 6}, so filters of one category must stay contiguous and in
                // group order.
                groupStart[index] = i;
                index++;
            }
            if (index == groupIcons.length) {
                break;
            }
        }
        for (int i = 0; i < groupSize.length - 1; i++) {
            // With starts {0, 2, 6}, sizes become {2, 4}.
            groupSize[i] = (groupStart[i + 1] - groupStart[i]);
        }
        // The last group runs to the end of filters: 8 - 6 = 2.
        groupSize[groupSize.length - 1] = (filters.length - groupStart[groupSize.length - 1]);
        // Group order must match the category order in filters.
        groupCategory.put(0, 11012);
        groupCategory.put(1, 11013);
        groupCategory.put(2, 11014);
        int length = 0;
        for (int pos = 0; pos < groupSize.length; pos++) {
            int category2 = (Integer) groupCategory.get(pos);
            if (pos == 0) {
                categoryToOffset.put(category2, length);
            } else {
                // Each group takes its rows rounded up plus one more row. Size 2 gives (0+2)*4 =
                // 8, and size 4 gives (1+1)*4 = 8, so the offsets are {0, 8, 16}.
                if (groupSize[pos - 1] % row == 0) {
                    length += (groupSize[pos - 1] / row + 1) * row;
                } else {
                    length += (groupSize[pos - 1] / row + 2) * row;
                }
                categoryToOffset.put(category2, length);
            }
        }
        categoryToGroup.put(11012, 0);
        categoryToGroup.put(11013, 1);
        categoryToGroup.put(11014, 2);
        // This is the group offset plus the start of the row holding the filter. For id 8204 at
        // index 5 in group 1: 8 + (5-2)/4*4 = 8. An unknown category reads 0 from both maps.
        return categoryToOffset.get(category)
                + ((EffectManager.indexInList(filterList, id) - groupStart[categoryToGroup.get(category)])
                / row * row);
    }

    /**
     * get a copy of all filters supported
     */
    public static List getAllFilters() {
        ArrayList result = new ArrayList();
        // The list is a new one but shares the same FilterItem objects.
        result = (ArrayList) filterList.clone();
        return result;
    }

    /**
     * find an filter, if the filter requested is not found, null is returned
     */
    public static FilterItem getFilterById(int id) {
        return (FilterItem) filtersById.get(id);
    }

    /**
     * Clears the new flag of the registered filter with this id; an unknown id changes nothing.
     */
    public static void clearNewFlag(int id) {
        FilterItem item = getFilterById(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * find an filter by path,
     * if the filter requested is not found, null is returned
     */
    public static FilterItem getFilterByPath(String path) {
        for (int i = 0; i < filterList.size(); i++) {

            // Compares against getFilterPath(). A null path never matches.
            if (path != null && path.equals(((FilterItem) filterList.get(i)).getFilterPath())) {
                return (FilterItem) filterList.get(i);
            }
        }
        return null;
    }

    /**
     * Linear scan. With a duplicate id this returns the first match, while getFilterById returns
     * the last one registered.
     */
    public static FilterItem findFilterById(int id) {
        for (int i = 0; i < filterList.size(); i++) {
            FilterItem filterItem = (FilterItem) filterList.get(i);
            if (filterItem.id == id) {
                return filterItem;
            }
        }
        return null;
    }
}
