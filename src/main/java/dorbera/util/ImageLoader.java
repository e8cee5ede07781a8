/*
 * Shows remote images in ImageViews, backed by a file cache. load decodes a cached file at once;
 * otherwise a new thread downloads and decodes the image, writes the bytes to the cache folder and
 * posts the bitmap to the main thread. The view's tag holds the URL it last asked for, and the
 * posted task sets the bitmap only while that tag still matches, so late results for reused views
 * are dropped.
 */
package dorbera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sets images fetched from urls on views, keeping each downloaded file in a folder of the cache
 * directory.
 */
public class ImageLoader {

    private final File cacheDir;
    /**
     * Bound to the main looper, so posted bitmaps reach the view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, boolean external, String cacheDirName) {
        // When external storage is asked for but getExternalCacheDir returns null, the internal
        // cache directory is used instead.
        File base = external ? context.getExternalCacheDir() : null;
        cacheDir = new File(base != null ? base : context.getCacheDir(), cacheDirName);
    }

    public void load(final String url, final ImageView view) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A recycled view keeps only the image of the url it was last asked for.
        view.setTag(url);
        // The file name is the URL's hash in hex; toHexString reads the hash as unsigned, so a
        // hash of -1 gives ffffffff.
        final File file = new File(cacheDir, Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            view.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    byte[] data = HttpUtil.getBytes(url);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bodies that do not decode as an image are neither cached nor shown.
                    if (bitmap == null) {
                        return;
                    }
                    // The folder may not exist yet on the first download.
                    cacheDir.mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (Exception e) {
                    // Any network, decode or write failure leaves the view as it was.
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }
}
