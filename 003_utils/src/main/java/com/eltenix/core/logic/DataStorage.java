package com.eltenix.core.logic;

import java.io.Serializable;

/**
 * The earlier version's per-user storage, kept only for what IOUtils.loadDataStorage reads: the
 * level. It is stored in the file NAME + "1" ("b1").
 */
public class DataStorage implements Serializable {
    public static final String NAME = "b";

    /**
     * A new storage starts at level 1.
     */
    private int level = 1;

    public DataStorage() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
