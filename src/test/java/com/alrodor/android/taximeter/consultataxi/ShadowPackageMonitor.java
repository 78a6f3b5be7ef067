package com.alrodor.android.taximeter.consultataxi;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager does not take package monitor callbacks, which ShareActionProvider
 * registers; without packages being installed there is nothing to monitor.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }
}
