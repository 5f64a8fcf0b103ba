// Stand-in for the outside share SDK's image item, made from an image address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends MediaItem {

    public UMImage(Context context, String imageUrl) {
        super(imageUrl);
    }
}
