/*
 * Shows the running fare meter over a map and keeps it updated. Local broadcasts carry units,
 * location, cost and distance into text views. A nested click listener turns four surcharge rows
 * on or off in the shared FareMeter singleton and drives the share button, and a switch listener
 * starts or stops the meter. Values passed through the setters before the view exists are drawn
 * only on a fresh creation. The map arrives asynchronously, and camera moves are gated by a
 * tracking flag that onStart sets and a UI-hidden memory trim clears.
 */
package com.alrodor.android.taximeter;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.alrodor.android.taximeter.consultataxi.ui.QueryConfirmDialog;
import com.alrodor.android.taximeter.consultataxi.ui.ReportDialog;
import com.alrodor.android.taximeter.meter.FareMeter;
import com.alrodor.android.taximeter.meter.map.MapCameraUtils;
import com.alrodor.android.taximeter.util.CurrencyFormatter;

public class MeterFragment extends Fragment {
	private long cost;
	private String distance;
    private MapCameraUtils mapTracker;
    private Double latitude;
    private Double longitude;
    private boolean tracking;
    private int units;
    private ClickListener menuListener;
    private ToggleListener toggleListener;

    /**
     * Dispatches on the intent's action to the matching updater and reads that action's extra. An
     * action with no branch here falls through and changes nothing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            if (action.equals("com.seeitapps.UPDATE_UNITS")) {
                updateUnits(extras.getInt("units"));
            } else if (action.equals("com.seeitapps.UPDATE_LOCATION")) {
                updateLocation(extras.getDouble("latitude"), extras.getDouble("longitude"));
            } else if (action.equals("com.seeitapps.UPDATE_COST")) {
                updateCost(extras.getLong("cost"));
            } else if (action.equals("com.seeitapps.UPDATE_DISTANCE")) {
                updateDistance(extras.getString("distance"));
            }
        }
    };

	/**
	 * Muestra los datos del taximetro
	 * 
	 * @param view
	 **/
    private void showValues(View view) {
        ((TextView) view.findViewById(R.id.current_units)).setText(String.valueOf(this.units));
        ((TextView) view.findViewById(R.id.current_value)).setText(CurrencyFormatter.formatMoney(this.cost));
        ((TextView) view.findViewById(R.id.total_distance)).setText((this.distance != null && !this.distance.isEmpty()) ? this.distance : "0");

        // The four surcharge costs are written only when a FareMeter instance exists, so without
        // one the layout's own text stays.
        if (FareMeter.getInstance() != null) {
            ((TextView) view.findViewById(R.id.aeroCost)).setText(CurrencyFormatter.formatMoney(FareMeter.getInstance().getPack50Cost()));
            ((TextView) view.findViewById(R.id.nocturnalCost)).setText(CurrencyFormatter.formatMoney(FareMeter.getInstance().getPack24Cost()));
            ((TextView) view.findViewById(R.id.terminalCost)).setText(CurrencyFormatter.formatMoney(FareMeter.getInstance().getPack6Cost()));
            ((TextView) view.findViewById(R.id.doorCost)).setText(CurrencyFormatter.formatMoney(FareMeter.getInstance().getPack9Cost()));
        }
    }

	/**
	 * The camera moves only while tracking is true. mapTracker is created in onCreate, so this is
	 * reached from both the receiver and the map-ready callback.
	 */
	private void updateLocation(double lat, double lon) {
        if(this.tracking)
            this.mapTracker.updateCamera(lat, lon);
	}

	private void updateDistance(String distance) {
        // Broadcasts can arrive while the fragment has no view, before onCreateView or after the
        // view is gone, so this returns early. The id check also covers a view without that
        // TextView.
        if(getView() == null) return;
        if(getView().findViewById(R.id.total_distance) != null)
            ((TextView) getView().findViewById(R.id.total_distance)).setText(distance);
	}

	/**
	 * Same guards as updateDistance: no view, or no units field, means nothing is written.
	 */
	private void updateUnits(int units) {
        if(getView() == null) return;
        if(getView().findViewById(R.id.current_units) != null)
            ((TextView) getView().findViewById(R.id.current_units))
        		.setText(String.valueOf(units));
	}

	/**
	 * Only the TextView changes. The cost field keeps the value given to setCost, and showValues
	 * draws that value.
	 */
	private void updateCost(long cost) {
        if(getView() == null) return;
        if(getView().findViewById(R.id.current_value) != null)
            ((TextView) getView().findViewById(R.id.current_value)).setText(CurrencyFormatter.formatMoney(cost));
	}

