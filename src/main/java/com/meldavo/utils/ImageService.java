package com.meldavo.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.meldavo.service.LoadImageService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that loads images on a small thread pool and reports each loaded bitmap on the
 * thread that created the service.
 */
public class ImageService extends Service {

    private ThreadPoolExecutor threadPool;
    private HashMap<String, Future<?>> requests;
    private ImageListenerHandler handler;
    private ServiceBinder binder;
    private LinkedBlockingLIFOQueue<Runnable> queue;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ServiceBinder();
        queue = new LinkedBlockingLIFOQueue<Runnable>();
        // Core size 1 with an unbounded queue means the pool never grows past one thread, because
        // extra threads start only when the queue refuses a task.
        threadPool = new ThreadPoolExecutor(1, 6, 100, TimeUnit.MILLISECONDS, queue);
        requests = new HashMap<String, Future<?>>();
        handler = new ImageListenerHandler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A second request for the same url replaces the stored future, so only the latest one can
     * still be cancelled or delivered. The map is used only while holding this service's lock,
     * so a load that ends at once waits until its future is stored.
     */
    public synchronized void addImageRequest(String url, ImageServiceListener listener) {
        ImageRequest request = new ImageRequest(url, listener);
        Future<?> future = threadPool.submit(request);
        request.future = future;
        requests.put(url, future);
    }

    public synchronized void cancelImageRequest(String url) {
        Future<?> future = requests.get(url);
        if (future != null) {
            // Cancelling without interrupting lets a running load finish; removing the url means
            // its run() no longer finds its future and sends no message.
            future.cancel(false);
            requests.remove(url);
            // Purge drops cancelled tasks from the queue so they do not hold a place ahead of live
            // requests.
            threadPool.purge();
        }
    }

    /**
     * Decodes the given bytes into a bitmap.
     *
     * @param imageBytes The encoded image data
     * @return Bitmap
     */
    private Bitmap decodeImage(byte[] imageBytes) {

        // These options are never passed to the decoder, so the RGB_565 setting has no effect on
        // the result.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        return bmp;

    }

    private Bitmap decodeImage(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    class ImageRequest implements Runnable {

        private ImageServiceListener listener;
        private String url;
        private Future<?> future;

        private Bitmap bitmap;

        public ImageRequest(String url, ImageServiceListener listener) {
            this.url = url;
            this.listener = listener;
        }

        public ImageServiceListener getListener() {
            return listener;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public void run() {
            bitmap = LoadImageService.loadImage(ImageService.this, getUrl(), null, 0);

            // Only requests still registered are delivered; a cancelled or replaced one falls
            // silent, and a null bitmap is never delivered.
            synchronized (ImageService.this) {
                if (requests.get(url) == future) {
                    requests.remove(url);
                    if (bitmap != null) {
                        handler.sendMessage(handler.obtainMessage(0, this));
                    }
                }
            }
        }
    }


    public class ServiceBinder extends Binder {

        public ImageService getService() {
            return ImageService.this;
        }

    }

    /**
     * Hands results to the listener on the handler's thread, usually the main thread, so listeners
     * may touch views.
     */
    private class ImageListenerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (msg.obj != null) {
                    ImageRequest request = (ImageRequest) msg.obj;
                    request.getListener().onImageDownloaded(request.getUrl(), request.getBitmap());
                }
            }
        }
    }

}
