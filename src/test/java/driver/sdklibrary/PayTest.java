/*
 * Tests payment from the game's showPay call: its argument checks in order, the recharge screen,
 * the web pay page and its JavaScript callback, Google Play purchases through PlayBillingStandIn,
 * and the onPayEnd message sent when the recharge screen closes. PAY lists the five pay fields,
 * and pay(name) serialises all of them except the named one, so one table drives both the complete
 * request and each missing-field case. Orders are looked up on the server by the order number
 * taken from the loaded URL or from the billing payload. Results are read from toasts, alert
 * dialogs and the last AppsFlyer log line.
 */
package driver.sdklibrary;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import billing.PlayBillingStandIn;
import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.ui.personal.ActivityPayfastWebView;
import driver.sdklibrary.ui.personal.RechargeActivity;
import driver.sdklibrary.util.AppInfoUtil;
import driver.sdklibrary.util.HttpConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import sdkserver.SdkServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: showPay, web pay, Google Play pay (with the billing stand-in) and the end of payment. */
public class PayTest extends SdkTestBase {

    /**
     * Each pair is a field name and its value, in the order pay() writes them and the order the
     * missing-field loop tries them.
     */
    private static final String[][] PAY = {{"server_id", "s1"}, {"character_id", "c1"},
            {"product_id", "gem_100"}, {"cp_order_number", "cp-1"}, {"total", "0.99"}};

    @Test
    public void showPayChecksInOrderAndOpensTheRechargeScreen() throws Exception {
        SDKManager sdk = SDKManager.getInstance();
        // The checks run in this order: not logged in, empty pay JSON, then an empty game object
        // name. Each one ends in a toast once idle.
        sdk.showPay("", "");
        waitForIdle();
        assertEquals(app.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());
        login("showpay@example.com");
        sdk.showPay("", "Shop");
        waitForIdle();
        assertEquals("payParamsJson is empty", ShadowToast.getTextOfLatestToast());
        sdk.showPay(pay(null), "");
        waitForIdle();
        assertEquals("payBackBindUGameObj is empty", ShadowToast.getTextOfLatestToast());
        // A missing pay field behaves differently: showPay itself throws NullPointerException with
        // "<field> is empty". fail is reached only if the call returns, and its AssertionError is
        // not caught by the NullPointerException handler.
        for (String[] field : PAY) {
            try {
                sdk.showPay(pay(field[0]), "Shop");
                fail(field[0]);
            } catch (NullPointerException e) {
                assertEquals(field[0] + " is empty", e.getMessage());
            }
        }
        sdk.showPay(pay(null), "Shop");
        waitForIdle();
        // The JSON string reaches RechargeActivity unchanged as the payKey extra. The comparison
        // relies on pay(null) producing the same field order each time.
        assertEquals(pay(null), startNext(RechargeActivity.class).get().getIntent().getStringExtra("payKey"));
    }

