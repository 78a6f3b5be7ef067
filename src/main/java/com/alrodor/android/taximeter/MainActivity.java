package com.alrodor.android.taximeter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.alrodor.android.taximeter.analytics.AnalyticsTracker;
import com.alrodor.android.taximeter.consultataxi.QueryActivity;
import com.alrodor.android.taximeter.consultataxi.ReportActivity;
import com.alrodor.android.taximeter.core.LocationService;

public class MainActivity extends AppCompatActivity {

  private Intent serviceIntent;
  private AdView adView;
  private boolean uiVisible;
  private MeterFragment pendingFragment;
  private boolean pendingMap;
  private AnalyticsTracker analyticsTracker;
  private ChooserReceiver chooserReceiver;

  /**
   * This expects the broadcast to carry latitude, longitude, units, cost and distance extras. It
   * swaps the loading view for the container before building the meter fragment.
   */
  private BroadcastReceiver firstLocationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      findViewById(R.id.loading).setVisibility(View.GONE);
      findViewById(R.id.container).setVisibility(View.VISIBLE);
      showMap(bundle.getDouble("latitude"), bundle.getDouble("longitude"),
          bundle.getInt("units"), bundle.getLong("cost"), bundle.getString("distance"));
    }
  };

  /**
   * Channels exist only from Android O. Notifications must use the id "TGPS" to land in this
   * channel.
   */
  private void createNotificationChannel() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = "Taxímetro GPS";
      String description = "Taxímetro GPS";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel("TGPS", name, importance);
      channel.setDescription(description);

      NotificationManager notificationManager =
          getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  private void startLocationService() {
    // The receiver is registered before the service is started, so the service's first location
    // broadcast cannot arrive before anyone listens for it.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(firstLocationReceiver, new IntentFilter("com.seeitapps.FIRST_LOCATION"));
    serviceIntent = new Intent(this, LocationService.class);
    startService(serviceIntent);
    getSupportActionBar().hide();
  }

  private void showMap(Double latitude, Double longitude, int units, long cost, String distance){

    MeterFragment fragment = new MeterFragment();
    fragment.setLatitude(latitude);
    fragment.setLongitude(longitude);
    fragment.setUnits(units);
    fragment.setCost(cost);
    fragment.setDistance(distance);


    // A fragment commit after the state is saved throws IllegalStateException. In that case, or
    // while uiVisible is false, the fragment is kept and committed in onStart instead.
    boolean mapAdded = false;
    if (uiVisible) {
      try {
        getFragmentManager().beginTransaction()
            .replace(R.id.container, fragment, "MapFragment")
            .commit();
        //ENG: Showing the ActionBar again
        //ESP: Volviendo a mostrar la barra de menú
        getSupportActionBar().show();
        mapAdded = true;
      } catch (IllegalStateException e) {
        Log.e("ActividadPrincipal",
            "Error no esperado agregando el mapa. Reintentando ");
      }
    }
    if (!mapAdded) {
      //ENG: If the map can't be added it'll be added when the activity restarts
      //ESP: Si no es posible agregar el mapa a la actividad, se agregará cuando se recree la actividad
      pendingMap = true;
      pendingFragment = fragment;
    }
    // Only the first location builds a fragment. Later broadcasts of this action are ignored until
    // startLocationService registers again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(firstLocationReceiver);
  }

  /**
   * This sends stop to the service through a temporary binding. BIND_AUTO_CREATE creates the
   * service if it is not running. It then drops the share receiver.
   */
  public void unbindLocationUi() {
    LocationServiceConnection connection = new LocationServiceConnection();
    connection.setStart(false);
    bindService(new Intent(this, LocationService.class),
        connection,
        BIND_AUTO_CREATE);
    if (chooserReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(chooserReceiver);
      chooserReceiver = null;
    }
  }

  /**
   * This sends start through a temporary binding and listens for "AppChooser" broadcasts to offer
   * the monitoring link.
   */
  public void bindLocationUi() {
    LocationServiceConnection connection = new LocationServiceConnection();
    connection.setStart(true);
    bindService(new Intent(this, LocationService.class),
        connection,
        BIND_AUTO_CREATE);
    if (chooserReceiver == null) {
      chooserReceiver = new ChooserReceiver();
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(chooserReceiver,
        new IntentFilter("AppChooser"));

    analyticsTracker.trackMonitorStart();
  }

  public void openUrl(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // When no app can handle the URI, nothing happens, and startActivity is never reached.
    if (intent.resolveActivity(getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  @Override
  public void onBackPressed() {
    new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.dialog_exit_title)
        .setMessage(R.string.dialog_exit_content)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            MainActivity.this.finish();
          }

        })
        .setNegativeButton(R.string.no, null)
        .show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    analyticsTracker = new AnalyticsTracker(this);
    setContentView(R.layout.main_activity);
    createNotificationChannel();
    // Permission and service start happen only on first creation. A recreated activity shows the
    // restored meter, or, before the first location, listens and starts the service again.
    if (savedInstanceState == null) {
      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
        }, 30);
      } else {
        startLocationService();
      }
    } else if (getFragmentManager().findFragmentByTag("MapFragment") != null) {
      serviceIntent = new Intent(this, LocationService.class);
      findViewById(R.id.loading).setVisibility(View.GONE);
      findViewById(R.id.container).setVisibility(View.VISIBLE);
    } else if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      startLocationService();
    }
    MobileAds.initialize(this, getString(R.string.ad_unit_id));
    //ENG: Loads an ad into the ad view of the main_activity layout
    //ESP: Carga un anuncio en la vista del anuncio del layout main_activity
    adView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A receiver still registered goes with this instance; a recreated one registers its own.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(firstLocationReceiver);
    if (chooserReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(chooserReceiver);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    //ENG: Inflate the custom menu
    //ESP: Infla el menú personalizado
    getMenuInflater().inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    //ENG: Verify if the intent extra is present to complete actions that triggered from notification.
    //ESP: Verificar si el intent extra está presente para completar las acciones que se ejecutan desde la notificación.
    if (intent.hasExtra("StopFromNotification")) {
      if (serviceIntent != null) {
        stopService(serviceIntent);
      }

      Fragment mapFragment = getFragmentManager().findFragmentByTag("MapFragment");
      if (mapFragment != null) {
        getFragmentManager().beginTransaction().remove(mapFragment).commit();
      }

      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    Intent intent;
    switch (id) {
      case R.id.action_query:
        intent = new Intent(this, QueryActivity.class);
        // CLEAR_TOP reuses an existing instance of the target and drops activities above it,
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
      case R.id.action_report:
        intent = new Intent(this, ReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
      case R.id.menu_settings_action:
        intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
      case R.id.menu_politica_privacidad:
        openUrl("http://www.company.example/web/guest/politica-de-privacidad");
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    //ENG: Verify if inmediate finish has been requested. If so, the service must be also finished.
    //ESP: Verificar si el cierre inmediato ha sido solicitado. Si es así, el servicio debe terminar también.
    if (isFinishing()) {
      if (serviceIntent != null) {
        stopService(serviceIntent);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // A denied or cancelled request starts nothing, and the loading view stays.
    if (requestCode == 30) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startLocationService();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    uiVisible = true;
    // This replays the fragment deferred by showMap, using the same tag "MapFragment" that
    // onNewIntent looks up.
    if (pendingMap) {
      getFragmentManager().beginTransaction()
          .replace(R.id.container, pendingFragment, "MapFragment")
          .commit();
      pendingFragment = null;
      pendingMap = false;

      //ENG: Showing the ActionBar again
      //ESP: Volviendo a mostrar la barra de menú
      getSupportActionBar().show();
    }
    analyticsTracker.startTracking(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    analyticsTracker.stopTracking(this);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // From then on new fragments are deferred until onStart sets uiVisible back to true.
    if (TRIM_MEMORY_UI_HIDDEN == level) {
      uiVisible = false;
    }
  }

  /**
   * This is a one-shot binding. It sends a single start or stop command through the binder and
   * unbinds right away, so onServiceDisconnected needs no work.
   */
  private class LocationServiceConnection implements ServiceConnection {

    private boolean start;

    public void setStart(boolean start) {
      this.start = start;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      LocationService.LocationBinder binder = (LocationService.LocationBinder) iBinder;
      if (start) {
        binder.start();
      } else {
        binder.stop();
      }
      unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      //ING: Empty
      //ESP: Vacío
    }

  }

  private class ChooserReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      // The uuid is formatted into the monitoreo_url string and offered through the system chooser
      // as plain text.
      if (intent.getAction().equals("AppChooser")) {
        //ENG: Share the monitoring URL built with the received UUID
        //ESP: Comparte la URL de monitoreo construida con el UUID recibido
        String uuid = bundle.getString("uuid");
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,
            getString(R.string.monitoreo_url, uuid));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
      }
    }
  }

}
