/*
 * Serializable record of one wallpaper, filled from the list JSON, stored as a favourites row and
 * carried in intents.
 */
package com.valmemex.videos.models;

import java.io.Serializable;

public class Wallpaper implements Serializable {
    public String image_id;
    public String type;
    public String image_upload;
    public String image_url;
    public String category_name;
    public String resolution;
    public String size;
    public String mime;
    public String tags;
    public int views;
    public int downloads;
}
