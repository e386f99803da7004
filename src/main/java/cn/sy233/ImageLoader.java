/*
 * Loads bitmaps over HTTP on a fixed pool of worker threads, keeps them in an in-memory LRU cache
 * and sets them on the main thread. getInstance builds one shared loader; later calls return it
 * and ignore their arguments. loadImage tags the view with its URL, serves a cache hit at once,
 * and otherwise queues a download. That download's bitmap is set only if the view's tag still
 * holds the same URL.
 */
package cn.sy233;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images from their URLs through the SDK's HTTP client on worker threads and sets them on
 * the main thread, unless the view has since been given another URL.
 */
public class ImageLoader {
    public enum LoadMode {
        FIFO, LIFO
    }

    private static ImageLoader instance;
    private final ThreadPoolExecutor executor;
    private final LinkedBlockingDeque<Runnable> queue;
    private final LoadMode mode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The limit is counted in bytes through sizeOf, so it holds 4 MiB of pixel data. A 500x500
     * ARGB_8888 bitmap takes 1,000,000 bytes, so four such images fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader(int threadCount, LoadMode mode) {
        this.mode = mode;
        queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable runnable) {
                // ThreadPoolExecutor queues waiting tasks with offer. In LIFO mode the newest
                // request goes to the head and runs before older queued ones; FIFO appends at the
                // tail.
                return ImageLoader.this.mode == LoadMode.LIFO ? offerFirst(runnable) : offerLast(runnable);
            }
        };
        // Core and maximum sizes are equal and the deque is unbounded, so the pool never grows
        // past threadCount and extra tasks wait in the queue.
        executor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS, queue);
    }

    public static synchronized ImageLoader getInstance(int threadCount, LoadMode mode) {
        if (instance == null) {
            instance = new ImageLoader(threadCount, mode);
        }
        return instance;
    }

    /**
     * useCache keeps the decoded image in memory for the next request of the same URL.
     */
    public void loadImage(final String url, final ImageView view, final boolean useCache) {
        // The tag is set before anything else. An older download still in flight then sees that
        // the view has moved on to another URL and skips setting its bitmap.
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed or undecodable download leaves the view as it is and caches nothing.
                if (bitmap == null) {
                    return;
                }
                if (useCache) {
                    cache.put(url, bitmap);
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
        });
    }

    private Bitmap download(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = HttpClient.getInstance().getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return BitmapFactory.decodeStream(response.body().byteStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
