package com.selmedor.autopush;

import static com.selmedor.autopush.WebLoginLogoutTest.navigate;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCommandTest {
    private HomeActivity home;

    @Before
    public void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private String lastScript() {
        return shadowOf(home.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCommandsReachTheScreen() {
        ImageView menu = home.findViewById(R.id.navi_left_menu);
        assertTrue(navigate(home, "auto://setVisibleBadge?visible=true"));
        assertEquals(R.drawable.btn_menu_n, shadowOf(menu.getDrawable()).getCreatedFromResId());
        navigate(home, "auto://setVisibleBadge?visible=false");
        assertEquals(R.drawable.btn_menu, shadowOf(menu.getDrawable()).getCreatedFromResId());

        navigate(home, "auto://putMetaInfo?title=Car&currentUrl=https%3A%2F%2Fm.shop.example%2Fcar%2F1");
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://m.shop.example/car/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Car", share.getStringExtra(Intent.EXTRA_SUBJECT));
        navigate(home, "auto://putMetaInfo?title=Car&currentUrl=https%3A%2F%2Fother.example%2F");
        assertNull("no share sheet for other sites", shadowOf(home).getNextStartedActivity());

        navigate(home, "auto://settings");
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("handle()", lastScript());
        home.webView.evaluateJavascript("other()", null);
        menu.performClick();
        assertEquals("handle()", lastScript());

        assertTrue(navigate(home, "auto://close?type=self"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void commandsWithoutVisibleResultAreHandled() {
        for (String command : new String[] {"requestMarketId", "setPush?advertiseEnable=Y", "scrollTop",
                "menuOpened?opened=1", "readMetaHtml?html=x", "needFloatingMenu"}) {
            assertTrue(command, navigate(home, "auto://" + command));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        navigate(home, "auto://routeCapturePage?url=https%3A%2F%2Fm.shop.example%2Fcar");
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("https://m.shop.example/car", capture.getStringExtra("url"));
    }

    @Test
    public void openCameraShowsTheChooserWhenThereIsRoom() {
        String storage = Environment.getExternalStorageDirectory().getPath();
        ShadowStatFs.registerStats(storage, 100, 1, 1);
        navigate(home, "auto://openCamera?type=car");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("저장 공간이 부족합니다.(10MB 이상)", ShadowToast.getTextOfLatestToast());

        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        navigate(home, "auto://openCamera?type=car");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void closeGoesBackWhenThePageHasHistory() {
        shadowOf(home.webView).pushEntryToHistory("https://m.shop.example/");
        shadowOf(home.webView).pushEntryToHistory("https://m.shop.example/car");
        navigate(home, "auto://close?type=self");
        assertEquals(1, shadowOf(home.webView).getGoBackInvocations());
        assertFalse(home.isFinishing());
    }
}
