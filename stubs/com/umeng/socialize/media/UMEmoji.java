// Stand-in for the outside share SDK's animated-emoji item, made from an image address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMEmoji extends MediaItem {

    public UMEmoji(Context context, String imageUrl) {
        super(imageUrl);
    }
}
