/*
 * Exercises the running meter end to end through MeterHost. Location fixes go into
 * LocationService, and the resulting units, fare and distance appear on MainActivity and in the
 * foreground notification. The switch starts and stops counting, rotation and the notification's
 * stop action are handled, and the pack rows add fixed costs. All fixes sit on one meridian and
 * differ only in latitude, so each distance follows from the latitude difference alone.
 */
package com.alrodor.android.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrodor.android.taximeter.consultataxi.QueryActivity;
import com.alrodor.android.taximeter.consultataxi.ReportActivity;
import com.alrodor.android.taximeter.core.LocationService;
import com.alrodor.android.taximeter.meter.FareMeter;
import com.alrodor.android.taximeter.meter.TickTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MeterScreenTest {

    /**
     * This is the time base for fixes in epoch milliseconds; later fixes add steps of 15,000 ms.
     */
    private static final long T0 = 1_700_000_000_000L;

    @Test
    public void firstAccurateFixShowsTheMeterAndTheNotification() {
        MeterHost host = new MeterHost();
        // A fix without accuracy does not reveal the meter, so the loading view stays visible.
        host.feed(MeterHost.fix(4.6, -74.08, T0, false));
        assertEquals(View.VISIBLE, host.view(R.id.loading).getVisibility());

        host.feed(MeterHost.fix(4.6, -74.08, T0 + 1000, true));

        assertEquals(View.GONE, host.view(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.container).getVisibility());
        // At rest the meter starts at 28 units worth $4,200 and 0 m, which is the base every later
        // value builds on.
        assertEquals("28", host.text(R.id.current_units));
        assertEquals("$4,200", host.text(R.id.current_value));
        assertEquals("0m", host.text(R.id.total_distance));
        assertTrue(host.activity.getSupportActionBar().isShowing());
        Notification foreground = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Unidades: 28 - Valor: $4,200",
                foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void switchCountsDistanceUnitsThenOffersQueryAndReport() {
        MeterHost host = new MeterHost();
        host.feed(MeterHost.fix(4.6, -74.08, T0, true));
        Switch meter = (Switch) host.view(R.id.switch_button);

        // Turning the switch on keeps the window over the lock screen and offers the query dialog;
        // its positive button opens QueryActivity.
        meter.setChecked(true);
        MainLooper.idle();
        assertTrue(MeterHost.showsWhenLocked(host.activity.getWindow()));
        host.dialog("Consulta").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        assertEquals(QueryActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

        // About 2,532 m north: 25 units, 32 m kept for the next move.
        host.feed(MeterHost.fix(4.6229, -74.08, T0 + 15_000, true));
        // 0.0229 degrees of latitude is about 0.0229 × 110,580 m = 2,532 m. At 100 m per unit that
        // gives 25 units, so 28 + 25 = 53.
        assertEquals("53", host.text(R.id.current_units));
        assertEquals("$4,500", host.text(R.id.current_value));
        assertEquals("2.5km", host.text(R.id.total_distance));
        assertEquals("Unidades: 53 - Valor: $4,500", host.notificationText());

        // About 77 m more: with the 32 m kept, one more unit.
        host.feed(MeterHost.fix(4.6236, -74.08, T0 + 30_000, true));
        // That makes 109 m in all: 100 m make the unit and 9 m stay kept.
        assertEquals("54", host.text(R.id.current_units));

        // Switching off drops the lock-screen flag and shows the report dialog with the final
        // value and units. After its button the meter is back at the base 28 units and the units
        // view is hidden.
        meter.setChecked(false);
        MainLooper.idle();
        assertFalse(MeterHost.showsWhenLocked(host.activity.getWindow()));
        AlertDialog report = host.dialog("Reporte");
        assertEquals("Valor: $4,600 - Unidades: 54",
                ((TextView) report.findViewById(R.id.subtitulo)).getText().toString());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        assertEquals(ReportActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(28, FareMeter.getInstance().getUnits());
        assertEquals(View.GONE, host.view(R.id.current_units).getVisibility());

        // With the switch off, moving adds nothing.
        host.feed(MeterHost.fix(4.64, -74.08, T0 + 45_000, true));
        assertEquals(28, FareMeter.getInstance().getUnits());
    }

    @Test
    public void rotationKeepsTheRunningMeterWithoutAskingAgainAndLeavesNoReceiverBehind() throws Exception {
        MeterHost host = new MeterHost();
        host.feed(MeterHost.fix(4.6, -74.08, T0, true));
        ((Switch) host.view(R.id.switch_button)).setChecked(true);
        MainLooper.idle();
        // The query offer is declined here so the rotation check can show that it is not offered
        // again.
        host.dialog("Consulta").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.click(R.id.shareButton);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity).getNextStartedActivity().getAction());
        // This counts the receivers registered for the units-update action before rotation;
        // recreating must leave the same number, so the old screen's receiver is gone once the new
        // one registers.
        int receivers = MeterHost.receivers("com.seeitapps.UPDATE_UNITS");

        MainActivity rotated = host.controller.recreate().get();
        MainLooper.idle();

        // The recreated screen must not show the query offer again, and it must come back with the
        // meter visible and the lock-screen flag on.
        assertNull(rotated.getFragmentManager().findFragmentByTag("Consulta"));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, rotated.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.current_units).getVisibility());
        assertTrue(MeterHost.showsWhenLocked(rotated.getWindow()));
        assertEquals(receivers, MeterHost.receivers("com.seeitapps.UPDATE_UNITS"));
        // A fix after rotation reaches the new screen, giving 53 units just as in the switch test.
        host.feed(MeterHost.fix(4.6229, -74.08, T0 + 15_000, true));
        assertEquals("53", ((TextView) rotated.findViewById(R.id.current_units)).getText().toString());
        // The chooser broadcast after rotation must start nothing from the old activity.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("AppChooser").putExtra("uuid", "u"));
        MainLooper.idle();
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        Notification foreground = shadowOf(host.service).getLastForegroundNotification();
        // Delivering the notification's stop action as a new intent and then destroying the screen
        // stops the service and removes one more receiver.
        host.controller.newIntent(shadowOf(foreground.actions[0].actionIntent).getSavedIntent());
        host.controller.pause().stop().destroy();
        assertEquals(LocationService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(receivers - 1, MeterHost.receivers("com.seeitapps.UPDATE_UNITS"));
    }

    @Test
    public void rotationBeforeTheFirstLocationShowsTheMeterOnTheNewScreenOnly() {
        MeterHost host = new MeterHost();
        MainActivity rotated = host.controller.recreate().get();

        // With the rotation done before any fix, the first accurate fix must show the meter on the
        // recreated screen, while the discarded first screen keeps its loading view.
        host.feed(MeterHost.fix(4.6, -74.08, T0, true));

        assertEquals(View.VISIBLE, rotated.findViewById(R.id.container).getVisibility());
        assertEquals("28", ((TextView) rotated.findViewById(R.id.current_units)).getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.loading).getVisibility());
    }

    @Test
    public void tickTimerAddsAUnitAfter24SecondsWithoutOne() {
        new MeterHost();
        FareMeter meter = FareMeter.getInstance();
        // The timer is built by hand and made the meter's listener, so each run() is one tick and
        // a newly added unit restarts its count.
        TickTimer timer = new TickTimer(meter);
        meter.setListener(timer);

        for (int second = 0; second < 20; second++) {
            timer.run();
        }
        // The 20 runs before this added nothing; addUnits makes 29 and restarts the count.
        meter.addUnits(1);
        for (int second = 0; second < 23; second++) {
            timer.run();
        }
        assertEquals(29, meter.getUnits());
        // The 24th run since the last unit adds one, so 29 becomes 30.
        timer.run();
        assertEquals(30, meter.getUnits());
    }

    @Test
    public void packRowsAddTheirCostOnceAndRemoveItOnTheSecondTap() {
        MeterHost host = new MeterHost();
        host.feed(MeterHost.fix(4.6, -74.08, T0, true));
        ImageView menu = (ImageView) host.view(R.id.menu);

        // The menu image switches between the open and closed drawables as the pack panel shows
        // and hides.
        host.click(R.id.menu);
        assertEquals(View.VISIBLE, host.view(R.id.menuView).getVisibility());
        assertEquals(R.drawable.menu_open, shadowOf(menu.getDrawable()).getCreatedFromResId());

        host.click(R.id.aeroContainer);
        host.click(R.id.nocturnalContainer);
        host.click(R.id.terminalContainer);
        host.click(R.id.doorContainer);
        // Each selected row shows its cost and adds it to the fare: 4,200 + 4,200 + 2,000 + 500 +
        // 800 = $11,700.
        assertEquals("$4,200", host.text(R.id.aeroCost));
        assertEquals("$2,000", host.text(R.id.nocturnalCost));
        assertEquals("$500", host.text(R.id.terminalCost));
        assertEquals("$800", host.text(R.id.doorCost));
        assertEquals("$11,700", host.text(R.id.current_value));
        assertTrue(bold(host.view(R.id.aero)));

        // A second tap clears the row to $0, unbolds its label and takes its cost back off the
        // fare: 11,700 − 4,200 = $7,500.
        host.click(R.id.aeroContainer);
        assertEquals("$0", host.text(R.id.aeroCost));
        assertFalse(bold(host.view(R.id.aero)));
        assertEquals("$7,500", host.text(R.id.current_value));

        host.click(R.id.menu);
        assertEquals(View.GONE, host.view(R.id.menuView).getVisibility());
        assertEquals(R.drawable.menu_closed, shadowOf(menu.getDrawable()).getCreatedFromResId());
    }

    private static boolean bold(View label) {
        Typeface typeface = ((TextView) label).getTypeface();
        // A label with no typeface set counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void notificationStopEndsTheServiceAndTheScreen() throws Exception {
        MeterHost host = new MeterHost();
        host.feed(MeterHost.fix(4.6, -74.08, T0, true));
        Notification foreground = shadowOf(host.service).getLastForegroundNotification();
        Intent stop = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();

        // The stop intent stops the service, removes the map fragment and finishes the activity.
        host.controller.newIntent(stop);
        MainLooper.idle();

        assertEquals(LocationService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertNull(host.activity.getFragmentManager().findFragmentByTag("MapFragment"));
        assertTrue(host.activity.isFinishing());

        // The service is destroyed before its location client ever connected.
        host.service.onDestroy();
        // After onDestroy, no notification remains under that id.
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1564));
    }

    @Test
    public void backAsksAndYesFinishesAndStopsTheService() {
        MeterHost host = new MeterHost();
        host.activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the exit dialog finishes the activity; the service stop is checked after
        // pause.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        host.controller.pause();

        assertTrue(host.activity.isFinishing());
        assertEquals(LocationService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
