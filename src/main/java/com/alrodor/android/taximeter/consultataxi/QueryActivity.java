/*
 * Hosts the taxi query screen: it loads a banner ad, puts a QueryFragment in the shared container
 * and ties analytics tracking to onStart and onStop. Query results come back through showResult,
 * which either toasts the error text or swaps the container to a ResultFragment carrying the
 * response.
 */
package com.alrodor.android.taximeter.consultataxi;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.analytics.AnalyticsTracker;
import com.alrodor.android.taximeter.common.UiUtils;
import com.alrodor.android.taximeter.consultataxi.fragments.QueryFragment;
import com.alrodor.android.taximeter.consultataxi.fragments.ResultFragment;

public class QueryActivity extends Activity {
	/**
	 * Stays null until onCreate runs.
	 */
	private AnalyticsTracker analyticsTracker;
	
	public AnalyticsTracker getAnalyticsTracker() {
		return analyticsTracker;
	}

	/**
	 * ResultFragment receives the response under the "RESPONSE" argument key, so both sides must
	 * use that key. commitAllowingStateLoss lets the swap run after the activity has saved its
	 * state, but a swap made then is not kept when the activity is restored.
	 */
	public void showResult(final String response, boolean isError) {
		if (isError) {
			UiUtils.showCenteredToast(this, response, true);
		} else {
			ResultFragment fragment = new ResultFragment();
			Bundle args = new Bundle();
			args.putString("RESPONSE", response);
			fragment.setArguments(args);

			getFragmentManager().beginTransaction()
				.replace(R.id.fragmentQueryContainer, fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_main);
		
		AdView adView = findViewById(R.id.queryAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		analyticsTracker = new AnalyticsTracker(this);
        
        // On recreation the restored fragment is replaced by a fresh QueryFragment instead of a
        // second one being added on top.
        if(savedInstanceState != null) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentQueryContainer, new QueryFragment()).commit();
        } else {
            getFragmentManager().beginTransaction().add(R.id.fragmentQueryContainer, new QueryFragment()).commit();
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

}