    @Test
    public void webPayMakesTheOrderAndOpensItsPayPage() throws Exception {
        RechargeActivity recharge = openRecharge("webpay@example.com").get();
        // Web pay is shown here. anEqualVersionAnswerHidesWebPay covers the case where it is
        // hidden.
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.webpay).getVisibility());
        click(recharge, R.id.webpay);
        waitForIdle();
        ActivityPayfastWebView page = startNext(ActivityPayfastWebView.class).get();
        WebView webView = page.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The new order number is known only from the URL the page loads, and it is the key for
        // the server's order record.
        String orderNumber = Uri.parse(url).getQueryParameter("order_number");
        SdkServerStandIn.Order order = server.order(orderNumber);
        String playerId = HttpConfig.getHttpBean().getData().getId();
        assertEquals(playerId, order.playerId);
        assertEquals("0.99", order.total);
        assertEquals("gem_100", order.productName);
        assertEquals("WebPay", order.payMode);
        // The URL must be exactly the server base followed by the pay path with key, player_id and
        // order_number in that order. The key value is written as it stands.
        assertEquals(server.baseUrl() + "pay?key=your_app_key&player_id=" + playerId + "&order_number="
                + orderNumber, url);
        // Fetching the page over OkHttp checks that the server's page names the order and calls
        // MyInterface.pay_callback(200, 'paid'), which the test then calls directly.
        String html = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html.contains("Order " + orderNumber) && html.contains("MyInterface.pay_callback(200, 'paid')"));

        // the page's button calls MyInterface.pay_callback
        Object js = shadowOf(webView).getJavascriptInterface("MyInterface");
        // The callback is found by reflection because the test does not know the interface's
        // class. Without @JavascriptInterface, a WebView would not expose the method to page
        // scripts, so that annotation is asserted too.
        Method callback = js.getClass().getMethod("pay_callback", int.class, String.class);
        assertTrue(callback.isAnnotationPresent(JavascriptInterface.class));
        callback.setAccessible(true);
        callback.invoke(js, 200, "paid");
        // The result is tracked as a trackEvent recharge log carrying the code and message it was
        // given.
        String event = lastEvent();
        assertTrue(event, event.startsWith("trackEvent recharge ") && event.contains("code=200")
                && event.contains("message=paid"));

        // Back asks for confirmation. The cancel button keeps the page open, and a second back
        // shows the are-you-sure text, where OK finishes the page.
        page.onBackPressed();
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.pay_exit_cancle));
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertNotNull(viewWithText(ShadowDialog.getLatestDialog(), app.getString(R.string.are_you_sure_cancel_pay)));
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.pay_exit_ok));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anEqualVersionAnswerHidesWebPay() throws Exception {
        // Setting the server's Android version equal to the app's version code and running init
        // again hides web pay. The finally block puts the answer back to 2 even if an assertion
        // fails.
        server.setAndroidVersion(AppInfoUtil.getVersionCode(app));
        try {
            SDKManager.getInstance().init(app);
            waitForIdle();
            RechargeActivity recharge = openRecharge("noweb@example.com").get();
            assertEquals(View.GONE, recharge.findViewById(R.id.webpay).getVisibility());
        } finally {
            server.setAndroidVersion(2);
        }
    }

    @Test
    public void googlePayLaunchesThePurchaseAndReportsTheUnpaidAnswer() throws Exception {
        // The billing helper is registered before the recharge screen opens, since
        // googlePayReportsWhatItCannotStart shows that without it Google Play is refused.
        PlayBillingStandIn play = PlayBillingStandIn.register(app);
        final RechargeActivity recharge = openRecharge("gpay@example.com").get();
        click(recharge, R.id.googlepay);
        // The purchase is launched through an IntentSender, so its request is the sign that the
        // purchase screen was opened.
        waitFor(() -> shadowOf(recharge).getLastIntentSenderRequest() != null);
        // The purchase payload is the order number, so it finds the server's order, made with pay
        // mode GooglePay for the logged-in player.
        SdkServerStandIn.Order order = server.order(play.lastPayload());
        assertEquals("GooglePay", order.payMode);
        assertEquals(HttpConfig.getHttpBean().getData().getId(), order.playerId);

        // Closing the purchase screen with nothing bought shows pay_google_error, logs code 403,
        // and leaves the order at status 0.
        play.finishPurchaseScreen(recharge);
        assertEquals(app.getString(R.string.pay_google_error), alertMessage());
        assertTrue(lastEvent().contains("code=403"));
        assertEquals(0, order.status);
    }

    @Test
    public void googlePayRefusesPurchasesThatFailTheSignatureCheck() throws Exception {
        PlayBillingStandIn play = PlayBillingStandIn.register(app);
        final RechargeActivity recharge = openRecharge("owned@example.com").get();
        click(recharge, R.id.googlepay);
        waitFor(() -> shadowOf(recharge).getLastIntentSenderRequest() != null);
        // The first order number is kept to show, at the end, that the second tap launched no new
        // purchase.
        String firstOrder = play.lastPayload();
        // bought on the purchase screen: handed back with the purchase, which does not verify
        play.ownPurchase("gem_100", firstOrder);
        // The purchase handed back fails the signature check. The same error alert appears, the
        // event names the failure, and the order stays unpaid.
        play.finishPurchaseScreen(recharge);
        assertEquals(app.getString(R.string.pay_google_error), alertMessage());
        assertTrue(lastEvent(), lastEvent().contains("Signature verification failed"));
        assertEquals(0, server.order(firstOrder).status);

        // now owned: the inventory query leaves it out and fails, so it is neither consumed nor bought again
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The old alert is dismissed first so that the waitFor below can only be satisfied by a
        // new alert. This time the failure is code 401, and lastPayload is unchanged.
        click(recharge, R.id.googlepay);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.pay_google_error), alertMessage());
        assertTrue(lastEvent(), lastEvent().contains("code=401"));
        assertEquals(firstOrder, play.lastPayload());
    }

    @Test
    public void googlePayReportsWhatItCannotStart() throws Exception {
        // With no billing helper registered, the tap gives only the canot_support_gpay toast and
        // no alert. This screen is destroyed so that the second part starts from a fresh one.
        ActivityController<RechargeActivity> noPlay = openRecharge("noplay@example.com");
        click(noPlay.get(), R.id.googlepay);
        waitForIdle();
        assertEquals(app.getString(R.string.canot_support_gpay), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        noPlay.pause().stop().destroy();

        PlayBillingStandIn.register(app);
        // The user is still logged in from the first part, so showPay opens the second recharge
        // screen directly, now with billing registered.
        SDKManager.getInstance().showPay(pay(null), "Shop");
        final RechargeActivity recharge = startNext(RechargeActivity.class).get();
        waitForIdle();
        click(recharge, R.id.googlepay);
        waitFor(() -> shadowOf(recharge).getLastIntentSenderRequest() != null);
        // the purchase screen is still open when the user taps again
        click(recharge, R.id.googlepay);
        // A second tap while the first purchase screen is open reports code 400 with
        // launchPurchase is in progress.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.pay_google_error), alertMessage());
        assertTrue(lastEvent(), lastEvent().contains("code=400")
                && lastEvent().contains("launchPurchase is in progress"));
    }

    @Test
    public void closingTheRechargeScreenSendsOnPayEndToTheGame() throws Exception {
        ActivityController<RechargeActivity> recharge = openRecharge("close@example.com");
        // tv_cancel finishes the screen. onPayEnd reaches the game under the object name given to
        // showPay, and it is the newest message once the screen is destroyed.
        click(recharge.get(), R.id.tv_cancel);
        assertTrue(recharge.get().isFinishing());
        recharge.pause().stop().destroy();
        List<String> messages = unityMessages();
        assertEquals("Shop.onPayEnd()", messages.get(messages.size() - 1));
    }

    private void login(String email) throws Exception {
        registerAccount(email, "secret1");
        loginWithAccount(email, "secret1");
    }

    /** Logs in and opens the recharge screen from the game, billing setup done. */
    private ActivityController<RechargeActivity> openRecharge(String email) throws Exception {
        // startNext takes the activity that showPay started. waitForIdle lets the screen's
        // requests finish before a test taps anything.
        login(email);
        SDKManager.getInstance().showPay(pay(null), "Shop");
        ActivityController<RechargeActivity> recharge = startNext(RechargeActivity.class);
        waitForIdle();
        return recharge;
    }

    /** The pay parameters, without the field named. */
    private static String pay(String without) {
        // Gson's JsonObject keeps insertion order, so pay(null) gives the same string on every
        // call, as the payKey comparison needs. For example, pay("total") holds the first four
        // fields only.
        JsonObject json = new JsonObject();
        for (String[] field : PAY) {
            if (!field[0].equals(without)) {
                json.addProperty(field[0], field[1]);
            }
        }
        return json.toString();
    }

    private static String lastEvent() {
        // Returns the newest AppsFlyer log message. It throws IndexOutOfBoundsException if nothing
        // has been logged under that tag.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppsFlyer");
        return events.get(events.size() - 1).msg;
    }

    private static String alertMessage() {
        // Fails unless the latest alert is still showing, so a dismissed alert cannot pass for a
        // new one.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return shadowOf(alert).getMessage().toString();
    }
}
