/*
 * An immutable station entry holding its name, url and logo; MainActivity shows only the name.
 */
package com.raldebex.monaco.models;

import android.graphics.drawable.Drawable;

/**
 * One radio station of RadioList.
 */
public class Radio {
    private final String name;
    private final String url;
    private final Drawable logo;

    public Radio(String name, String url, Drawable logo) {
        this.name = name;
        this.url = url;
        this.logo = logo;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public Drawable getLogo() { return logo; }
}
