/*
 * Follows a shared trip from both ends. The meter's share button asks for confirmation, and
 * confirming opens a chooser with a link that carries the uid the service stored.
 * MonitoreoMapaActivity, opened from that link, shows the trip's fare and location from
 * RemoteStore until sharing stops. Remote answers arrive on other threads, so the checks wait with
 * MainLooper.await.
 */
package com.alrodor.android.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alrodor.android.taximeter.meter.RemoteStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTripTest {

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        MainLooper.idle();
    }

    /**
     * Returns the resource id the background drawable was created from, which tells the
     * highlighted share button apart from the normal one.
     */
    private static int backgroundOf(View view) {
        Drawable background = view.getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    /**
     * Opens the monitor screen the way a tapped link would, with a VIEW intent that carries the
     * link as its data.
     */
    private static ActivityController<MonitoreoMapaActivity> monitor(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MonitoreoMapaActivity.class, view).setup();
    }

    private static String value(Activity monitor) {
        return ((TextView) monitor.findViewById(R.id.current_value)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sharedTripIsFollowedFromItsLinkUntilSharingStops() throws Exception {
        MeterHost host = new MeterHost();
        host.feed(MeterHost.fix(4.6, -74.08, 1_700_000_000_000L, true));
        View share = host.view(R.id.shareButton);

        // The button is highlighted while the confirmation is open and returns to normal when it
        // is declined.
        host.click(R.id.shareButton);
        assertEquals(R.drawable.unit_container_light, backgroundOf(share));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.unit_container, backgroundOf(share));

        host.click(R.id.shareButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        MainLooper.idle();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The uid is read from the service's own preferences file, so the link is checked against
        // the value the service shares.
        String uuid = host.app.getSharedPreferences(
                "com.alrodor.android.taximeter.core.LocationService.filesettings", 0).getString("uuid", null);
        assertEquals("http://www.company.example/taximetro/monitoreo?uid=" + uuid, link);
        assertTrue(host.notificationBigText().endsWith("El viaje se está compartiendo"));
        // The link must resolve to MonitoreoMapaActivity, so tapping it opens the monitor.
        assertEquals(MonitoreoMapaActivity.class.getName(), host.app.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);

        // A first monitor is read and destroyed before a second one opens, which shows that each
        // screen fills from the stored trip on its own.
        ActivityController<MonitoreoMapaActivity> closed = monitor(link);
        Activity first = closed.get();
        MainLooper.await(() -> shown(first, R.id.current_value));
        assertEquals("$4,200", value(first));
        closed.pause().stop().destroy();
        Activity monitor = monitor(link).get();
        MainLooper.await(() -> shown(monitor, R.id.current_value));
        assertTrue(((TextView) monitor.findViewById(R.id.fecha)).getText().toString().startsWith("Actualizado: "));
        assertEquals(View.GONE, monitor.findViewById(R.id.loading_container).getVisibility());

        // Writing a new location and fare straight to the store updates the open monitor, while
        // the destroyed first one keeps $4,200.
        new RemoteStore(uuid).pushLocation(MeterHost.fix(4.61, -74.08, 0, true), "$5,000");
        MainLooper.await(() -> "$5,000".equals(value(monitor)));
        assertEquals("$4,200", value(first));

        // Tapping share again stops sharing: the button returns to normal, the monitor shows its
        // error and the notification says sharing is off.
        host.click(R.id.shareButton);
        MainLooper.idle();
        assertEquals(R.drawable.unit_container, backgroundOf(share));
        MainLooper.await(() -> shown(monitor, R.id.mensaje_error));
        assertTrue(host.notificationBigText().endsWith("El viaje no se está compartiendo"));
    }

    @Test
    public void linkWithAnUnknownUidShowsTheError() throws Exception {
        // With no trip under the uid, the monitor shows the error view and never the fare.
        Activity monitor = monitor("http://www.company.example/taximetro/monitoreo?uid=unknown").get();
        MainLooper.await(() -> shown(monitor, R.id.mensaje_error));
        assertEquals(View.GONE, monitor.findViewById(R.id.current_value).getVisibility());
    }
}
