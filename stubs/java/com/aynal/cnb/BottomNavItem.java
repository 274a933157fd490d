package com.aynal.cnb;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the bottom bar library com.aynal.cnb, which no registry here serves: one item of
 * the bar.
 */
public class BottomNavItem {

    private final String title;
    private final Drawable icon;

    public BottomNavItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
