/*
 * Holds the settings that image-loading subclasses share: an ImageCache, a placeholder bitmap, and
 * flags for fade-in, early exit, round, round-corner, resize and QR-code output plus an edge
 * width, which subclasses read through the getters. The cache has to be installed through one of
 * the setImageCache overloads first, because clearExpireCaches and removeCache do nothing while
 * imageCache is null. setLoadingImage(int) reads the round flags when it is called, so
 * setRoundCornerBitmap or setRoundBitmap must come before it for the placeholder to be shaped.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.dalrolor.weima.common.Configuration;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.weibo.android.WeiboException;

public abstract class ImageWorkUtils {

    private static final String TAG = ImageWorkUtils.class.getSimpleName();

    private Bitmap loadingBitmap;
    private boolean fadeInBitmap = false;
    private boolean exitTasksEarly = false;
    private boolean roundBitmap = false;
    private boolean roundCornerBitmap = false;
    private boolean resizeBitmap = false;
    private boolean qrcodeBitmap = false;
    private int edgeWidth = 0;

    private ImageCache imageCache;

    private Context context;

    public ImageWorkUtils(Context context) {
        this.context = context;
    }

    /**
     * Adds an {@link ImageCache} to this {@link ImageWorkUtils} to handle disk
     * and memory bitmap caching.
     * 
     * @param context
     * @param cacheParams
     *            The cache parameters to use for the image cache.
     * @param lru
     *            The memory cache to use.
     */
    public void setImageCache(Context context, ImageCache.ImageCacheParams cacheParams, LruCache<String, Bitmap> lru) {
        // An existing cache is kept and reconfigured rather than replaced, and its disk cache is
        // set before its memory cache.
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        imageCache.setDiskCache(context, cacheParams);
        imageCache.setMemoryCache(lru);

    }

    public void setImageCache(Context context, ImageCache.ImageCacheParams cacheParams) {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        imageCache.setDiskCache(context, cacheParams);
        // A memory cache is built only when the params enable it, and setMemoryCache leaves an
        // existing one in place.
        if(cacheParams.memoryCacheEnabled){
            setMemoryCache(context);
        }
    }

    private void setMemoryCache(Context context) {
        if (imageCache.getMemoryCache() == null) {
       
            // The value from thisApp.getMemoryClass is taken as megabytes, converted to bytes and
            // divided by three. For example, 48 gives 1024*1024*48/3 = 16777216 bytes.
            final int memCacheSize = 1024 * 1024 * thisApp.getMemoryClass(context) / 3;
            if (Configuration.getDebug()) {
                Log.d("memoryCache-size", String.valueOf(memCacheSize));
            }
            imageCache.setMemoryCache(new LruCache<String, Bitmap>(memCacheSize) {

            /**
            * Measure item size in bytes rather than units which is more practical for a bitmap
            * cache
            */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                    // Counting each entry by its byte size makes the limit above a byte budget.
                    // Without this override, each bitmap would count as 1.
                    return BitmapUtils.getBitmapSize(bitmap);
                }
            });
        }

    }

    public ImageCache getImageCache() {

        return imageCache;
    }

    public void setImageCache(ImageCache imageCache) {

        this.imageCache = imageCache;
    }

    public void clearExpireCaches(long expireTimemillis) {

        if (imageCache != null) {
            imageCache.clearExpireCaches(expireTimemillis);
        }
    }

    public void removeCache(String key) {

        if (imageCache != null) {
            // The key goes through StringUtils.trimImageSuffix before removal, so the caller may
            // pass the name with its image suffix.
            String data = StringUtils.trimImageSuffix(key);
            imageCache.removeCache(data);
        }
    }

    protected Context getContext() {

        return context;
    }

    public void setImageFadeIn(boolean fadeIn) {

        this.fadeInBitmap = fadeIn;
    }

    public boolean isImageFadeIn() {

        return fadeInBitmap;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {

        this.exitTasksEarly = exitTasksEarly;
    }

    public boolean isExitTasksEarly() {

        return exitTasksEarly;
    }

    public void setRoundBitmap(boolean isCirc) {
        
        this.roundBitmap = isCirc;
    }
    
    public boolean isRoundBitmap() {
        
        return roundBitmap;
    }
    
    public int getEdgeWidth() {
        
        return edgeWidth;
    }
    
    public void setEdgeWidth(int edgeWidth) {
        
        this.edgeWidth = edgeWidth;
    }
    
    public void setRoundCornerBitmap(boolean isRadius) {
        
        this.roundCornerBitmap = isRadius;
    }
    
    public boolean isRoundCornerBitmap() {
        
        return roundCornerBitmap;
    }
    

    public void setResizeBitmap(boolean resizeBitmap) {
        
        this.resizeBitmap = resizeBitmap;
        
    }

    public boolean isResizeBitmap() {
        
        return resizeBitmap;
        
    }

    public void setQrcodeBitmap(boolean qrcodeBitmap) {
        this.qrcodeBitmap = qrcodeBitmap;
        
    }
    
    public boolean isQrcodeBitmap() {
        return qrcodeBitmap;
    }
    
    public void setLoadingImage(Bitmap bitmap) {
    
        loadingBitmap = bitmap;
    }

    public void setLoadingImage(int resId) {
        try {
            loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            // Round-corner wins when both flags are set. Flags changed after this call do not
            // reshape a placeholder that already exists.
            if(roundCornerBitmap) {
                try {
                    loadingBitmap = BitmapUtils.getRoundedCornerBitmap(loadingBitmap);
                } catch (WeiboException e) {
                    // On failure, the plain decoded bitmap stays as the placeholder.
                    Log.e(TAG, "Out Of Memory");
                }
            }else if(roundBitmap) {
                try {
                    loadingBitmap = BitmapUtils.getRoundBitmap(loadingBitmap, 0);
                } catch (WeiboException e) {
                    Log.e(TAG, "Out Of Memory");
                }
            }
        } catch (OutOfMemoryError e) {
            // If the decode itself runs out of memory, loadingBitmap keeps whatever value it had
            // before the call.
            Log.e(TAG, "Out Of Memory");
        }
    }
    
    public Bitmap getLoadingImage() {
    
        return loadingBitmap;
    }

}
