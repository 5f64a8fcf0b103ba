package cn.pelnerex.app.msxfapp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * 文字中的图标
 *
 * Draws a bitmap in place of the text it spans, aligned as ImageSpan's verticalAlignment says
 * (DynamicDrawableSpan.ALIGN_BOTTOM 0, ALIGN_BASELINE 1, ALIGN_CENTER 2).
 */
public class IconSpan extends ImageSpan {

    public IconSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }
}
