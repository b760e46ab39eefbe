/*
 * Holds one entry of an edit menu: its EditType, an icon resource id or a linked tab name, a
 * sub-type, a level, and optionally a label and an enabled flag. One level field backs getLevel,
 * getStrength, getAmount and getIndex, and both setLevel and setStrength write it.
 */
package milero.activity.edit;

public class EditItem {
    private int iconRes;
    private boolean isEnable;
    private String label;
    private String linkedTab;
    private int level;
    private int subType;
    private EditType view;

    public enum EditType {
        ADJUST,
        BEAUTY,
        EFFECT,
        ROTATE,
        FLIP,
        CROP,
        DECOLOR,
        TILTSHIFT
    }

    public EditItem(EditType view, int iconRes, int subType, int level) {
        this.view = view;
        this.iconRes = iconRes;
        this.subType = subType;
        this.level = level;
    }

    /**
     * Sets linkedTab instead of iconRes, which stays 0.
     */
    public EditItem(EditType view, String linkedTabName, int subType, int level) {
        this.view = view;
        this.linkedTab = linkedTabName;
        this.subType = subType;
        this.level = level;
    }

    public EditItem(EditType view, int iconRes, int subType) {
        // Level defaults to Integer.MIN_VALUE.
        this(view, iconRes, subType, Integer.MIN_VALUE);
    }

    /**
     * The label constructors set subType to Integer.MIN_VALUE. Every other constructor leaves
     * label null and isEnable false.
     */
    public EditItem(EditType view, int iconRes, String label, int level, boolean enable) {
        this(view, iconRes, Integer.MIN_VALUE, level);
        this.label = label;
        this.isEnable = enable;
    }

    public EditItem(EditType view, String iconName, String label, int level, boolean enable) {
        this(view, iconName, Integer.MIN_VALUE, level);
        this.label = label;
        this.isEnable = enable;
    }

    public EditType getView() {
        return this.view;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getStrength() {
        return this.level;
    }

    public int getAmount() {
        return this.level;
    }

    public int getIndex() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    public void setStrength(int strength) {
        this.level = strength;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isEnable() {
        return this.isEnable;
    }

    public String getLinkedTab() {
        return this.linkedTab;
    }
}
