// Stand-in for the outside share SDK's mini-program item: fallback page address, program path and
// program user name.
package com.umeng.socialize.media;

public class UMMin extends MediaItem {

    private String path;
    private String userName;

    public UMMin(String fallbackUrl) {
        super(fallbackUrl);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
