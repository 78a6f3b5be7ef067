/*
 * Builds one metering session per test and gives tests short ways to act on it and read it back.
 * The constructor's order matters: the permission is granted before setup so that MainActivity
 * starts LocationService, the started intent then becomes a created and started service, and only
 * after that is its binder registered. Tests feed fixes straight into that service and idle the
 * main looper so the screen and notification catch up, then read views, the notification, dialogs
 * and receiver counts.
 */
package com.alrodor.android.taximeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.view.Window;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrodor.android.taximeter.core.LocationService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity with the location permission and plays the part of Google Play services:
 * creates LocationService from the intent the activity started, answers bindings with the
 * service's own binder and feeds it locations.
 */
class MeterHost {

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final LocationService service;

    MeterHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) runs the service's onStartCommand once, with flags 0 and start id 1.
        service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
        // Binds for the started intent then receive this instance's binder, so the screen and the
        // tests see the same service state.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                started, started.getComponent(), service.onBind(started));
    }

    static Location fix(double latitude, double longitude, long time, boolean accurate) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // Inaccurate fixes carry no accuracy at all rather than a large one; the first meter test
        // relies on such a fix leaving the loading view up.
        if (accurate) {
            location.setAccuracy(5f);
        }
        return location;
    }

    void feed(Location location) {
        service.onLocationChanged(location);
        // Idling runs whatever the service posted to the main thread, so assertions made after
        // feed see the updated screen.
        MainLooper.idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        MainLooper.idle();
    }

    String notificationText() {
        return notificationExtra(Notification.EXTRA_TEXT);
    }

    String notificationBigText() {
        return notificationExtra(Notification.EXTRA_BIG_TEXT);
    }

    private String notificationExtra(String key) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // This fails with NullPointerException when nothing is posted under that id or when the
        // extra is absent.
        return shadowOf(manager).getNotification(1564).extras.getCharSequence(key).toString();
    }

    /** How many receivers LocalBroadcastManager holds for the action. */
    @SuppressWarnings("unchecked")
    static int receivers(String action) throws ReflectiveOperationException {
        // Reads LocalBroadcastManager's private map from action to receiver records by reflection;
        // an action with no entry counts as 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return records == null ? 0 : records.size();
    }

    static boolean showsWhenLocked(Window window) {
        // Tests only whether FLAG_SHOW_WHEN_LOCKED is among the window's flags.
        return (window.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
    }

    /** The dialog of the framework dialog fragment shown under the tag. */
    AlertDialog dialog(String tag) {
        // Fails with an exception if no fragment has the tag.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
