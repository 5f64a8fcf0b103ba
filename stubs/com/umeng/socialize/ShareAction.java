// Stand-in for the outside share SDK: sends nothing anywhere. share() reports onStart then onError
// (no share platform is available here); open() reports onStart then onCancel. Never onResult.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction {

    private final Activity activity;
    private UMShareListener listener;
    private String text;
    private MediaItem media;
    private SHARE_MEDIA platform;
    private final List<SHARE_MEDIA> displayList = new ArrayList<>();

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(MediaItem media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList.clear();
        if (platforms != null) {
            displayList.addAll(Arrays.asList(platforms));
        }
        return this;
    }

    /** Shares to the set platform: none is available here, so the listener gets onError. */
    public void share() {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        listener.onError(platform, new UnsupportedOperationException(
                "sharing to " + (platform == null ? "no platform" : platform.name())
                        + " is not available in this build"));
    }

    /** Opens the share board: no platform is available to pick, so the listener gets onCancel. */
    public void open() {
        if (listener == null) {
            return;
        }
        listener.onStart(null);
        listener.onCancel(null);
    }
}
