package com.selmedor.autopush;

import static com.selmedor.autopush.WebLoginLogoutTest.navigate;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PageCommandTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    private String startedScreen() {
        // Takes the next started intent off the queue; it throws if nothing was started, because
        // getNextStartedActivity then returns null.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pageCommandsReachTheScreen() {
        ImageView menu = home.findViewById(R.id.navi_left_menu);
        navigate(home, "auto://setVisibleBadge?visible=true");
        // Badge on switches the menu icon's source drawable to btn_menu_n, and badge off switches
        // it back to btn_menu.
        assertEquals(R.drawable.btn_menu_n, shadowOf(menu.getDrawable()).getCreatedFromResId());
        navigate(home, "auto://setVisibleBadge?visible=false");
        assertEquals(R.drawable.btn_menu, shadowOf(menu.getDrawable()).getCreatedFromResId());

        navigate(home, "auto://putMetaInfo?title=Car&currentUrl=https%3A%2F%2Fm.shop.example%2Fcar");
        // The started intent is a chooser; the share intent is its EXTRA_INTENT, and it carries
        // the decoded currentUrl as its text.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://m.shop.example/car", share.getStringExtra(Intent.EXTRA_TEXT));
        navigate(home, "auto://putMetaInfo?currentUrl=https%3A%2F%2Fother.example%2F");
        // With no title and a URL on another host, nothing is started, so the queue stays empty.
        assertNull(shadowOf(home).getNextStartedActivity());

        navigate(home, "auto://settings");
        assertEquals(SettingActivity.class.getName(), startedScreen());
        navigate(home, "auto://routeCapturePage?url=https%3A%2F%2Fm.shop.example%2Fcar");
        assertEquals(PopupActivity.class.getName(), startedScreen());

        Device.freeStorage();
        // With storage prepared, the camera command offers a dialog with exactly two items once
        // the looper has run.
        navigate(home, "auto://openCamera?type=car");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("handle()", shadowOf(home.webView).getLastEvaluatedJavascript());
        // Evaluating a different script first proves that the menu icon tap itself evaluates
        // handle() again.
        home.webView.evaluateJavascript("other()", null);
        menu.performClick();
        assertEquals("handle()", shadowOf(home.webView).getLastEvaluatedJavascript());

        // These commands have no visible effect here, but each must still be consumed by the
        // override. The command string is the assertion message, so a failure names it.
        for (String command : new String[] {"requestMarketId", "setPush?advertiseEnable=Y", "scrollTop",
                "menuOpened?opened=1", "readMetaHtml?html=x", "needFloatingMenu"}) {
            assertTrue(command, navigate(home, "auto://" + command));
        }
        // close with type=self is consumed and finishes the home screen.
        assertTrue(navigate(home, "auto://close?type=self"));
        assertTrue(home.isFinishing());
    }
}
