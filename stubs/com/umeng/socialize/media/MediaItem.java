// Stand-in for the outside share SDK's shared media: common title, description, thumbnail and
// address of the items the app builds. Nothing is sent anywhere.
package com.umeng.socialize.media;

public abstract class MediaItem {

    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    protected MediaItem(String url) {
        this.url = url;
    }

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
