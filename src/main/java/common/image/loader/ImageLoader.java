/*
 * displayImage records which source each view last asked for. It then either serves a cached
 * bitmap at once or queues fetchBitmap on a three-thread pool, and it posts the result to the main
 * thread only if the view still wants that source. loadBitmap uses the same cache and pool but
 * blocks until its fetch ends. fetchBitmap is the one place that reads bytes, decodes them and
 * fills the cache.
 */
package common.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import base.common.http.request.Financial;

/**
 * Loads images from the bank's server (or from a data URI / base64 text) off the main thread and
 * keeps the decoded bitmaps in memory, keyed by their source.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * sizeOf is not overridden, so LruCache counts entries, not bytes: a 21st bitmap evicts the
     * one used least recently, whatever their sizes.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

    /** The last source asked for each view. */
    private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

    private static Handler mainHandler;

    /**
     * Sets the image view from the source in the background; the bitmap is set on the main
     * thread, unless the view was given another source in the meantime (recycled list rows).
     */
    public static void displayImage(final ImageView imageView, final String source) {
        synchronized (pending) {
            // Recorded before the cache check, so a cache hit also outranks a slower load still
            // running for the same view: if a view asks for A and then B, which is cached, the
            // late A result is dropped.
            pending.put(imageView, source);
        }
        Bitmap cached = source == null ? null : cache.get(source);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mainHandler == null) {
            // Built on first use with the main looper, so results are posted to the UI thread
            // whichever thread called.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(source);
                if (bitmap == null) {
                    // A failed fetch posts nothing, so the view keeps what it showed before; a
                    // null source also ends here, since fetchBitmap fails on it.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            if (source.equals(pending.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the bitmap of the url: the one displayImage already loaded, or else fetched on a
     * worker thread while the caller waits (callers are on the main thread). Null on failure.
     */
    public static Bitmap loadBitmap(final String url) {
        Bitmap cached = cache.get(url);
        if (cached != null) {
            return cached;
        }
        try {
            // get() blocks the caller until a pool thread finishes the fetch; with all three
            // threads busy, the task first waits in the queue.
            return executor.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() {
                    return fetchBitmap(url);
                }
            }).get();
        } catch (Exception e) {
            Logger.logError(TAG, "loadBitmap " + url + ": " + e);
            return null;
        }
    }

    /** The last path segment of the url, e.g. ".../img/a.png" gives "a.png". */
    public static String getFileName(String url) {
        // With no slash the whole string comes back, and a trailing slash gives ""; a query stays
        // attached, e.g. ".../a.png?v=1" gives "a.png?v=1".
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private static Bitmap fetchBitmap(String source) {
        try {
            byte[] data;
            if (source.startsWith("data:")) {
                // Everything after the first comma is decoded: "data:image/png;base64,<text>"
                // decodes <text>.
                data = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
            } else if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpClient client = CoreData.MygetSSLHttpClient();
                HttpGet get = new HttpGet(source);
                if (CoreData.isUAT) {
                    Financial.prepareUatRequest(get);
                }
                HttpResponse response = client.execute(get);
                // The status code is not checked; whatever body comes back goes on to decoding.
                data = EntityUtils.toByteArray(response.getEntity());
            } else {
                data = Base64.decode(source, Base64.DEFAULT);
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray gives null for bytes it can't decode; nothing is cached then, so a
            // later request for the same source tries again.
            if (bitmap != null) {
                cache.put(source, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            Logger.logError(TAG, "load " + source + ": " + e);
            return null;
        }
    }
}
