/*
 * Keeps a count of fare units, starting at 28, plus four optional pack charges, and works out the
 * total cost from them. After changes it sends local broadcasts with the units and the cost. The
 * latest instance built can be reached through getInstance. addUnits casts the context to
 * LocationService, so the context must be one.
 */
package com.alrodor.android.taximeter.meter;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrodor.android.taximeter.core.LocationService;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FareMeter {

    /**
     * Set by the constructor, so it is null until the first instance exists and is replaced by
     * each new one.
     */
    private static FareMeter instance;
    private int units = 28;
    private TickTimer listener;
    private Context context;

    /**
     * Each pack field holds the computeCost of its fixed unit count while the pack is applied, and
     * 0 after its reset. getCost and getFullCost add all four.
     */
    private long pack50Cost;
    private long pack24Cost;
    private long pack9Cost;
    private long pack6Cost;

    public FareMeter(Context context) {
        this.context = context;
        instance = this;
    }

    public static FareMeter getInstance() {
        return instance;
    }

    private void sendCostUpdate() {
        Intent i = new Intent("com.seeitapps.UPDATE_COST");
        i.putExtra("cost", getCost());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendUnitsUpdate() {
        Intent i = new Intent("com.seeitapps.UPDATE_UNITS");
        i.putExtra("units", getUnits());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void applyPack50() {
        pack50Cost = computeCost(50);
        sendCostUpdate();
    }

    public void applyPack6() {
        pack6Cost = computeCost(6);
        sendCostUpdate();
    }

    public void applyPack9() {
        pack9Cost = computeCost(9);
        sendCostUpdate();
    }

    public void applyPack24() {
        pack24Cost = computeCost(24);
        sendCostUpdate();
    }

    public void addUnits(int units) {
        if (listener != null) {
            // Clears the timer's seconds count, so a time-based unit is added only after 24
            // seconds with no other unit.
            listener.resetCounter();
        }

        this.units += units;
        sendUnitsUpdate();
        sendCostUpdate();

        ((LocationService) context).refreshNotification();
    }

    // 85 per unit, rounded (half down) to the nearest hundred
    public long computeCost(int units) {
        // For example, 50 units give 4250 / 100.0 = 42.5, HALF_DOWN rounds that to 42, and the
        // result is 4200. 28 units give 23.8, which rounds to 24, giving 2400.
        long base = new BigDecimal(units * 85 / 100.0)
                .setScale(0, RoundingMode.HALF_DOWN)
                .longValue();
        return base * 100;
    }

    public long getCost() {
        // Up to 50 units the base is the fixed 50-unit price of 4200. Above that it grows with the
        // units; for example, 60 units give 5100.
        long base = units <= 50 ? getBaseCost() : computeCost(units);
        return base + pack50Cost + pack6Cost + pack9Cost + pack24Cost;
    }

    public long getPack50Cost() {
        return pack50Cost;
    }

    public long getPack6Cost() {
        return pack6Cost;
    }

    public long getPack9Cost() {
        return pack9Cost;
    }

    public long getPack24Cost() {
        return pack24Cost;
    }

    public int getUnits() {
        return  units;
    }

    public long getFullCost() {
        // Always uses the 50-unit base, whatever the number of units counted.
        return getBaseCost() + pack50Cost + pack6Cost + pack9Cost + pack24Cost;
    }

    public long getBaseCost() {
        return computeCost(50);
    }

    public void resetPack50() {
        pack50Cost = 0L;
        sendCostUpdate();
    }

    public void resetPack6() {
        pack6Cost = 0L;
        sendCostUpdate();
    }

    public void resetPack9() {
        pack9Cost = 0L;
        sendCostUpdate();
    }

    public void resetPack24() {
        pack24Cost = 0L;
        sendCostUpdate();
    }

    public void setListener(TickTimer listener) {
        this.listener = listener;
    }

    public void resetUnits() {
        // Sends no broadcast, unlike the pack resets.
        this.units = 28;
    }

}
