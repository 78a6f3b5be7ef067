/*
 * Drives MainActivity's options menu and the settings screen under Robolectric. Each menu item
 * must start its own screen. The privacy item must start a view intent only once some activity can
 * handle http links. Ticking the first two settings rows must store true under the notification
 * keys.
 */
package com.alrodor.android.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.alrodor.android.taximeter.common.PreferenceUtils;
import com.alrodor.android.taximeter.consultataxi.QueryActivity;
import com.alrodor.android.taximeter.consultataxi.ReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Returns the class of the next started activity and consumes it, so each call checks only
     * what was started since the previous call; it throws NullPointerException when nothing was
     * started.
     */
    private static String started(ShadowActivity activity) {
        return activity.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuItemsOpenTheirScreensAndThePrivacyLinkWhenABrowserCanHandleIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity main = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());

        main.clickMenuItem(R.id.action_query);
        assertEquals(QueryActivity.class.getName(), started(main));
        main.clickMenuItem(R.id.action_report);
        assertEquals(ReportActivity.class.getName(), started(main));
        main.clickMenuItem(R.id.menu_settings_action);
        assertEquals(SettingsActivity.class.getName(), started(main));

        // While no activity is registered for http view intents, the privacy item starts nothing.
        main.clickMenuItem(R.id.menu_politica_privacidad);
        assertNull(main.getNextStartedActivity());
        // A browser activity is registered with an http VIEW filter in the default category, and
        // that is what lets the same click resolve and start the view intent.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        main.clickMenuItem(R.id.menu_politica_privacidad);
        Intent view = main.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.company.example/web/guest/politica-de-privacidad", view.getDataString());
    }

    @Test
    public void settingsCheckBoxesStoreTheKeysTheQueryReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs the pending main-thread work before the rows are read.
        MainLooper.idle();
        ListView list = settings.findViewById(android.R.id.list);

        // Clicking rows 0 and 1 toggles their checkboxes, and the preference framework saves those
        // under the keys that are read back below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertTrue(PreferenceUtils.get(settings, settings.getString(R.string.key_notification_preference), Boolean.class));
        assertTrue(PreferenceUtils.get(settings,
                settings.getString(R.string.key_nocturnal_notification_preference), Boolean.class));
        // The first Analytics log line must record the start of SettingsActivity.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.endsWith("start: SettingsActivity"));
    }
}
