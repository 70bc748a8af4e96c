/*
 * Covers the SDK's start. It checks that Robolectric created MyApp with language 1 and that the
 * version answer sets the web pay flag. It checks that language 2 changes the login text and the
 * agreement URL, and that showLogin refuses an empty object name. It also checks that the login
 * screen closes when its startup check is refused. The server is static and shared, so each test
 * that changes it restores it in a finally block.
 */
package driver.sdklibrary;

import android.app.Application;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.ui.login.RegisterActivity;
import driver.sdklibrary.ui.login.WebviewActivity;
import sdkserver.SdkServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the SDK starts with the app, the language, and showLogin opening the login screen. */
public class StartTest extends SdkTestBase {

    @Test
    public void appStartAsksTheServerVersionForWebPay() throws Exception {
        assertTrue(app instanceof MyApp);
        assertFalse(PrefsStore.isLoggedIn());
        assertEquals(1, PrefsStore.getLanguage());
        // The version request started by MyApp may still be running, so it must finish before the
        // flag is read.
        waitForIdle();
        // versionCode 1 is below the server's android_version 2
        assertTrue(PrefsStore.isWebPayOpen());
        // At 1 the server's version is no longer above versionCode 1, so the new init turns web
        // pay off.
        server.setAndroidVersion(1);
        try {
            SDKManager.getInstance().init((Application) app);
            waitForIdle();
            assertFalse(PrefsStore.isWebPayOpen());
        } finally {
            server.setAndroidVersion(2);
        }
    }

    @Test
    public void languageChangesTheScreensAndTheAgreementPage() throws Exception {
        // Language 2 gives the Chinese button text, and the agreement URL ends in local=cn.
        SDKManager.getInstance().setLanguage(app, 2);
        LoginActivity login = openLogin().get();
        assertEquals("登录", ((Button) login.findViewById(R.id.iv_singin_login)).getText().toString());
        click(login, R.id.ll_register);
        // Each startNext takes the intent that the previous click asked for, so the clicks must
        // run in this order.
        RegisterActivity register = startNext(RegisterActivity.class).get();
        click(register, R.id.ll_useragreement);
        WebviewActivity page = startNext(WebviewActivity.class).get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("user_agreement?local=cn"));

        SDKManager.getInstance().setLanguage(app, 1);
        login = openLogin().get();
        assertEquals("Sign in", ((Button) login.findViewById(R.id.iv_singin_login)).getText().toString());
    }

    @Test
    public void showLoginOpensTheLoginScreen() throws Exception {
        // An empty object name only shows a toast and starts no activity.
        SDKManager.getInstance().showLogin("");
        assertEquals("loginBackBindUGameObj is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        LoginActivity login = openLogin().get();
        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.edi_usename_login)).getText().toString());
    }

    @Test
    public void refusedStartupCheckClosesTheLoginScreen() throws Exception {
        // No app key is registered on this second server, so it refuses the check with "app key is
        // not valid".
        SdkServerStandIn otherServer = new SdkServerStandIn();
        otherServer.start();
        System.setProperty("sdk.server.url", otherServer.baseUrl());
        try {
            LoginActivity login = openLogin().get();
            assertTrue(login.isFinishing());
            assertEquals("app key is not valid", ShadowToast.getTextOfLatestToast());
        } finally {
            // The URL is set back before the second server stops, so later tests reach the shared
            // server.
            System.setProperty("sdk.server.url", server.baseUrl());
            otherServer.stop();
        }
    }
}
