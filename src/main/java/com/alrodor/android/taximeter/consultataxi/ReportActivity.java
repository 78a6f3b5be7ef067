/*
 * Lets the user rate a taxi and send a report about it. The star rating decides which reasons the
 * spinner offers, sendReport validates the form and posts it through ReportApi, and ResultCallback
 * routes the outcome to onReportResult. onCreate prefills the plate, and a map of the stored query
 * position, from earlier saved preferences, unless the query time limit has passed and the screen
 * was not opened from a notification. A successful report records its time, clears the stored
 * query keys, closes the screen and cancels the reminder alarm.
 */
package com.alrodor.android.taximeter.consultataxi;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.analytics.AnalyticsTracker;
import com.alrodor.android.taximeter.common.PreferenceUtils;
import com.alrodor.android.taximeter.common.UiUtils;
import com.alrodor.android.taximeter.consultataxi.api.ReportApi;
import com.alrodor.android.taximeter.consultataxi.model.ReportLabel;
import com.alrodor.android.taximeter.consultataxi.services.NotificationTimeAlarm;
import com.alrodor.android.taximeter.meter.map.MapCameraUtils;
import com.alrodor.android.taximeter.util.StringUtil;
import com.alrodor.android.taximeter.util.TimeUtil;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class ReportActivity extends FragmentActivity {
	private AnalyticsTracker analyticsTracker;

	/**
	 * Stored query coordinates read in onCreate. They stay null when geolocation is off or
	 * onCreate returns early, and they are sent unchanged with the report.
	 */
	private String latitude;
	private String longitude;
	private ResultCallback callback;
	/**
	 * Created only when both coordinates exist, the same case in which the map_info click listener
	 * that opens it is attached.
	 */
	private MapDialogFragment mapFragment;
	private ProgressDialogFragment progressDialog;

	public static class ProgressDialogFragment extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment instance across configuration changes instead of recreating it.
			setRetainInstance(true);
		}

		public void showDialog(FragmentManager fragmentManager) {
			super.show(fragmentManager, "Dialog_Query");
		}

		@Override
		public void dismiss() {
			// Every dismiss goes through dismissAllowingStateLoss, so the network callback can
			// close the dialog after the activity has saved its state without an
			// IllegalStateException.
			super.dismissAllowingStateLoss();
		}

		@Override
		public void onDestroyView() {
			// Clearing the dismiss message stops the retained dialog from being dismissed when its
			// view is torn down on a configuration change.
			if (getDialog() != null && this.getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.progress_dialog, container, false);
			TextView text = view.findViewById(R.id.dialog_textview);
			text.setText(this.getString(R.string.progress_report_layout_text));
			getDialog().setTitle(R.string.twitter_account_name);
			getDialog().setCanceledOnTouchOutside(false);
			return view;
		}
	}

	@SuppressLint("ValidFragment")
	public static class MapDialogFragment extends DialogFragment {

		private SupportMapFragment mapFragment;

		@Override
		public void onStart() {
			super.onStart();
			// onStart runs after onCreateView, so mapFragment already exists and is committed when
			// loadMap asks it for the map.
			loadMap(this.mapFragment);
		}

		public void showMap(FragmentManager fragmentManager) {
			super.show(fragmentManager, "MapDialog");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FragmentTransaction fragmentTransaction;
			View view = inflater.inflate(R.layout.report_map, container, false);
			// The no-title feature must be requested before the dialog's content is set, which is
			// why it happens here.
			this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			this.mapFragment = new SupportMapFragment();
			// Each view creation makes a new SupportMapFragment. When state is restored, replace
			// swaps out the restored child rather than stacking a second map in the container.
			if (savedInstanceState != null) {
				fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.ReportMapLayout, this.mapFragment);
			} else {
				fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.ReportMapLayout, this.mapFragment);
			}
			fragmentTransaction.commit();
			return view;
		}

		@Override
		public void onDestroyView() {
			if (getDialog() != null && this.getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		private void loadMap(SupportMapFragment mMap) {
			String latitude = getArguments().getString("LATITUDE");
			String longitude = getArguments().getString("LONGITUDE");
			// Both strings must parse as decimal numbers. Blank or missing coordinates leave the
			// map at its default camera.
			if (StringUtil.isNotBlank(latitude) && StringUtil.isNotBlank(longitude)) {
				final LatLng pos = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
				mMap.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// The camera first jumps to the position at zoom 16, then
						// MapCameraUtils.adjustCamera is given the same position and 80.
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
						MapCameraUtils.adjustCamera(googleMap, new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), 80);

					}

				});

			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callback = new ResultCallback();
		analyticsTracker = new AnalyticsTracker(this);
		// True only when the start intent has extras whose "fromNotification" boolean is set. A
		// missing intent, missing extras or a missing key all give false.
		boolean fromNotification = getIntent() != null ? ((getIntent().getExtras() != null) ? getIntent().getExtras().getBoolean("fromNotification") : false) : false;
		if (fromNotification)
			analyticsTracker.trackReportFromNotification();
		setContentView(R.layout.report);
		MapInfoClickListener listener = new MapInfoClickListener();
		progressDialog = new ProgressDialogFragment();
		RatingBar ratingBar = findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener());
		// The reason spinner stays disabled until a rating of three stars or fewer is chosen.
		findViewById(R.id.reportType).setEnabled(false);
		findViewById(R.id.enviar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReport();
			}

		});
		// Past the limit, a screen not opened from a notification keeps an empty form, with no
		// prefilled plate and no map.
		if (isQueryTimeLimitPast() && !fromNotification)
			return;
		String carId = PreferenceUtils.get(this, "QUERYCARID_PREFERENCE", String.class);
		if (carId != null) {
			((EditText) findViewById(R.id.carId)).setText(carId);
		}
		// Unboxing cannot fail here because get yields false, not null, for a missing Boolean key.
		if (!PreferenceUtils.get(this, "GEO_PREFERENCE", Boolean.class))
			return;
		this.latitude = PreferenceUtils.get(this, "QUERYLATITUDE_PREFERENCE", String.class);
		this.longitude = PreferenceUtils.get(this, "QUERYLONGITUDE_PREFERENCE", String.class);
		TextView mapInfoText = findViewById(R.id.map_info);
		if (this.latitude != null && this.longitude != null) {
			mapFragment = new MapDialogFragment();
			Bundle b = new Bundle();
			b.putString("LATITUDE", latitude);
			b.putString("LONGITUDE", longitude);
			mapFragment.setArguments(b);
			mapInfoText.setText(getString(R.string.geo_text_report, carId));
			mapInfoText.setOnClickListener(listener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		analyticsTracker.startTracking(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		analyticsTracker.stopTracking(this);
	}

	private boolean isQueryTimeLimitPast() {
		// A missing limit key reads as 0 and is passed unchanged to TimeUtil.isPast.
		return TimeUtil.isPast(PreferenceUtils.get(this, "QUERYTIMELIMIT_PREFERENCE", Long.class));
	}

	private void cancelReportAlarm() {
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		// cancel only finds the alarm if this PendingIntent matches the one it was set with: the
		// same request code 9001 and the same NotificationTimeAlarm target.
		alarmManager.cancel(PendingIntent.getBroadcast(this, 9001,
				new Intent(this, NotificationTimeAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private void onReportResult(boolean success) {
		// Both outcomes come through here, so the progress dialog shown by sendReport is closed
		// either way.
		progressDialog.dismiss();
		if (success) {
			analyticsTracker.trackReportSuccess();
			UiUtils.showCenteredToast(this, getString(R.string.success_report), false);
			// This time feeds the TimeUtil.isOlderThanHalfHour check in sendReport. The removals
			// stop the next onCreate from prefilling this taxi again.
			PreferenceUtils.put(this, "REPORTLASTTIME_PREFERENCE", TimeUtil.nowMillis());
			PreferenceUtils.remove(this, "QUERYTIMELIMIT_PREFERENCE");
			PreferenceUtils.remove(this, "QUERYLATITUDE_PREFERENCE");
			PreferenceUtils.remove(this, "QUERYLONGITUDE_PREFERENCE");
			PreferenceUtils.remove(this, "QUERYCARID_PREFERENCE");
			finish();
			cancelReportAlarm();
		} else {
			analyticsTracker.trackReportFailed();
			UiUtils.showCenteredToast(this, getString(R.string.network_error), false);
		}
	}

	/**
	 * Checks run in order, and the first failure shows its toast and stops: plate format, at least
	 * one star, a real reason, a comment when the reason is OTROS, and finally the time since the
	 * last report.
	 */
	private void sendReport() {
		String carId = ((TextView) findViewById(R.id.carId)).getText().toString();
		if (!ReportApi.isPlate(carId)) {
			UiUtils.showCenteredToast(this, getString(R.string.car_id_error), true);
			return;
		}
		// The cast truncates, so a rating of 3.5 counts as 3 stars. Ratings below 1 become 0 and
		// are rejected.
		int stars = (int) ((RatingBar)findViewById(R.id.ratingBar)).getRating();
		if (stars == 0) {
			UiUtils.showCenteredToast(this, getString(R.string.no_star_error), true);
			return;
		}

		String comment = ((TextView) findViewById(R.id.comment)).getText().toString();
		Spinner s = findViewById(R.id.reportType);
		int selectedItemPosition = s.getSelectedItemPosition();
		ReportLabel label = ReportLabel.fromLabel(s.getSelectedItem().toString());
		// For negative reports, position 0 holds the prompt that loadReportTypes inserts. The only
		// label accepted at position 0 is BUEN_TAXISTA.
		if (selectedItemPosition == 0 && !ReportLabel.BUEN_TAXISTA.equals(label)) {
			UiUtils.showCenteredToast(this, getString(R.string.no_selection_error), true);
			return;
		}

		if (ReportLabel.OTROS.equals(label) && !StringUtil.isNotBlank(comment)) {
			UiUtils.showCenteredToast(this, getString(R.string.no_comment_error), false);
			return;
		}
		UiUtils.hideKeyboard(this, (TextView) findViewById(R.id.carId));
		// A missing last-report key reads as 0. If the check fails, the screen toasts and closes
		// without sending.
		if (TimeUtil.isOlderThanHalfHour(PreferenceUtils.get(this, "REPORTLASTTIME_PREFERENCE", Long.class))) {
			String versionCode = null;
			try {
				// versionCode stays null when the package lookup fails, and the report is still
				// sent.
				versionCode = String.valueOf(getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
			} catch (android.content.pm.PackageManager.NameNotFoundException nameNotFoundException) {
			}
			showProgressDialog();
			// The report type is sent as the ReportLabel ordinal, so reordering that enum's
			// constants changes the value sent.
			ReportApi.submitReport(versionCode, carId, comment, String.valueOf(label.ordinal()), latitude, longitude, String.valueOf(stars), callback);
		} else {
			UiUtils.showCenteredToast(this, getString(R.string.time_error), true);
			finish();
		}
	}

	/**
	 * Reasons are reloaded only on the first change or when the rating crosses between
	 * three-or-fewer and more than three. For example, 2 to 4 loads the positive reasons, 4 to 5
	 * keeps the list, and 4 to 2 loads the negative ones.
	 */
	private class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

		private float previousRating;

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {

			showRatingLabel(rating);
			if ((previousRating > 3 && !(rating > 3)) || (previousRating <= 3 && !(rating <= 3)) || previousRating == 0) {
				loadReportTypes(rating > 3);
			}
			
			// Once a low rating has enabled the spinner, this listener never disables it again,
			// even if the rating later rises above three.
			if((!findViewById(R.id.reportType).isEnabled()) && (rating <= 3))
			findViewById(R.id.reportType).setEnabled(true);	

			previousRating = rating;
		}
	}

	private void loadReportTypes(boolean isPositiveReport) {
		List<String> reasons = isPositiveReport ? ReportLabel.getPositiveLabels() : ReportLabel.getNegativeLabels();
		// The prompt is placed at index 0 of the negative list only, which is the position
		// sendReport treats as no selection.
		if (!isPositiveReport) {
			reasons.add(0, getString(R.string.report_type_default_option));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasons);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sp = ((Spinner) findViewById(R.id.reportType));
		sp.setAdapter(adapter);
	}

	private void showProgressDialog() {
		progressDialog.showDialog(getSupportFragmentManager());
	}

	private class MapInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.map_info) {
				showMapDialog();
			}
		}
	}

	private void showMapDialog() {
		// Reached only through map_info's listener, which onCreate attaches only after creating
		// mapFragment.
		mapFragment.showMap(getSupportFragmentManager());
		analyticsTracker.trackReportMapView();
	}

	/**
	 * Labels are indexed by rating minus one, so 4.0 shows labels[3]; the stars array needs five
	 * entries. A rating below one star clears the label; ratings outside 1 to 5 leave the color
	 * unchanged.
	 */
	private void showRatingLabel(double rating) {
		TextView ratingLabel = findViewById(R.id.ratingBarText);
		String[] labels = getResources().getStringArray(R.array.stars);
		int stars = (int) rating;
		ratingLabel.setText(stars > 0 ? labels[stars - 1] : "");

		int color = 0;
		switch (stars) {
		case 1:
			color = getResources().getColor(R.color.star_very_bad);
			break;
		case 2:
			color = getResources().getColor(R.color.star_bad);
			break;
		case 3:
			color = getResources().getColor(R.color.star_middle);
			break;
		case 4:
			color = getResources().getColor(R.color.star_good);
			break;
		case 5:
			color = getResources().getColor(R.color.star_excellent);
			break;
		// This case covers rating 0, so a cleared bar keeps its previous text color.
		default:
			return;
		}
		ratingLabel.setTextColor(color);
	}

	/**
	 * Failure and success of the submit both go to onReportResult: onFailure passes false, onSuccess passes true.
	 */
	private class ResultCallback extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			onReportResult(false);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			onReportResult(true);
		}
	}
}
