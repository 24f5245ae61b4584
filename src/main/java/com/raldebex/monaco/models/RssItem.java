/*
 * A mutable feed entry that NewsParser fills field by field through the setters. A field that is
 * never set stays null, so readers such as MainActivity may get a null title.
 */
package com.raldebex.monaco.models;

import java.util.Date;

/**
 * One news feed entry, as NewsParser reads it.
 */
public class RssItem {
    private String title;
    private String description;
    /**
     * Stays null until setPubDate is called.
     */
    private Date pubDate;
    private String site;
    private String link;
    /**
     * Kept as a string, not as a loaded picture.
     */
    private String image;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getSite() { return site; }
    public void setSite(String site) { this.site = site; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
}
