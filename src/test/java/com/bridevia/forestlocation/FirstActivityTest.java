/*
 * Robolectric tests of the consent screen that the app's launcher intent opens. Agreeing stores
 * policy "1", asks for the two NETWORK permissions and moves on to MainActivity only once the
 * permission answer arrives; refusing stores "0" and stays. A later launch with consent and
 * permissions skips the panel, and the agreement and privacy links of three screens each reach
 * WebActivity with the address they pass. Settings go through Helpers.setting, the same
 * SettingHelper store the app uses.
 */
package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    /**
     * The two permissions the consent screen requests; the first test expects exactly this count.
     */
    static final String[] NETWORK = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    static FirstActivity launch() throws Exception {
        // The cast fails if the manifest's launcher activity is not FirstActivity.
        return (FirstActivity) Helpers.launch();
    }

    @Test
    public void agreeStoresConsentAndOpensHomeWhenThePermissionAnswerComes() throws Exception {
        FirstActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_policy).getVisibility());

        activity.findViewById(R.id.btn_agree).performClick();
        assertEquals("1", setting().getSetting("policy"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_policy).getVisibility());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Agreeing alone does not finish the screen; it waits for the permission answer.
        assertFalse(activity.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(NETWORK);
        // Request code 1 with both results granted, as the system delivers it after its dialog.
        activity.onRequestPermissionsResult(1, NETWORK, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeStoresRefusalAndStays() throws Exception {
        FirstActivity activity = launch();
        activity.findViewById(R.id.btn_disagree).performClick();

        assertEquals("0", setting().getSetting("policy"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_policy).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterLaunchWithConsentGoesStraightOn() throws Exception {
        setting().putSetting("policy", "1");
        // With consent stored and both permissions already held, creating the screen starts
        // MainActivity and finishes it without any click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NETWORK);
        FirstActivity activity = launch();

        assertEquals(View.GONE, activity.findViewById(R.id.layout_policy).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressHidesTheDataNote() throws Exception {
        FirstActivity activity = launch();
        activity.findViewById(R.id.txt_data).performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_data).getVisibility());
    }

    /**
     * The agreement and privacy links of the consent, login and personal screens.
     */
    @Test
    public void policyLinksOpenWebActivityWithTheirAddress() throws Exception {
        Activity[] screens = {launch(), Robolectric.buildActivity(LoginActivity.class).setup().get(),
                Robolectric.buildActivity(PersonActivity.class).setup().get()};
        // Rows pair with screens by index: the first two screens use text links, the personal
        // screen uses whole layouts as links.
        int[][] links = {{R.id.txt_policy, R.id.txt_privacy}, {R.id.txt_policy, R.id.txt_privacy},
                {R.id.layout_policy, R.id.layout_privacy}};
        for (int i = 0; i < screens.length; i++) {
            for (int link : links[i]) {
                screens[i].findViewById(link).performClick();
                Intent intent = shadowOf(screens[i]).getNextStartedActivity();
                assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
                String url = intent.getStringExtra("url");
                // The address must be https and end in the user-agreement or privacy-agreement
                // page name; the failing address is the assertion message.
                assertTrue(url, url.matches("https://.*林区定位-(用户|隐私)协议\\.html"));

                WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
                // A WebActivity built from the same intent must load exactly the passed url extra.
                assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            }
        }
    }
}
