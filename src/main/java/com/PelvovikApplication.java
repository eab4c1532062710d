/*
 * Application subclass that, when created, sets up the shared universal image loader and lazily
 * supplies one Piwik analytics tracker. getTracker is synchronized and caches the tracker in a
 * field, so concurrent callers get the same instance.
 */
package com;

import android.content.Context;

import com.welritra.iDoorCam.SKBLogger;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.MalformedURLException;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class PelvovikApplication extends PiwikApplication {
    Tracker piwikTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

    @Override
    public synchronized Tracker getTracker() {
        if (piwikTracker != null) {
            return piwikTracker;
        }

        try {
            piwikTracker = Piwik.getInstance(this).newTracker("https://analytics.example/", 3);

        } catch (MalformedURLException e) {
            SKBLogger.d("url malformed");
            // The field stays null here, so each later call retries creating the tracker; callers
            // must handle a null result.
            return null;
        }
        return piwikTracker;
    }

    public static void initImageLoader(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context);

        // LIFO makes the most recently queued image requests run first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheSize(10 * 1024 * 1024)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileCount(100)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // The singleton must be initialised before images are displayed; onCreate calls this at
        // app start.
        ImageLoader.getInstance().init(config);
    }
}
