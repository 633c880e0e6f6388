package com.calvotro.daysmatter.models;

/**
 * One row of the backup list. Type 0 is a backup file at path, type 1 the "backup now" row.
 */
public class BackupListItem {
    private String name;
    private String path;
    private int type;

    public BackupListItem(String name, String path, int type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public BackupListItem(String name, String path) {
        this(name, path, 0);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
