/*
 * Holds one selectable filter: its id, a display name or string resource, thumbnail file, icon
 * resource, short code, category, selected and visible flags, and filter file path. Each
 * constructor fills a different subset. Fields it skips keep Java defaults (null, 0, false),
 * except category, which starts at 10102.
 */
package com.garnobex;

public final class FilterItem{
    /**camera mode for this filter*/
    public int category = 10102;
    public int id;
    public String name;
    public int nameResId;

    public String thumbFile;
    public int iconResId;
    /**
     * a code is a short string for identifying effect
     */
    public String code;
    /**
     * Private, unlike the other fields, so it changes only through the constructors or
     * setSelected.
     */
    private boolean selected;
    public String filterPath;
    public boolean visible;

    /**
     * The only constructor that sets name; it and thumbFile become empty strings rather than null.
     */
    public FilterItem() {
        id = 0;
        name = "";
        nameResId = 0;
        thumbFile = "";
    }

    /**
     * Leaves thumbFile, code and filterPath null and category at 10102.
     */
    public FilterItem(int id, int nameId, int iconId) {
        this.id = id;
        this.nameResId = nameId;
        this.iconResId = iconId;
    }

    public FilterItem(int id, int nameId, String iconName) {
        this.id = id;
        nameResId = nameId;
        thumbFile = iconName;
    }

    public FilterItem(int id, int nameId, String code, String iconName) {
        this.id = id;
        nameResId = nameId;
        thumbFile = iconName;
        this.code = code;
    }

    /**
     * Sets category and selected but leaves filterPath null and visible false.
     */
    public FilterItem(int id, int nameId, String code, String iconName, int category, boolean selected) {
        this.id = id;
        nameResId = nameId;
        thumbFile = iconName;
        this.code = code;
        this.category = category;
        this.selected = selected;
    }

    public FilterItem(int id, int nameId, String code, String iconName, int category, boolean selected, String filterPath,boolean visible) {
        this.id = id;
        nameResId = nameId;
        this.thumbFile = iconName;
        this.code = code;
        this.category = category;
        this.selected = selected;
        this.filterPath = filterPath;
        this.visible = visible;
    }

    /**
     * Category keeps its default of 10102 and selected stays false.
     */
    public FilterItem(int id, int nameId, String code, String iconName, String filterPath,boolean visible) {
        this.id = id;
        nameResId = nameId;
        this.thumbFile = iconName;
        this.code = code;
        this.filterPath = filterPath;
        this.visible = visible;
    }

    /**
     * Without a name id, nameResId stays 0.
     */
    public FilterItem(int id, String code, String iconName, int category, boolean selected, String filterPath,boolean visible) {
        this.id = id;
        this.thumbFile = iconName;
        this.code = code;
        this.category = category;
        this.selected = selected;
        this.filterPath = filterPath;
        this.visible = visible;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNameResId() {
        return nameResId;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getFilterPath() {
        return code;
    }
    public boolean isVisible(){
        return visible;
    }
    /**
     * SpecialFilters.clearNewFlag calls this with false for a known id.
     */
    public void setVisible(boolean visible){
        this.visible=visible;
    }
}
