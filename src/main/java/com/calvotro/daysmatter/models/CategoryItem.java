package com.calvotro.daysmatter.models;

/**
 * One category row of the drawer and the category lists: its id, shown name, icon and event count.
 */
public class CategoryItem {
    private int id;
    private String name;
    private int iconId;
    private int num;

    public CategoryItem(int id, String name, int iconId, int num) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.num = num;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconId() {
        return iconId;
    }

    public int getNum() {
        return num;
    }
}