    /**
     * With forceClose true, an open menu still closes but a closed one stays closed, because
     * neither branch matches GONE with forceClose. For example, toggleMenu(true) on a closed menu
     * does nothing. Any other visibility, such as INVISIBLE, is left as it is.
     */
    private void toggleMenu(boolean forceClose) {
        ImageView menu = getView().findViewById(R.id.menu);
        View menuView = getView().findViewById(R.id.menuView);

        if (menuView.getVisibility() == View.GONE && !forceClose) {
            menu.setImageDrawable(getResources().getDrawable(R.drawable.menu_open));
            menuView.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), R.anim.up));
            menuView.setVisibility(View.VISIBLE);
        } else if (menuView.getVisibility() == View.VISIBLE) {
            menu.setImageDrawable(getResources().getDrawable(R.drawable.menu_closed));
            menuView.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), R.anim.down));
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies or resets pack50 in FareMeter first, then reads the cost back, so the shown amount
     * is whatever FareMeter reports after the change. It assumes a view and a FareMeter instance
     * exist.
     */
    private void toggleAero(boolean pack50) {
        TextView costAero = getView().findViewById(R.id.aeroCost);
        TextView labelAero = getView().findViewById(R.id.aero);
        FareMeter fareMeter = FareMeter.getInstance();
        if (pack50) {
            fareMeter.applyPack50();
        } else
            fareMeter.resetPack50();

        styleCostRow(pack50, costAero, labelAero, FareMeter.getInstance()
                .getPack50Cost());
    }

    /**
     * A null typeface keeps the default family.
     */
    private void styleCostRow(boolean active, TextView costView, TextView labelView,
                              long cost) {

        // The label and the cost share one weight, so a row reads as entirely on (bold) or
        // entirely off (normal).
        costView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        labelView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        costView.setText(CurrencyFormatter
                .formatMoney(cost));
    }

    /**
     * Same pattern as toggleAero, using pack9 and the door row.
     */
    private void toggleDoor(boolean pack9) {
        TextView costDoor = getView().findViewById(R.id.doorCost);
        TextView labelDoor = getView().findViewById(R.id.door);
        FareMeter fareMeter = FareMeter.getInstance();

        if (pack9) {
            fareMeter.applyPack9();
        } else
            fareMeter.resetPack9();

        styleCostRow(pack9, costDoor, labelDoor, FareMeter.getInstance()
                .getPack9Cost());

    }

    /**
     * Same pattern as toggleAero, using pack24 and the nocturnal row.
     */
    private void toggleNocturnal(boolean pack24) {
        TextView costNocturnal = getView().findViewById(
                R.id.nocturnalCost);
        TextView labelNocturnal = getView().findViewById(
                R.id.nocturnal);
        FareMeter fareMeter = FareMeter.getInstance();

        if (pack24) {
            fareMeter.applyPack24();
        } else
            fareMeter.resetPack24();

        styleCostRow(pack24, costNocturnal, labelNocturnal, FareMeter
                .getInstance().getPack24Cost());
    }

    /**
     * Same pattern as toggleAero, using pack6 and the terminal row.
     */
    private void toggleTerminal(boolean pack6) {
        TextView costTerminal = getView().findViewById(
                R.id.terminalCost);
        TextView labelTerminal = getView().findViewById(
                R.id.terminal);
        FareMeter fareMeter = FareMeter.getInstance();
        if (pack6) {
            fareMeter.applyPack6();
        } else
            fareMeter.resetPack6();

        styleCostRow(pack6, costTerminal, labelTerminal, FareMeter
                .getInstance().getPack6Cost());
    }

	/**
	 * Muestra un diálogo para confirmar que se comparten los datos del
	 * taxímetro
	 **/
    private void showShareDialog() {
        // The click handler has already switched the share button to its light background before
        // this dialog opens. OK binds the location UI; cancel restores the default background.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.mensaje_dialogo_compartir).setTitle(
                R.string.titulo_dialogo_compartir);

        builder.setPositiveButton(R.string.boton_ok_dialogo_compartir,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmShare();
                    }
                });
        builder.setNegativeButton(R.string.boton_cancelar_dialogo_compartir,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetShareButton();
                    }
                });
        // Back or an outside tap cannot dismiss the dialog. Such a dismissal would leave the
        // button lit while nothing is bound, so one of the two buttons must be chosen.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Restablece el botón de compartir y detiene el envío de datos
	 **/
    private void resetShare() {
        // Restores the button's look, then asks the host to unbind. This requires the host
        // activity to be a MainActivity.
        resetShareButton();
        ((MainActivity) getActivity()).unbindLocationUi();
    }

    /**
     * Shows the units, share button, cost, distance and menu only while the switch is checked, and
     * hides all five otherwise. The view passed in must contain the switch and all five views.
     */
    private void applySwitchState(View view) {
        boolean enableSwitch = ((Switch) view.findViewById(R.id.switch_button))
                .isChecked();
        view.findViewById(R.id.current_units).setVisibility(
                enableSwitch ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.shareButton).setVisibility(
                enableSwitch ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.current_value).setVisibility(
                enableSwitch ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.total_distance).setVisibility(
                enableSwitch ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.menu).setVisibility(
                enableSwitch ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires the host to be a MainActivity, as resetShare does.
     */
    private void confirmShare() {
        ((MainActivity) getActivity()).bindLocationUi();
    }

    /**
     * Builds a new map fragment each time the view is created and attaches the same listener
     * instances to the new views.
     */
    private void setupViews(View view, Bundle savedInstanceState) {
        MapFragment mapFragment = createMap();
        FragmentTransaction ft;
        if (savedInstanceState == null) {
            // Stored setter values are drawn only when there is no saved state.
            showValues(view);
            ft = getFragmentManager().beginTransaction().add(R.id.map, mapFragment);
        } else {
            // On re-creation, replace swaps out any map fragment the fragment manager restored
            // into R.id.map, so maps do not stack.
            ft = getFragmentManager().beginTransaction().replace(R.id.map, mapFragment);
        }
        ft.commit();
        // All six clickables share one ClickListener, which dispatches by id. Because it is
        // created once in onCreate and the instance is retained, its toggle flags outlive each
        // view.
        view.findViewById(R.id.menu).setOnClickListener(menuListener);
        view.findViewById(R.id.nocturnalContainer).setOnClickListener(menuListener);
        view.findViewById(R.id.aeroContainer).setOnClickListener(menuListener);
        view.findViewById(R.id.doorContainer).setOnClickListener(menuListener);
        view.findViewById(R.id.terminalContainer).setOnClickListener(menuListener);
        view.findViewById(R.id.shareButton).setOnClickListener(menuListener);
        ((Switch) view.findViewById(R.id.switch_button)).setOnCheckedChangeListener(toggleListener);

        // Runs after the listener is attached so the five views match the switch's current checked
        // state.
        applySwitchState(view);
    }

    /**
     * Returns at once; the callback runs later when the map is ready. The callback hands the map
     * to the tracker, then moves to the stored coordinates only if both setters supplied one,
     * still subject to tracking.
     */
    private MapFragment createMap() {
        MapFragment mapFragment = MapFragment.newInstance();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Turn off two of the map's UI controls.
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);
                mapTracker.initMap(googleMap);
                if(MeterFragment.this.latitude != null && MeterFragment.this.longitude != null)
                    MeterFragment.this.updateLocation(latitude, longitude);
            }
        });
        return mapFragment;
    }

    /**
     * Looks the button up through the activity, so it needs an attached activity. Above LOLLIPOP
     * it uses the theme-aware getDrawable overload.
     */
    private void resetShareButton() {
        getActivity().findViewById(R.id.shareButton).setBackground(
                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ?
                getResources().getDrawable(R.drawable.unit_container, getActivity().getTheme()) :
                getResources().getDrawable(R.drawable.unit_container));
    }

    /**
     * Latitude and longitude are read only in the map-ready callback, so they affect only maps
     * created after they are set.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Read only by showValues, which runs on a fresh view creation.
     */
    public void setUnits(int units) {
        this.units = units;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance, its listeners with their toggle flags, and mapTracker all survive activity
        // re-creation. onCreate does not run again, so each of these objects is built once.
        setRetainInstance(true);
        this.mapTracker = new MapCameraUtils();
        this.menuListener = new ClickListener();
        this.toggleListener = new ToggleListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false; the returned view is attached to the container by the framework.
        View view = inflater.inflate(R.layout.map_view, container, false);
        setupViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The same receiver is registered once per action. A retained instance starts again with
        // each new activity, so what an earlier start registered is dropped first.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.seeitapps.UPDATE_LOCATION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.seeitapps.UPDATE_BEARING"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.seeitapps.UPDATE_SPEED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.seeitapps.UPDATE_UNITS"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.seeitapps.UPDATE_DISTANCE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.seeitapps.UPDATE_COST"));

        // Re-enables camera moves that a UI-hidden trim turned off.
        this.tracking=true;
    }

    /**
     * The four flags hold each surcharge's on or off state, and each click flips one and pushes it
     * to FareMeter. For example, a first tap on the aero row sets true, calls applyPack50 and
     * bolds the row; a second tap sets false and calls resetPack50.
     */
    private class ClickListener implements View.OnClickListener {

        private boolean aeroActive;
        private boolean terminalActive;
        private boolean nocturnalActive;
        private boolean doorActive;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu:
                    toggleMenu(false);
                    break;
                case R.id.shareButton:
                    // The share state is read from the background itself. A background matching
                    // the light drawable's constant state means sharing is on, so a tap turns it
                    // off; otherwise the tap lights the button and asks for confirmation. The two
                    // version branches differ only in the getDrawable overload.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        if (v.getBackground()
                                .getConstantState()
                                .equals(getResources().getDrawable(
                                        R.drawable.unit_container_light, getActivity().getTheme()).getConstantState())) {
                            v.setBackground(getResources().getDrawable(R.drawable.unit_container, getActivity().getTheme()));
                            resetShare();
                        } else {
                            v.setBackground(getResources().getDrawable(R.drawable.unit_container_light, getActivity().getTheme()));
                            showShareDialog();
                        }
                    } else {
                        if (v.getBackground()
                                .getConstantState()
                                .equals(getResources().getDrawable(
                                        R.drawable.unit_container_light).getConstantState())) {
                            v.setBackground(getResources().getDrawable(R.drawable.unit_container));
                            resetShare();
                        } else {
                            v.setBackground(getResources().getDrawable(R.drawable.unit_container_light));
                            showShareDialog();
                        }
                    }

                    break;

                case R.id.aeroContainer:
                    aeroActive = !aeroActive;
                    toggleAero(aeroActive);

                    break;
                case R.id.doorContainer:
                    doorActive = !doorActive;
                    toggleDoor(doorActive);

                    break;
                case R.id.nocturnalContainer:
                    nocturnalActive = !nocturnalActive;
                    toggleNocturnal(nocturnalActive);

                    break;
                case R.id.terminalContainer:
                    terminalActive = !terminalActive;

                    toggleTerminal(terminalActive);
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // The receiver is unregistered and tracking stopped while the UI is hidden. The next
        // onStart registers it again.
        if(TRIM_MEMORY_UI_HIDDEN == level) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
            this.tracking = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the instance is retained, this runs at final teardown rather than on each
        // rotation.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Read by showValues on a fresh view creation.
     */
    public void setCost(long cost) {
        this.cost = cost;
    }

    /**
     * A null or empty value is drawn as "0" by showValues.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * meterOn records the last state acted on. Comparing against it tells a real user toggle apart
     * from a restored state that merely matches.
     */
    private class ToggleListener implements CompoundButton.OnCheckedChangeListener {

        private boolean meterOn;

        /**
         * The three window flags are added or cleared together, so the running meter shows over
         * the lock screen and turns the screen on.
         */
        private void setShowOverLockScreen(boolean on) {
            Window window = getActivity().getWindow();
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checked state restored after a rotation is the running meter's: the new window
            // and views follow it, and nothing is sent or asked again.
            if (isChecked == meterOn) {
                setShowOverLockScreen(isChecked);
                applySwitchState(getActivity().findViewById(R.id.map_layout));
                return;
            }
            meterOn = isChecked;
            // Announces the new state to whatever listens for this action, with the state in the
            // "botonActivo" extra. This is sent only on a real change.
            Intent intent = new Intent("com.seeitapps.SERVICE_LISTENER");
            intent.putExtra("botonActivo", isChecked);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            applySwitchState(getActivity().findViewById(R.id.map_layout));

            if (isChecked) {
                // Starting the meter opens the query confirmation dialog and keeps the window
                // above the lock screen.
                new QueryConfirmDialog().show(getFragmentManager(), "Consulta");
                setShowOverLockScreen(true);
            } else {
                // The report receives the cost and units exactly as displayed, read before the
                // menu is closed and sharing is reset. The window flags are then cleared, the menu
                // is forced closed and sharing is stopped.
                DialogFragment df = new ReportDialog();
                Bundle data = new Bundle();
                data.putString("com.alrodor.taximetro.valor",
                        ((TextView) getActivity().findViewById(R.id.current_value)).getText().toString());
                data.putString("com.alrodor.taximetro.unidades",
                        ((TextView) getActivity().findViewById(R.id.current_units)).getText().toString());
                df.setArguments(data);
                df.show(getFragmentManager(), "Reporte");
                setShowOverLockScreen(false);
                toggleMenu(true);
                resetShare();
            }
        }
    }
}
