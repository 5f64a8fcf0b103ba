// Stand-in for the outside share SDK's music item: the stream address plus the page it links to.
package com.umeng.socialize.media;

public class UMusic extends MediaItem {

    private String targetUrl;

    public UMusic(String musicUrl) {
        super(musicUrl);
    }

    /** Page the shared music links to. */
    public void setmTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
