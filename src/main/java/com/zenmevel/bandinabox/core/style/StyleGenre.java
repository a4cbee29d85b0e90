/*
 * Groups styles under one genre name and looks them up by position, or by server or display name
 * ignoring case.
 */
package com.zenmevel.bandinabox.core.style;

import java.util.ArrayList;

public class StyleGenre {

    String name;
    ArrayList<Style> styles;

    public StyleGenre(String name) {
        this.name = name;
        this.styles = new ArrayList<Style>();
    }

    public String getName() {
        return name;
    }

    public int getStylesCount() { return styles.size(); }

    /**
     * Overwrites the style's own genre with this group's name.
     */
    public void addStyle(Style style) {
        style.setGenre(name);
        styles.add(style);
    }

    public Style getStyle(String name) { return getStyle(name, false); }

    /**
     * Linear scan that returns the first match or null; with isUIName true, Jazz matches a style
     * whose name is Jazz.sty.
     */
    public Style getStyle(String name, boolean isUIName) {
        for (Style s: styles) {
            String sName = isUIName ? s.getUIName() : s.getName();
            if (sName.compareToIgnoreCase(name) == 0) {
                return s;
            }
        }

        return null;
    }

    public Style getStyle(int position) {
        return styles.get(position);
    }

    /**
     * Fills and returns outList when one is given, otherwise returns a new list; either way it is
     * a separate list holding the same Style objects.
     */
    public ArrayList<Style> getAllStyles(ArrayList<Style> outList) {
        if (outList == null) {
            outList = new ArrayList<Style>(styles);
        }
        else {
            outList.clear();
            outList.addAll(styles);
        }
        return outList;
    }
}
