/*
 * Drives web login and logout through the home WebView client's URL override against a local
 * ApiServer. Each test starts with a cleared server, push id dev5, the member page loaded and a
 * session cookie sid=s1. Login success links member 77 to the device on the server, stores the
 * member, options and partner cookies, and loads the redirect. The biometric case instead stores
 * an encrypted user id. Logout unlinks the member on the server and wipes the stored login,
 * cookies, badge and unread count. navigate is shared with the other test classes.
 */
package com.selmedor.autopush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.webkit.CookieManager;
import android.widget.ImageView;

import apiserver.ApiServer;
import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.util.CryptoUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebLoginLogoutTest {
    private ApiServer server;
    private HomeActivity home;

    @Before
    public void startHome() throws Exception {
        server = ApiServer.start("0.0.0");
        server.clear();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppPreferences.setPushId(home, "dev5");
        home.webView.loadUrl("https://m.shop.example/member");
        CookieManager.getInstance().setCookie("mauto.carsite.example", "sid=s1");
    }

    static boolean navigate(BaseActivity screen, String url) {
        // Returns the override's answer: true when the screen handled the URL itself instead of
        // letting the WebView load it.
        return shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
    }

    @Test
    public void loginSuccessStoresTheMemberAndTellsTheServer() throws Exception {
        CookieManager.getInstance().setCookie(".carsite.example", "partner=p1");
        // Each query value (member id and seq, autoLogin, saveId, the encoded redirectUrl,
        // alertMessage) is checked below.
        assertTrue(navigate(home, "danawalogin://success?memberID=kim&memberSeq=77&autoLogin=true&saveId=true"
                + "&redirectUrl=https%3A%2F%2Fm.shop.example%2Fmy&alertMessage=welcome"));
        // Polls until the server has linked member 77 with chat N; comment B is then checked on
        // the same record.
        TestSupport.waitFor(() -> server.device("dev5") != null && "N".equals(server.device("dev5").chat)
                && "77".equals(server.device("dev5").memberSeq));
        assertEquals("B", server.device("dev5").comment);
        assertEquals("77 kim", AppPreferences.getMemberSeq(home) + " " + AppPreferences.getId(home));
        assertTrue(AppPreferences.getAutoLogin(home) && AppPreferences.getSaveId(home));
        assertEquals("https://m.shop.example/my", shadowOf(home.webView).getLastLoadedUrl());
        // The stored cookie is copied from the WebView cookie set in setUp.
        assertTrue(AppPreferences.getCookie(home).contains("sid=s1"));
        assertEquals("p1", AppPreferences.getPartnerCookies(home).get("partner"));
        // -1 is Activity.RESULT_OK, and the alert shows the alertMessage value.
        assertEquals(-1, shadowOf(home).getResultCode());
        assertEquals("welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loginAfterBiometricAuthWithoutAutoLogin() throws Exception {
        // Sets a signature on this package's info before the biometric login stores its user id.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
        // The biometry id kim is set on a separately built LoginActivity; decrypting the stored id
        // must give it back.
        Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get().biometryUserId = "kim";
        AppPreferences.setBiometricAuthSuccess(home, true);
        navigate(home, "danawalogin://success?memberID=kim&isMainRouting=true&redirectUrl=https%3A%2F%2Fm.shop.example%2Fmy");
        assertEquals("kim", CryptoUtil.decrypt(home, AppPreferences.getBiometryUserId(home)));
        assertTrue(AppPreferences.getBiometricLoginEnabled(home));
        assertFalse(AppPreferences.getAutoLogin(home));
        // Without autoLogin or memberSeq, the member id and seq stay empty, auto login stays off
        // and no partner cookies are stored.
        assertEquals("", AppPreferences.getId(home) + AppPreferences.getMemberSeq(home));
        assertNull(AppPreferences.getPartnerCookies(home));
        // The WebView's last load stays the member page from setUp, despite the redirectUrl, and
        // the result code is 6000.
        assertEquals("https://m.shop.example/member", shadowOf(home.webView).getLastLoadedUrl());
        assertEquals(6000, shadowOf(home).getResultCode());
    }

    @Test
    public void logoutUnlinksTheMemberAndWipesTheLogin() throws Exception {
        // The member is linked on the server first, so that logout has a link to remove.
        NetworkManager.getInstance().requestPushDeviceMember(home, "77", "dev5", "BN");
        TestSupport.waitFor(() -> server.device("dev5") != null && "77".equals(server.device("dev5").memberSeq));
        AppPreferences.setMemberSeq(home, "77");
        AppPreferences.setAutoLogin(home, true);
        AppPreferences.setCookie(home, "sid=s1");
        AppPreferences.setPartnerCookie(home, "partner=p1");
        CookieManager.getInstance().setCookie(".carsite.example", "cipher=c1");
        // The badge is turned on so that logout's reset to btn_menu can be observed.
        navigate(home, "auto://setVisibleBadge?visible=true");
        assertTrue(navigate(home, "https://auth.carsite.example/logout"));
        // "bn" unlinks the member whatever order it lands in beside "b", which carries memberSeq
        TestSupport.waitFor(() -> "n".equals(server.device("dev5").chat) && "b".equals(server.device("dev5").comment)
                && server.device("dev5").memberSeq == null);
        assertEquals("", AppPreferences.getMemberSeq(home));
        assertFalse(AppPreferences.getAutoLogin(home) || AppPreferences.isLogin(home));
        assertNull(AppPreferences.getPartnerCookies(home));
        // String.valueOf turns a missing cookie into "null", so contains can run on it.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(".carsite.example")).contains("c1"));
        assertEquals(R.drawable.btn_menu, shadowOf(((ImageView) home.findViewById(R.id.navi_left_menu)).getDrawable()).getCreatedFromResId());
        List<Intent> sent = shadowOf(home.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the unread reset to 0.
        Intent unread = sent.get(sent.size() - 1);
        assertEquals("com.selmedor.autopush.push.receiver 0", unread.getAction() + " " + unread.getStringExtra("unreadCount"));
        // Logout reloads the WebView exactly once.
        assertEquals(1, shadowOf(home.webView).getReloadInvocations());
    }

    @Test
    public void logoutWithoutMemberSeqClosesTheSubScreen() {
        SubActivity sub = Robolectric.buildActivity(SubActivity.class).setup().get();
        // On a sub screen with no stored member sequence, the logout URL finishes the screen.
        navigate(sub, "https://mauto.carsite.example/social/logout.php");
        assertTrue(sub.isFinishing());
    }
}
