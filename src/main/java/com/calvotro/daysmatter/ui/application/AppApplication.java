/*
 * Sets up the app's shared libraries once when the process starts: the image loader, leak
 * detection, the analytics tracker and the debugging inspector. It then reports the install
 * channel and phone info, and starts the alarm service. The public static analytics and tracker
 * fields stay null until onCreate has run, so code must not read them before this point.
 */
package com.calvotro.daysmatter.ui.application;

import android.app.Application;
import android.content.Intent;

import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.service.AlarmService;
import com.calvotro.daysmatter.utils.AnalyticsHelper;
import com.calvotro.daysmatter.utils.CommonFeilds;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.leakcanary.LeakCanary;

public class AppApplication extends Application {

    public static GoogleAnalytics analytics;
    public static Tracker tracker;


    @Override
    public void onCreate() {
        super.onCreate();

        // Uses 15 loader threads and a disk cache of at most 100 files, and images are not scaled
        // by default.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(15)
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.NONE)
                                .build()
                )
                .build();

        // The loader's singleton must be initialised before any code asks it to load an image.
        ImageLoader.getInstance().init(configuration);

        LeakCanary.install(this);

        analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 300 seconds rather than one at a time.
        analytics.setLocalDispatchPeriod(300);

        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        String channel = CommonFeilds.getMetaData(this, "CHANNEL");
        // When the manifest has no CHANNEL meta-data, the event still gets the label "default".
        if(channel == null) {
            channel = "default";
        }
        AnalyticsHelper.sendEvent("Application", "Channel", channel, " ");

        Stetho.initialize(Stetho.newInitializerBuilder(this)
                        .enableDumpapp(
                                Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                        .build()
        );
        DatePresenter.postPhoneInfo(getApplicationContext());

        // Starting the service from the application context runs it on every process launch, not
        // only when a screen opens.
        Intent i = new Intent(getApplicationContext(),AlarmService.class);
        startService(i);

    }

}
