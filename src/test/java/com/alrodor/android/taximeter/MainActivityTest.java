/*
 * Checks how MainActivity starts under Robolectric. With the fine-location permission it shows the
 * loading view, hides the content and the action bar, and starts LocationService. Without the
 * permission it asks for it and starts the service only after a granted answer.
 */
package com.alrodor.android.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;


import com.alrodor.android.taximeter.core.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchWithPermissionShowsLoadingAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built, because setup runs onCreate
        // through onResume, and that is where the activity decides whether to ask or to start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutPermissionItAsksAndStartsTheServiceOnlyWhenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The answers below reuse request code 30 so that they match this request.
        assertEquals(30, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A denied answer must leave the service unstarted, and the same check after the grant
        // shows that the start comes from the answer.
        activity.onRequestPermissionsResult(30, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        activity.onRequestPermissionsResult(30, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
