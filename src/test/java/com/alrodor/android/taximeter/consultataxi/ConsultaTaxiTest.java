/*
 * Tests the plate query and taxi report screens against the server that the class rule keeps up
 * for the whole class. Reports are filled through the real form widgets and sent with the send
 * button, and queries type a plate and press the query button. Answers come back on other threads,
 * so results are awaited with MainLooper.await. Much of the flow is checked through the default
 * shared preferences, where reports record their send time and queries record the plate, a time
 * limit and the geolocation flag.
 */
package com.alrodor.android.taximeter.consultataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrodor.android.taximeter.MainLooper;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.consultataxi.model.ReportDetail;
import com.alrodor.android.taximeter.consultataxi.model.ReportGroup;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Query and report against the consultataxi stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class ConsultaTaxiTest {

    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds a fresh ReportActivity and fills in plate, stars, reason index and comment without
     * sending. The reason is an index into the spinner's current list, and that list depends on
     * the stars.
     */
    private static ReportActivity fillReport(String plate, float stars, int reason, String comment) {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.carId)).setText(plate);
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(stars);
        ((Spinner) activity.findViewById(R.id.reportType)).setSelection(reason);
        ((EditText) activity.findViewById(R.id.comment)).setText(comment);
        return activity;
    }

    /**
     * Presses send and idles once; network answers may still be pending afterwards.
     */
    private static ReportActivity send(ReportActivity activity) {
        activity.findViewById(R.id.enviar).performClick();
        MainLooper.idle();
        return activity;
    }

    /**
     * Idles before typing so the start-up work is done, and idles once more after the click; the
     * server's answer may still be pending after that.
     */
    static QueryActivity query(String plate) {
        QueryActivity activity = Robolectric.buildActivity(QueryActivity.class).setup().get();
        MainLooper.idle();
        ((EditText) activity.findViewById(R.id.car_id_query)).setText(plate);
        activity.findViewById(R.id.query_button).performClick();
        MainLooper.idle();
        return activity;
    }

    static void awaitToast(String text) throws InterruptedException {
        MainLooper.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportsOnOnePlateAreQueriedBackInTheirOwnGroups() throws Exception {
        // This report uses plate ABC123, 2 stars, reason 2 and a comment; the first report stores
        // its send time.
        ReportActivity first = send(fillReport("ABC123", 2, 2, "Cobró de más"));
        MainLooper.await(first::isFinishing);
        awaitToast(string(R.string.success_report));
        assertTrue(prefs().getLong("REPORTLASTTIME_PREFERENCE", 0) > 0);
        // Moving the last report time back 31 minutes gets past the half-hour limit, so the second
        // report is accepted.
        prefs().edit().putLong("REPORTLASTTIME_PREFERENCE", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        // ABC-123 must count as the same plate, since the ABC123 query finds both reports.
        ReportActivity second = send(fillReport("ABC-123", 5, 0, "Muy amable"));
        MainLooper.await(second::isFinishing);

        QueryActivity query = query("ABC123");
        MainLooper.await(() -> query.findViewById(R.id.queryResultList) != null);

        assertEquals("Placa ABC123: 2 reportes", text(query, R.id.summaryQueryText));
        // The average of 2 and 5 stars is (2 + 5) / 2 = 3.5, shown in the middle star colour.
        assertEquals("3.5", text(query, R.id.averageNumber));
        assertEquals(query.getColor(R.color.star_middle), ((TextView) query.findViewById(R.id.averageNumber)).getCurrentTextColor());
        assertEquals(3.5f, ((RatingBar) query.findViewById(R.id.averageRatingBar)).getRating(), 0.01f);
        ExpandableListView list = query.findViewById(R.id.queryResultList);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        // There is one group per reason, each holding its report: 2 stars with reason 2 gave Cobro
        // ilegal, and 5 stars with reason 0 gave Buen taxista.
        assertEquals("Cobro ilegal", ((ReportGroup) groups.getGroup(0)).getValue());
        assertEquals("Cobró de más", ((ReportDetail) groups.getChild(0, 0)).getComment());
        assertEquals("Buen taxista", ((ReportGroup) groups.getGroup(1)).getValue());
        assertEquals("Muy amable", ((ReportDetail) groups.getChild(1, 0)).getComment());
        View row = groups.getChildView(1, 0, true, null, list);
        // Tapping a detail row shows a toast with its comment followed by a second line.
        row.findViewById(R.id.dataContainer).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Muy amable\n20"));

        // The share text begins with the summary line and then each reason with its count.
        Intent share = ActivityChooserModel.get(query, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Placa ABC123: 2 reportes\nCobro ilegal (1), Buen taxista (1)\n"));

        assertEquals("ABC123", prefs().getString("QUERYCARID_PREFERENCE", null));
        // The query stores its plate and a limit three hours ahead, which is 10,800,000 ms; the
        // lower bound leaves 100 s for the test to run.
        long limit = prefs().getLong("QUERYTIMELIMIT_PREFERENCE", 0) - System.currentTimeMillis();
        assertTrue(limit > 10_700_000L && limit <= 10_800_000L);
        assertFalse(prefs().getBoolean("GEO_PREFERENCE", true));
    }

    @Test
    public void plateWithoutReportsShowsTheServerText() throws Exception {
        QueryActivity query = query("XYZ999");
        // An empty result shows the server's text as a toast, clears the plate field and builds no
        // result list.
        awaitToast("La placa XYZ999 no tiene reportes");
        assertEquals("", text(query, R.id.car_id_query));
        assertNull(query.findViewById(R.id.queryResultList));
    }

    @Test
    public void geoInfoIconShowsTheInfoDialogAndItsButtonClosesIt() {
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class).setup().get();
        // The info icon shows the dialog under the geolocalization tag; its neutral button closes
        // the dialog and removes the fragment.
        query.findViewById(R.id.geo_image_info).performClick();
        MainLooper.idle();
        DialogFragment info = (DialogFragment) query.getFragmentManager().findFragmentByTag("geolocalization");
        AlertDialog dialog = (AlertDialog) info.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.geo_info_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        MainLooper.idle();
        assertFalse(dialog.isShowing());
        assertNull(query.getFragmentManager().findFragmentByTag("geolocalization"));
    }

    @Test
    public void rotatedQueryScreenHoldsOneMap() {
        // After recreation the fragment manager must hold exactly one QUERY_MAP fragment, not one
        // per creation.
        QueryActivity rotated = Robolectric.buildActivity(QueryActivity.class).setup().recreate().get();
        MainLooper.idle();
        assertEquals(1, rotated.getFragmentManager().getFragments().stream()
                .filter(fragment -> "QUERY_MAP".equals(fragment.getTag())).count());
    }

    @Test
    public void answersThatArriveWhileTheScreensAreInTheBackgroundAreTaken() throws Exception {
        // A first GHI789 report is sent and finished, then the report time is moved past the
        // half-hour limit so that the report inside the block is not refused.
        MainLooper.await(send(fillReport("GHI789", 4, 0, ""))::isFinishing);
        prefs().edit().putLong("REPORTLASTTIME_PREFERENCE", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        ActivityController<ReportActivity> reporting = Robolectric.buildActivity(ReportActivity.class).setup();
        ActivityController<QueryActivity> querying = Robolectric.buildActivity(QueryActivity.class).setup();
        // Inside whileHeld both requests are sent, and both screens are paused, have their state
        // saved and are stopped. The awaits after the block expect the report to finish and the
        // query dialog to go while the screens are still stopped.
        SERVER.whileHeld(() -> {
            ((EditText) reporting.get().findViewById(R.id.carId)).setText("JKL012");
            ((RatingBar) reporting.get().findViewById(R.id.ratingBar)).setRating(4);
            reporting.get().findViewById(R.id.enviar).performClick();
            reporting.pause().saveInstanceState(new Bundle()).stop();
            ((EditText) querying.get().findViewById(R.id.car_id_query)).setText("GHI789");
            querying.get().findViewById(R.id.query_button).performClick();
            querying.pause().saveInstanceState(new Bundle()).stop();
        });
        MainLooper.await(reporting.get()::isFinishing);
        MainLooper.await(() -> querying.get().getFragmentManager().findFragmentByTag("Dialog_Query") == null);
        // Once resumed, the query screen shows the answer it got in the background: the one
        // earlier GHI789 report.
        querying.start().resume();
        assertEquals("Placa GHI789: 1 reportes", text(querying.get(), R.id.summaryQueryText));
    }

    @Test
    public void malformedPlateIsNotSent() {
        // 12AB fails the plate check, so the plate error toast shows and no Dialog_Query fragment
        // is opened.
        QueryActivity query = query("12AB");
        assertEquals(string(R.string.car_id_error), ShadowToast.getTextOfLatestToast());
        assertNull(query.getFragmentManager().findFragmentByTag("Dialog_Query"));
    }

    @Test
    public void serverThatDoesNotAnswerGivesTheNetworkError() throws Exception {
        // Inside whileDown, both the query and the report end with the network error toast, and
        // the report screen stays open.
        SERVER.whileDown(() -> {
            query("ABC123");
            awaitToast(string(R.string.network_error));

            // The toasts are reset so the second await sees a fresh toast instead of the query's.
            ShadowToast.reset();
            ReportActivity report = send(fillReport("ABC123", 4, 0, ""));
            awaitToast(string(R.string.network_error));
            assertFalse(report.isFinishing());
        });
    }

    @Test
    public void reportFormChecksPlateStarsReasonAndCommentInThatOrder() {
        // Each fault is fixed in turn so the next check is reached. AB12 fails the plate check,
        // while ABC 123 with a space passes it. The checks that follow are no stars, then no
        // reason, then no comment.
        ReportActivity report = fillReport("AB12", 0, 0, "");
        send(report);
        assertEquals(string(R.string.car_id_error), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.carId)).setText("ABC 123");
        send(report);
        assertEquals(string(R.string.no_star_error), ShadowToast.getTextOfLatestToast());

        ((RatingBar) report.findViewById(R.id.ratingBar)).setRating(2);
        // Two stars read Malo in the bad-star colour and offer 8 reasons; index 0 still counts as
        // no reason chosen.
        assertEquals("Malo", text(report, R.id.ratingBarText));
        assertEquals(report.getColor(R.color.star_bad), ((TextView) report.findViewById(R.id.ratingBarText)).getCurrentTextColor());
        Spinner reasons = report.findViewById(R.id.reportType);
        assertTrue(reasons.isEnabled());
        assertEquals(8, reasons.getCount());
        send(report);
        assertEquals(string(R.string.no_selection_error), ShadowToast.getTextOfLatestToast());
        // Index 7 passes the reason check, but at this rating a comment is then required.
        reasons.setSelection(7);
        send(report);
        assertEquals(string(R.string.no_comment_error), ShadowToast.getTextOfLatestToast());

        ((RatingBar) report.findViewById(R.id.ratingBar)).setRating(5);
        // Five stars narrow the reasons to Buen taxista alone, and setting zero stars afterwards
        // clears the rating text.
        assertEquals("Excelente", text(report, R.id.ratingBarText));
        assertEquals(1, reasons.getCount());
        assertEquals("Buen taxista", reasons.getSelectedItem());
        ((RatingBar) report.findViewById(R.id.ratingBar)).setRating(0);
        assertEquals("", text(report, R.id.ratingBarText));
        // No send reached the server: there is no Dialog_Query fragment and the screen stays open.
        assertNull(report.getSupportFragmentManager().findFragmentByTag("Dialog_Query"));
        assertFalse(report.isFinishing());
    }

    @Test
    public void secondReportWithinHalfAnHourIsRefused() {
        // 29 minutes since the last report is still inside the half-hour limit, so the report is
        // refused with the time error and the screen finishes without sending.
        prefs().edit().putLong("REPORTLASTTIME_PREFERENCE", System.currentTimeMillis() - 29 * 60 * 1000).commit();
        ReportActivity report = send(fillReport("ABC123", 5, 0, ""));
        assertEquals(string(R.string.time_error), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
        assertNull(report.getSupportFragmentManager().findFragmentByTag("Dialog_Query"));
    }

    @Test
    public void reportIsPrefilledFromAQueryStillInItsTimeLimit() {
        // A query limit one hour ahead, together with a plate and coordinates, makes the report
        // screen prefill the plate and offer the map link; tapping the link adds the MapDialog
        // fragment.
        prefs().edit().putLong("QUERYTIMELIMIT_PREFERENCE", System.currentTimeMillis() + 3_600_000L)
                .putString("QUERYCARID_PREFERENCE", "DEF456").putBoolean("GEO_PREFERENCE", true)
                .putString("QUERYLATITUDE_PREFERENCE", "4.6").putString("QUERYLONGITUDE_PREFERENCE", "-74.08").commit();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();

        assertEquals("DEF456", text(report, R.id.carId));
        assertEquals("Ver en el mapa dónde consultó la placa DEF456", text(report, R.id.map_info));
        report.findViewById(R.id.map_info).performClick();
        MainLooper.idle();
        assertTrue(report.getSupportFragmentManager().findFragmentByTag("MapDialog").isAdded());
    }
}
