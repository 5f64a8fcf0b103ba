// Stand-in for the outside share SDK's video item, made from the video's address.
package com.umeng.socialize.media;

public class UMVideo extends MediaItem {

    public UMVideo(String videoUrl) {
        super(videoUrl);
    }
}
