/*
 * Holds one style with a server name that ends in .sty and a display name without that suffix,
 * plus an optional description and genre.
 */
package com.zenmevel.bandinabox.core.style;

public class Style {
    private String name; // Name passed to server
    private String uiName; // Display name

    private String description;
    private String genre;

    public Style(String name) {
        this(name, null);
    }

    public Style(String name, String description) {
        this(name, description, null);
    }

    public Style(String name, String description, String genre) {
        this.name = name;
        this.description = description;
        this.genre = genre;

        initName();
    }

    /**
     * The suffix test ignores case: Jazz becomes name Jazz.sty and uiName Jazz, while Rock.STY
     * keeps its name and gets uiName Rock.
     */
    private void initName() {
        if (name.toLowerCase().endsWith(".sty")) {
            uiName = name.substring(0, name.length() - 4);
        }
        else {
            uiName = name;
            name += ".sty";
        }
    }

    public String getName() { return name; }
    public String getUIName() { return uiName; }
    public String getDescription() { return description; }
    public String getGenre() { return genre; }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String toString() { return getUIName(); }
}
