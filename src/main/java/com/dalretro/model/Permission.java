/*
 * A plain holder for a name, a description and a level, set through setters; it carries no Gson
 * annotations and no loader.
 */
package com.dalretro.model;

import java.io.Serializable;

public class Permission implements Serializable {

    public static final String TAG = Permission.class.getSimpleName();

    private String name;
    private String description;
    private int level;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
