package cn.pelnerex.app.msxfapp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Camera and album intents for the page's file chooser, and the images they give back.
 */
public class MediaUtils {

    private static final int SAVE_QUALITY = 80;

    /**
     * A content URI from the app's FileProvider (authority "<package>.fileprovider").
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Opens the camera, which writes the photo to output; the result comes back under
     * requestCode.
     */
    public static void takePhoto(Activity activity, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the image picker; the chosen image is the result intent's data.
     */
    public static void openAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes the image behind the URI; throws IOException when it cannot be read or is not an
     * image.
     */
    public static Bitmap getBitmap(Uri uri, Context context) throws IOException {
        if (uri == null) {
            throw new IOException("no uri");
        }
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        return bitmap;
    }

    /**
     * Saves the bitmap as a JPEG in the app's "images" files folder and returns its
     * FileProvider URI.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap) throws IOException {
        File dir = context.getExternalFilesDir("images");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "images");
        }
        File file = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
        if (!BitmapSaver.save(context, file.getAbsolutePath(), bitmap, SAVE_QUALITY)) {
            throw new IOException("cannot save " + file);
        }
        return getUriForFile(context, file);
    }
}
