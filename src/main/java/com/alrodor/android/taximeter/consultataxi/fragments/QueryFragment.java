/*
 * Lets the user look up reports for a car plate, and centres a map on where they are. The query
 * button checks the typed plate, shows a retained progress dialog and sends the request through
 * ReportApi with the shared ResponseCallback. Its success and failure paths both end in
 * onQueryResult, which dismisses the dialog. On success it saves the plate, a time limit and the
 * last known location to preferences, may schedule a reminder alarm, and then hands the response
 * text to QueryActivity. Location comes from a LocationFetcher that is built in onCreate,
 * connected in onStart and disconnected in onStop; each non-null fix recentres the map child
 * fragment tagged QUERY_MAP.
 */
package com.alrodor.android.taximeter.consultataxi.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.common.PreferenceUtils;
import com.alrodor.android.taximeter.common.UiUtils;
import com.alrodor.android.taximeter.consultataxi.QueryActivity;
import com.alrodor.android.taximeter.consultataxi.api.ReportApi;
import com.alrodor.android.taximeter.consultataxi.services.NotificationTimeAlarm;
import com.alrodor.android.taximeter.meter.map.MapCameraUtils;
import com.alrodor.android.taximeter.util.LocationFetcher;
import com.alrodor.android.taximeter.util.TimeUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

public class QueryFragment extends Fragment implements LocationFetcher.LocationCallback {

    /**
     * Built once in onCreate with only the location API and used only to feed the LocationFetcher.
     */
    private GoogleApiClient apiClient;
    private LocationFetcher locationFetcher;
    /**
     * One dialog instance is reused for every query: showProgress shows it and onQueryResult
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * One handler is shared by all queries and keeps the last response body, which onQueryResult
     * reads back, so each new successful query replaces the previous text.
     */
    private ResponseCallback responseCallback;

    private void showProgress() {
        progressDialog.showDialog(getFragmentManager());
    }

    /**
     * Turns the HTTP callbacks into calls to onQueryResult. The response field is written only on
     * success, so after a failure it still holds the previous body, or null if no query has
     * succeeded yet.
     */
    private class ResponseCallback extends AsyncHttpResponseHandler {

        private String response;

        public String getResponse() {
            return this.response;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body is decoded as UTF-8 and stored before onQueryResult runs, because that
            // method reads it back through getResponse.
            this.response = new String(responseBody, StandardCharsets.UTF_8);
            onQueryResult(true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The status code, body and error are all dropped, so every failure looks the same to
            // the user: a generic network error.
            onQueryResult(false);
        }
    }

