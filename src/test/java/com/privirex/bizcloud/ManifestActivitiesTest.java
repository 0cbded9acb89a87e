package com.privirex.bizcloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.view.InflateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    /**
     * Every activity of the manifest inflates its layout with the view types that it casts to and
     * finds its resources and classes (screens that need extras or earlier replies may stop later).
     */
    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityIsCreated() throws Exception {
        AppDriver.installProviders();
        Context app = RuntimeEnvironment.getApplication();
        // Offline, so that no reply of one screen's requests reaches another.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith(app.getPackageName())) continue;
            try {
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name)).setup();
            } catch (Throwable e) {
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof Resources.NotFoundException || cause instanceof InflateException
                            || cause instanceof ClassCastException || cause instanceof LinkageError
                            || cause instanceof ClassNotFoundException) {
                        failed.add(info.name + ": " + cause);
                        break;
                    }
                }
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
