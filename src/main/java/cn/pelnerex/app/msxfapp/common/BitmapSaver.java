package cn.pelnerex.app.msxfapp.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.AppException;
import cn.pelnerex.app.msxfapp.api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    private static final String TAG = "BitmapSaver";

    /**
     * Writes the bitmap to path as JPEG at the given quality (0-100), creating the parent
     * folders. Returns false when there is no bitmap or the write fails.
     */
    public static boolean save(Context context, String path, Bitmap bitmap, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            Logger.debug(TAG, "save failed: " + path + " " + e.getMessage());
            return false;
        }
    }

    /**
     * An image from an http(s) URL or from a file path (a "file://" prefix is allowed), or null
     * when it cannot be read. It downloads through ApiClient.downloadBitmap, which blocks, so it
     * must not run on the main thread.
     */
    public static Drawable loadDrawable(String source) {
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        Bitmap bitmap = null;
        String lower = source.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                bitmap = ApiClient.downloadBitmap(source);
            } catch (AppException e) {
                Logger.debug(TAG, "load failed: " + source + " " + e.getMessage());
            }
        } else {
            String path = lower.startsWith("file://") ? source.substring("file://".length()) : source;
            if (new File(path).isFile()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        }
        if (bitmap == null) {
            return null;
        }
        AppContext app = AppContext.getInstance();
        Resources res = app != null ? app.getResources() : Resources.getSystem();
        return new BitmapDrawable(res, bitmap);
    }
}
