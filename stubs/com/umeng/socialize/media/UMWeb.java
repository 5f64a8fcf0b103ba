// Stand-in for the outside share SDK's web-link item.
package com.umeng.socialize.media;

public class UMWeb extends MediaItem {

    public UMWeb(String url) {
        super(url);
    }
}
