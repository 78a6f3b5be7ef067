/*
 * Runs the taximeter in the background: it takes fused location updates, turns accepted movement
 * into fare units and keeps an ongoing notification with units and cost. onCreate wires the
 * DistanceTracker, FareMeter, TickTimer and LocationTracker and connects the location client,
 * whose onConnected starts updates. onStartCommand enters foreground mode, and a local broadcast
 * starts or stops the meter. LocationBinder.start begins periodic location sharing through
 * RemoteStore, and stop or onDestroy ends it.
 */
package com.alrodor.android.taximeter.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.alrodor.android.taximeter.MainActivity;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.analytics.AnalyticsTracker;
import com.alrodor.android.taximeter.core.task.PeriodicScheduler;
import com.alrodor.android.taximeter.core.task.UuidGenerator;
import com.alrodor.android.taximeter.meter.DistanceTracker;
import com.alrodor.android.taximeter.meter.FareMeter;
import com.alrodor.android.taximeter.meter.LocationTracker;
import com.alrodor.android.taximeter.meter.RemoteStore;
import com.alrodor.android.taximeter.meter.TickTimer;
import com.alrodor.android.taximeter.util.CurrencyFormatter;

public class LocationService extends Service
        implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built and connected in connectGoogleApi; onDestroy removes updates only while it is
     * connected.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private final Binder binder = new LocationBinder();

    /**
     * Drives taxiMeter and is also its listener; the local broadcast starts and stops it.
     */
    private TickTimer meterController;
    private FareMeter taxiMeter;
    private DistanceTracker tripCounter;
    private LocationTracker locationStore;
    private PeriodicScheduler scheduler;
    /**
     * Kept from buildForegroundNotification so refreshNotification can repost under id 1564; while
     * it is null, refreshes do nothing.
     */
    private NotificationCompat.Builder notificationBuilder;
    private boolean shared;
    /**
     * Set only by the broadcast receiver; distance turns into units only while this is true.
     */
    private boolean buttonActive;
    /**
     * Ensures startForeground runs once; later start commands only resend the last location.
     */
    private boolean foregroundStarted;
    /**
     * Set by LocationBinder.start; stopSharing clears remote data only when a uuid exists.
     */
    private String uuid;
    private RemoteStore reporter;

    private AnalyticsTracker analyticsTracker;

    /**
     * The "botonActivo" extra decides the action: true starts the timer, while false or a missing
     * extra stops it and zeroes both the trip distance and the fare units.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            buttonActive = bundle.getBoolean("botonActivo");
            if (buttonActive) {
                startTracking();
            } else {
                stopTracking();
                tripCounter.reset();
                taxiMeter.resetUnits();
            }
        }
    };

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void registerReceiver() {
        // Listens only to this app's LocalBroadcastManager, on one action string.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.seeitapps.SERVICE_LISTENER"));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        System.out.println(result);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without location permission the request throws SecurityException; the foreground
        // notification is then removed and no updates arrive.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (SecurityException e) {
            stopForegroundNotification();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The first fix that has an accuracy seeds the last location, sends it as the starting point
     * and activates the tracker; fixes without one are ignored until then. After that, only fixes
     * LocationTracker accepts move the last location.
     */
    @Override
    public void onLocationChanged(Location location) {
        // si no hay ubicacion anterior y aparece una
        // considerarla como la perfecta para comenzar a calcular
        if (!locationStore.hasLastLocation()) {
            if (location.hasAccuracy()) {
                locationStore.setLastLocation(location);
                pushLocation(location);

                locationStore.setActive(true);
            }
        }

        // si no se encuentra activo no tome en cuenta la distancia
        if (locationStore.isActive()) {
            if (locationStore.isBetterLocation(location)) {
                // The last location advances even while the button is off, so distance covered
                // while stopped is never charged when the meter restarts.
                if (locationStore.hasLastLocation() && buttonActive) {
                    float distance = locationStore.distanceFromLast(location);
                    int units = tripCounter.addDistance(distance);
                    taxiMeter.addUnits(units);
                }

                // si no hay ubicacion anterior no existe distancia a la cual
                // atribuir unidades
                locationStore.setLastLocation(location);

            }
        }

        // Every fix is forwarded, including rejected ones and those before activation.
        locationStore.sendLocationUpdate(location);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerReceiver();

        // taxiMeter is built before the TickTimer that wraps it, and createLocationRequest runs
        // before connectGoogleApi because onConnected reads locationRequest.
        tripCounter = new DistanceTracker(this);
        taxiMeter = new FareMeter(this);
        meterController = new TickTimer(taxiMeter);
        taxiMeter.setListener(meterController);

        locationStore = new LocationTracker(this);

        analyticsTracker = new AnalyticsTracker(this);

        createLocationRequest();
        connectGoogleApi();

        analyticsTracker.startTracking(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is removed first, so no broadcast reaches fields about to be nulled;
        // stopSharing runs while taxiMeter still exists because refreshNotification reads it.
        unregisterReceiver();

        stopSharing();

        if (meterController != null) {
            meterController.shutdown();
            meterController = null;
        }

        if (tripCounter != null) {
            tripCounter.reset();
            tripCounter = null;
        }

        if (locationStore != null) {
            locationStore = null;
        }

        if (taxiMeter != null) {
            taxiMeter.resetUnits();
            taxiMeter = null;
        }

        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }

        // Drops foreground state and cancels notification 1564 before calling stopSelf.
        stopForegroundNotification();
        shutdown();

        analyticsTracker.stopTracking(this);
    }

    public void shutdown() {
        stopSelf();
    }

    private void stopForegroundNotification() {
        stopForeground(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1564);
    }

    private void stopTracking() {
        meterController.stop();
    }

    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    private void startTracking() {
        meterController.start();
    }

    private void createLocationRequest() {
        locationRequest = LocationRequest.create();

        // Use high accuracy
        locationRequest.setInterval(2000L);
        // Asks for a fix about every 2000 ms, accepts them as often as every 1000 ms, and skips
        // movement under 5 m.
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(5.0F);
    }

    private void connectGoogleApi() {
        buildGoogleApiClient();
        apiClient.registerConnectionCallbacks(this);
        apiClient.registerConnectionFailedListener(this);
        apiClient.connect();
    }

    /**
     * The first call builds the notification, whose content intent reopens MainActivity and whose
     * stop action sends "StopIntent" with StopFromNotification, then starts the foreground under
     * id 1564. The content intent's request code comes from the clock, while the stop intent
     * always uses 0.
     */
    private void startForegroundMode() {
        if (!foregroundStarted) {
            foregroundStarted = true;

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int uniqueId = (int) System.currentTimeMillis();
            PendingIntent contentIntent =
                    PendingIntent.getActivity(this,
                            uniqueId,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            Intent stopIntent = new Intent("StopIntent", null, this,
                    MainActivity.class);
            stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stopIntent.putExtra("StopFromNotification", true);

            PendingIntent stopPendingIntent =
                    PendingIntent.getActivity(this,
                            0,
                            stopIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = buildForegroundNotification(contentIntent, stopPendingIntent);
            startForeground(1564, notification);
        } else if (locationStore.getLastLocation() != null) {
            pushLocation(locationStore.getLastLocation());
        }
    }

    private Notification buildForegroundNotification(PendingIntent pendingIntent, PendingIntent stopPendingIntent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "TGPS")
                .setContentTitle(getString(R.string.service_notification_title))
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.service_notification_content, taxiMeter.getUnits(), CurrencyFormatter.formatMoney(taxiMeter.getCost())))
                .setWhen(System.currentTimeMillis())
                .addAction(R.drawable.ic_action_cancel, getString(R.string.stop), stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        this.notificationBuilder = notificationBuilder;
        Notification notification = notificationBuilder.build();
        // Marks the notification ongoing, so the user cannot swipe it away while the service runs.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE |
                Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    private void pushLocation(Location location) {
        // Sends a location together with the current units, the full cost and the distance text.
        locationStore.sendFirstLocation(location, taxiMeter.getUnits(),
                taxiMeter.getFullCost(), tripCounter.getDistanceText());
    }

    private int getNotificationIcon() {
        boolean icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return icon ? R.drawable.ic_stat_meter : R.drawable.ic_launcher;
    }

    private void saveSetting(String key, String value) {
        SharedPreferences settings = getApplicationContext()
                .getSharedPreferences("com.alrodor.android.taximeter.core.LocationService.filesettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the uuid is stored before the binder broadcasts it.
        editor.commit();
    }

    /**
     * Refreshes the notification into its shared form, then uses a one-thread PeriodicScheduler to
     * push the last location and the formatted cost through reporter with period 30. The task runs
     * off the main thread and needs reporter set, which LocationBinder.start does beforehand.
     */
    private void startSharing() {
        shared = true;
        refreshNotification();

        scheduler = new PeriodicScheduler(1);
        scheduler.schedule(30, new Runnable() {
            @Override
            public void run() {
                reporter.pushLocation(locationStore.getLastLocation(), CurrencyFormatter.formatMoney(taxiMeter.getCost()));
            }
        });
    }

    /**
     * Both branches give the same short text; only the expanded big text differs between shared
     * and not shared.
     */
    public void refreshNotification() {
        if (notificationBuilder != null) {
            String text;
            if (shared) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(getString(R.string.service_big_notification_content_shared,
                        taxiMeter.getUnits(),
                        CurrencyFormatter.formatMoney(taxiMeter.getCost())));
                notificationBuilder.setStyle(style);

                text = getString(R.string.service_notification_content,
                        taxiMeter.getUnits(),
                        CurrencyFormatter.formatMoney(taxiMeter.getCost()));
            } else {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(getString(R.string.service_big_notification_content_no_shared,
                        taxiMeter.getUnits(),
                        CurrencyFormatter.formatMoney(taxiMeter.getCost())));
                notificationBuilder.setStyle(style);

                text = getString(R.string.service_notification_content,
                        taxiMeter.getUnits(),
                        CurrencyFormatter.formatMoney(taxiMeter.getCost()));
            }

            notificationBuilder.setContentText(text);
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(1564, notificationBuilder.build());
        }
    }

    /**
     * Also runs from onDestroy when sharing never began: a null scheduler is skipped, and without
     * a builder the refresh does nothing.
     */
    private void stopSharing() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        shared = false;
        refreshNotification();

        if (uuid != null) {
            if (reporter != null) {
                reporter.clearData();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundMode();
        // START_NOT_STICKY: if the system kills the service, it is not recreated until started
        // again.
        return Service.START_NOT_STICKY;
    }

    public class LocationBinder extends Binder {
        /**
         * Order matters: the uuid and reporter must exist before startSharing schedules pushes,
         * and the "AppChooser" broadcast then hands the uuid to listeners.
         */
        public void start() {
            uuid = UuidGenerator.newUuid();
            reporter = new RemoteStore(uuid);
            saveSetting("uuid", uuid);
            startSharing();

            Intent broadcast = new Intent("AppChooser");
            broadcast.putExtra("uuid", uuid);
            LocalBroadcastManager
                    .getInstance(getApplicationContext())
                    .sendBroadcast(broadcast);
        }

        public void stop() {
            stopSharing();
        }
    }

}