    /**
     * One listener serves both the info icon and the query button and branches on the view id;
     * clicks from any other view do nothing.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Mirrors the checkbox. It is tracked in analytics here and saved as
            // GEO_PREFERENCE only when the plate is valid.
            boolean geoCheck = false;
            int id = view.getId();
            if(id == R.id.query_button) {
                // The checkbox is looked up in the activity at click time instead of being kept as
                // a field. This means it reads whichever view is current after the view is
                // recreated.
                if(((CheckBox) getActivity().findViewById(R.id.geo_checkbox)).isChecked()) {
                    geoCheck = true;
                    ((QueryActivity) getActivity()).getAnalyticsTracker().trackQueryWithGeo();
                } else {
                    ((QueryActivity) getActivity()).getAnalyticsTracker().trackQueryWithoutGeo();
                }
                // Analytics above are recorded before the plate is checked, so queries with a
                // rejected plate are counted too.
                performQuery(geoCheck);
            } else if( id == R.id.geo_image_info) {
                (new GeoInfoDialog()).show(getFragmentManager(), "geolocalization");
            }
        }

    }

    /**
     * Public and static so the framework can recreate it from the fragment manager after a
     * configuration change, which it cannot do with an inner class.
     */
    public static class GeoInfoDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.geo_info_text)
                    .setNeutralButton(R.string.dialog_info_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            GeoInfoDialog.this.dismiss();
                        }
                    }).setTitle(R.string.info_descriptor);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    /**
     * Schedules a reminder broadcast for the plate that was just queried; saveQuery creates it
     * only when the notification preference is on.
     */
    private class AlarmScheduler {

        public void scheduleNotification(String carId) {
            // The broadcast is received by NotificationTimeAlarm when the alarm triggers
            AlarmManager alarmManager = (AlarmManager)getActivity().
                    getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getActivity(), NotificationTimeAlarm.class);
            // The plate travels in the broadcast under the "carId" extra.
            i.putExtra("carId", carId);

            // Request code 9001 is fixed and FLAG_UPDATE_CURRENT is set, so every call reuses the
            // same PendingIntent and only updates its extras. AlarmManager.set then replaces any
            // earlier alarm, so at most one reminder is pending.
            PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 9001,
                    i, PendingIntent.FLAG_UPDATE_CURRENT);

            Long nextQueryTime;
            Boolean isNocturnalTime =
                    PreferenceUtils.get(getActivity(),
                            getString(R.string.key_nocturnal_notification_preference),
                            Boolean.class);
            // When nocturnal notifications are enabled and it is night, the reminder waits until
            // the next morning starts. In every other case it fires one hour from now.
            if(isNocturnalTime && TimeUtil.isNightTime()) {
                nextQueryTime = TimeUtil.nextMorningStart();
            } else {
                nextQueryTime = TimeUtil.oneHourFromNow();
            }

            // RTC_WAKEUP reads nextQueryTime as wall-clock milliseconds and wakes the device when
            // it fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextQueryTime, sender);
        }
    }

    /**
     * The progress dialog shown while a query is in flight. The user cannot dismiss it by touching
     * outside it.
     */
    public static class ProgressDialog extends DialogFragment {

        public void showDialog(FragmentManager manager) {
            super.show(manager, "Dialog_Query");
        }

        /**
         * Uses the state-loss variant because the HTTP result can arrive after the activity has
         * saved its state, and a plain dismiss would throw at that point.
         */
        public void dismiss() {
            super.dismissAllowingStateLoss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the dialog alive across rotation while the request is
            // still running.
            this.setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)  {
            View v = inflater.inflate(R.layout.progress_dialog, container, false);

            TextView tv = v.findViewById(R.id.dialog_textview);
            tv.setText(getString(R.string.progress_query_layout_text));

            getDialog().setTitle(R.string.twitter_account_name);
            getDialog().setCanceledOnTouchOutside(false);

            return v;
        }

        @Override
        public void onDestroyView() {
            // A retained DialogFragment's dialog is otherwise dismissed when its view is destroyed
            // on rotation. Clearing the dismiss message keeps it on screen.
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
            super.onDestroyView();
        }

    }


    /**
     * Runs from the ResponseCallback on both outcomes and always dismisses the progress dialog
     * first.
     */
    private void onQueryResult(boolean wasSuccessfull) {
        progressDialog.dismiss();
        if(wasSuccessfull) {
            saveQuery();
            // An empty result is detected by substring: if the body contains the phrase "no tiene
            // reportes", the result is shown with the empty flag set.
            boolean isReportEmpty = responseCallback.
                    getResponse().contains("no tiene reportes");

            ((QueryActivity)getActivity()).showResult(responseCallback.getResponse(),
                                                        isReportEmpty);
            // After an empty result the plate field is cleared, so the next query starts from a
            // blank field.
            if(isReportEmpty) {
                ((TextView) getActivity().findViewById(R.id.car_id_query)).setText("");
            }
        } else {
            // On failure nothing is saved and the plate text stays in the field, so the user can
            // retry right away.
            UiUtils.showCenteredToast(getActivity(),
                    getString(R.string.network_error),
                    true);
        }
    }

    private void saveQuery() {
        // Remember the time limit, the queried car plate and the place of the query
        PreferenceUtils.put(getActivity(), "QUERYTIMELIMIT_PREFERENCE",
                TimeUtil.threeHoursFromNow());
        // The plate is read back from the text field at save time, not taken from the value that
        // was sent.
        TextView text = getActivity().findViewById(R.id.car_id_query);
        String value = text.getText().toString();
        PreferenceUtils.put(getActivity(), "QUERYCARID_PREFERENCE",
                value);
        // The location may be null if no fix has arrived yet. In that case the coordinates saved
        // by an earlier query stay in place. Coordinates are stored as strings.
        Location location = locationFetcher.getLastLocation();
        if(location != null) {
            PreferenceUtils.put(getActivity(), "QUERYLONGITUDE_PREFERENCE",
                    String.valueOf(location.getLongitude()));
            PreferenceUtils.put(getActivity(), "QUERYLATITUDE_PREFERENCE",
                    String.valueOf(location.getLatitude()));
        }

        Boolean hasNotification =
                PreferenceUtils.get(getActivity(),
                getString(R.string.key_notification_preference),
                Boolean.class);

        // The alarm is scheduled only when the notification preference is on. It receives the same
        // plate string that was just saved.
        if(hasNotification) {
            AlarmScheduler scheduler = new AlarmScheduler();
            scheduler.scheduleNotification(value);
        }
    }

    /**
     * Only input that ReportApi.isPlate accepts is sent. Anything else shows a toast, and no
     * progress dialog or request is started.
     */
    private void performQuery(boolean geoEnable) {
        TextView textView = getActivity().findViewById(R.id.car_id_query);
        String text = textView.getText().toString();
        Boolean isPlate = ReportApi.isPlate(text);
        if(isPlate) {
            UiUtils.hideKeyboard(getActivity(), textView);
            // The app's version code is sent along with the query.
            String version = null;
            try {
                version = String.valueOf(getActivity().getPackageManager().
                        getPackageInfo(getActivity().getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // the version stays null
            }
            // The dialog is shown before the request starts, so it is already up when the callback
            // dismisses it.
            showProgress();
            ReportApi.queryReport(text, version, responseCallback);
            PreferenceUtils.put(getActivity(), "GEO_PREFERENCE", geoEnable);
        }
        else {
            UiUtils.showCenteredToast(getActivity(),
                    getString(R.string.car_id_error),
                    true);
        }

    }

    /**
     * A null location is ignored. The map is found by the QUERY_MAP tag that onCreateView commits,
     * and getMapAsync calls the listener once the map is ready.
     */
    @Override
    public void onLocationReady(Location location) {

        if(location != null) {
            LatLng marker = new LatLng(location.getLatitude(), location.getLongitude());
            MyMapListener listener = new MyMapListener(location, marker);
            ((MapFragment) getFragmentManager().findFragmentByTag("QUERY_MAP")).getMapAsync(listener);
        }

    }

    /**
     * Holds the fix until the map is ready, then positions the camera on it.
     */
    private class MyMapListener implements OnMapReadyCallback {

        private Location location;
        private LatLng myLocationLatLng;
        public MyMapListener(Location location, LatLng myLocationLatLng) {
            this.location = location;
            this.myLocationLatLng = myLocationLatLng;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // The camera first jumps to the fix at zoom 16, then MapCameraUtils.adjustCamera
            // receives the same point with 80.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationLatLng, 16.0F));
            MapCameraUtils.adjustCamera(googleMap,
                    new LatLng(location.getLatitude(), location.getLongitude()), 80);

        }
    }

    /**
     * Only builds the client and does not connect it; the LocationFetcher that receives it is
     * connected in onStart.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.getActivity());
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the client, fetcher, dialog and callback built below survive configuration
        // changes and are not built again.
        setRetainInstance(true);
        buildApiClient();
        // The fetcher reports each fix back to this fragment through onLocationReady.
        locationFetcher = new LocationFetcher(apiClient, this);
        progressDialog = new ProgressDialog();
        responseCallback = new ResponseCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.query, container, false);
        ClickHandler listener = new ClickHandler();

        view.findViewById(R.id.geo_image_info).setOnClickListener(listener);
        view.findViewById(R.id.query_button).setOnClickListener(listener);

        // Each time the view is created, a new MapFragment replaces whatever is in map_layout,
        // under the QUERY_MAP tag that onLocationReady looks up.
        FragmentTransaction fragmentTransaction = getFragmentManager().
                beginTransaction();
        fragmentTransaction.replace(R.id.map_layout,
                new MapFragment(), "QUERY_MAP")
                .commit();
        // Restores the checkbox from GEO_PREFERENCE, which performQuery saves after each valid
        // query.
        Boolean useGeo = PreferenceUtils.get(getActivity(), "GEO_PREFERENCE",
                Boolean.class);
        if(useGeo)
            ((CheckBox) view.findViewById(R.id.geo_checkbox)).setChecked(true);
        else
            ((CheckBox) view.findViewById(R.id.geo_checkbox)).setChecked(false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((QueryActivity) getActivity()).getAnalyticsTracker().trackQueryView();
        // Location is fetched only while the fragment is started: connect here, disconnect in
        // onStop.
        locationFetcher.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        locationFetcher.disconnect();
    }
}
