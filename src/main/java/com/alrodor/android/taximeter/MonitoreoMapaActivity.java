/*
 * Shows a remotely stored monitoring value and its position on a map. onCreate takes the "uid"
 * query parameter from the launch URI, builds a RemoteStore for it and attaches valueListener,
 * while the map itself arrives later through onMapReady. Each data change hides the loading view,
 * shows the value with the time it was received here, and centres the camera on the stored
 * coordinates. An empty snapshot shows an error message and detaches the listener, and onDestroy
 * detaches it again.
 */
package com.alrodor.android.taximeter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.alrodor.android.taximeter.analytics.AnalyticsTracker;
import com.alrodor.android.taximeter.meter.RemoteStore;
import com.alrodor.android.taximeter.meter.map.MapCameraUtils;

import java.util.Date;
import java.util.Map;

public class MonitoreoMapaActivity extends FragmentActivity implements OnMapReadyCallback {

  private GoogleMap map;
  private RemoteStore monitorQuery;
  private AnalyticsTracker analyticsTracker;
  private ValueEventListener valueListener = new ValueEventListener() {
    @Override
    public void onCancelled(DatabaseError databaseError) {
      //ING: Empty
      //ESP: Vacío
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
      //ENG: Hide progress bar
      //ESP: Ocultar la barra de progreso
      findViewById(R.id.loading_container).setVisibility(View.GONE);

      if (dataSnapshot != null && dataSnapshot.getValue() != null) {

        // The value and date views are switched on only when the value view is hidden, so later
        // updates skip the visibility change.
        if (findViewById(R.id.current_value).getVisibility() == View.GONE) {
          setValueVisible(true);
        }

        //ENG: Get the values as a map keyed by name
        //ESP: Obtiene los valores como un mapa con claves por nombre
        Map<String, Object> keyValues =
            dataSnapshot.getValue(new GenericTypeIndicator<Map<String, Object>>() {
            });

        // The time shown is this device's clock at the moment of the update, not a time read from
        // the stored data.
        showValue(keyValues.get("valor").toString(),
            DateUtils.formatDateTime(MonitoreoMapaActivity.this,
                new Date().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

        // Coordinates go through toString before parsing, so both numeric and string entries under
        // "lat" and "lon" are accepted; 16 is the zoom level.
        MapCameraUtils.moveCamera(map, 16F, Double.valueOf(keyValues.get("lat").toString()),
            Double.valueOf(keyValues.get("lon").toString()));

      } else {
        // A snapshot with no value ends monitoring for this activity: no further updates will
        // arrive after the listener is removed.
        findViewById(R.id.mensaje_error).setVisibility(View.VISIBLE);
        //ENG: Remove value listener
        //ESP: Remueve el Listener de valores
        monitorQuery.removeValueListener(this);
      }
    }
  };

  private void showValue(String value, String fechaHora) {
    ((TextView) findViewById(R.id.current_value)).setText(value);
    try {

      // A null or empty date string leaves the date text as it was; if formatting the date line
      // throws, the date view is hidden instead.
      if (fechaHora != null && !fechaHora.isEmpty()) {
        ((TextView) findViewById(R.id.fecha)).setText(getString(R.string.fecha_monitoreo, fechaHora));
      }
    } catch (Exception ex) {
      findViewById(R.id.fecha).setVisibility(View.GONE);
    }

  }

  /**
   * Value and date are always shown or hidden together.
   */
  private void setValueVisible(boolean visible) {
    findViewById(R.id.current_value).setVisibility(visible ? View.VISIBLE : View.GONE);
    findViewById(R.id.fecha).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    //ENG: Store the map for later use
    //ESP: Guarda el mapa para uso posterior
    map = googleMap;
    map.getUiSettings().setZoomControlsEnabled(true);
    // Without location permission this call throws SecurityException; catching it keeps the map
    // working without the my-location layer.
    try {
      map.setMyLocationEnabled(true);
    } catch (SecurityException se) {
      //ENG: Empty.
      //ESP: Vacío.
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    analyticsTracker = new AnalyticsTracker(this);
    setContentView(R.layout.activity_monitoreo_mapa);
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.map);
    //ENG: When it's ready onMapReady will be called
    //ESP: Cuando esté listo, onMapReady se ejecutará
    mapFragment.getMapAsync(this);

    Intent launchIntent = getIntent();
    String url = launchIntent.getDataString();
    String client = url;
    if (url != null) {
      // For a URI such as "...?uid=abc" the client is "abc"; a URI without that parameter yields
      // null, and with no URI at all the client stays null.
      client = Uri.parse(url).getQueryParameter("uid");

    }
    // The listener is attached before the map may be ready, so updates can begin arriving before
    // onMapReady runs.
    monitorQuery = new RemoteStore(client);
    //ENG: Register the valueListener instance
    //ESP: Registra la instancia de valueListener
    monitorQuery.addValueListener(valueListener);

    AdView adView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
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

  @Override
  protected void onDestroy() {
    super.onDestroy();
    monitorQuery.removeValueListener(valueListener);
  }

}
