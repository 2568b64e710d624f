/*
 * Binds an activity to ImageService and keeps one pending entry per image url, so a single service
 * load can serve every ImageView or listener waiting on that url. Entries are kept in
 * managedImageRequests even before the service connects. Connecting and onResume resubmit every
 * kept url. onPause cancels them in the service but keeps the entries. When the service reports a
 * bitmap, the url's entry is removed and its target, plus any requests merged into it, receive the
 * bitmap. onCreate must run before any request is added, because it creates the map.
 */
package com.meldavo.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class ImageServiceActivityComponent extends ActivityComponent implements ImageServiceListener {

    private ImageService imageService;
    private boolean bound;

    /**
     * imageService stays null until the connection arrives and again after a disconnect, so every
     * submission checks it. On connect, urls added while unbound are submitted.
     */
    private ServiceConnection imageServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            imageService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            imageService = ((ImageService.ServiceBinder) service).getService();
            restartPendingRequests();
        }
    };

    private Activity activity;
    private HashMap<String, ManagedImageRequest> managedImageRequests;
    private MemoryCache memoryCache;

    public ImageServiceActivityComponent(Activity activity, MemoryCache memoryCache) {
        this.activity = activity;
        this.memoryCache = memoryCache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bound records whether binding succeeded, so onDestroy unbinds only in that case.
        bound = activity.getApplication().bindService(new Intent(activity, ImageService.class), imageServiceConnection, Context.BIND_AUTO_CREATE);
        if (bound) {
            System.out.println("Connecting");
        } else {
            System.out.println("failed connection");
        }
        // Only created here, so adding a request or receiving an image before onCreate throws
        // NullPointerException.
        managedImageRequests = new HashMap<String, ManagedImageRequest>();
    }

    @Override
    public void onDestroy() {
        // A successful bind is undone even if the service has not connected yet or has disconnected.
        if (bound) {
            activity.getApplicationContext().unbindService(imageServiceConnection);
        }
    }

    @Override
    public void onPause() {
        // Service loads are cancelled but entries stay in the map, so onResume can submit them
        // again.
        cancelPendingRequests();
    }

    @Override
    public void onResume() {
        // If the connection also arrives now, a url may be submitted twice. The service keeps only
        // the later future, so only that one delivers.
        restartPendingRequests();
    }

    @Override
    public MemoryCache getMemoryCache() {
        return this.memoryCache;
    }

    @Override
    public void onImageDownloaded(String url, Bitmap bitmap) {
        if (managedImageRequests.containsKey(url)) {
            managedImageRequests.remove(url).processImageResponse(bitmap);
        }
    }


    public void addManagedImageRequest(String url, ImageView imageView) {
        addManagedImageRequest(new ManagedImageRequest(url, imageView));
    }

    public void addManagedImageRequest(String url, ImageServiceListener listener) {
        addManagedImageRequest(new ManagedImageRequest(url, listener));
    }

    /**
     * Example: two ImageViews ask for the same url. The first is stored and submitted. The second
     * is attached to the first, and the service load is cancelled and submitted again, so one
     * fresh load feeds both.
     */
    private void addManagedImageRequest(ManagedImageRequest request) {
        if (managedImageRequests.containsKey(request.url)) { // if the request url is already in progress, simply
            // add the request to the currently running request.
            ManagedImageRequest oldRequest = managedImageRequests.get(request.url);
            oldRequest.addSimilarRequest(request);
            // While unbound the merge still happens, and the url is submitted once the service
            // connects.
            if (imageService != null) {
                imageService.cancelImageRequest(oldRequest.url);
                imageService.addImageRequest(oldRequest.url, this);
            }
        } else {
            managedImageRequests.put(request.url, request);
            if (imageService != null) {
                imageService.addImageRequest(request.url, this);
            }
        }
    }


    protected void restartPendingRequests() {
        if (imageService != null) {
            Set<String> keySet = managedImageRequests.keySet();
            for (String key : keySet) {
                imageService.addImageRequest(key, this);
            }
        }
    }

    private void cancelPendingRequests() {
        // Guards against a pause before onCreate. If the service is not connected, imageService is
        // null and the exception is caught, so nothing is cancelled.
        if (managedImageRequests != null) {
            try {
                Set<String> keySet = managedImageRequests.keySet();
                for (String key : keySet) {
                    imageService.cancelImageRequest(key);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * One delivery target for a url. type says whether listener or imageView is set. Requests
     * merged into a stored entry are chained in similarRequest.
     */
    private static class ManagedImageRequest {
        public enum Type {
            LISTENER, IMAGE_VIEW
        }

        private String url;
        private ImageServiceListener listener;
        private ImageView imageView;
        private LinkedList<ManagedImageRequest> similarRequest;
        private Type type;

        public ManagedImageRequest(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
            this.type = Type.IMAGE_VIEW;
        }

        public void addSimilarRequest(ManagedImageRequest request) {
            if (similarRequest == null) {
                similarRequest = new LinkedList<ManagedImageRequest>();
            }
            similarRequest.add(request);
        }

        public ManagedImageRequest(String url, ImageServiceListener listener) {
            this.url = url;
            this.listener = listener;
            this.type = Type.LISTENER;
        }

        /**
         * Serves its own target and then each merged request. Merged requests are never stored in
         * the map, so they have no list of their own and the recursion is one level deep.
         */
        public void processImageResponse(Bitmap bitmap) {
            if (type == Type.LISTENER) {
                listener.onImageDownloaded(url, bitmap);
            } else if (type == Type.IMAGE_VIEW) {
                imageView.setImageBitmap(bitmap);
            }

            if (similarRequest != null) {
                for (ManagedImageRequest request : similarRequest) {
                    request.processImageResponse(bitmap);
                }
            }
        }
    }
}
