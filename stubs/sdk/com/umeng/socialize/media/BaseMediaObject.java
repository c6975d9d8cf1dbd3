// Stand-in for the Umeng share SDK's media base: title, description and thumbnail.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    public String title, description;
    public UMImage thumb;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
