package com.garnobex;

public class FilterRecord {
    /**
     * hash id of effect
     */
    public int id;
    /**
     * parameter number of effect
     */
    public int count;
    /**
     * type of effect
     */
    public int type;
    /**
     * name file of effect
     */
    public String name;
    public String path;

    /**
     * Parameter form: name and path stay null.
     */
    public FilterRecord(final int index, final int type0, final int amount) {
        id = index;
        count = amount;
        type = type0;
    }

    /**
     * File form: count and type stay zero.
     */
    public FilterRecord(final int index, final String file, final String path) {
        id = index;
        name = file;
        this.path = path;
    }
}
