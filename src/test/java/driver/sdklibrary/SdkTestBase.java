package driver.sdklibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.http.HttpRequestManager;
import driver.sdklibrary.bean.HTTPBean;
import driver.sdklibrary.bean.ValidateCode;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.floatball.FloatBallManager;
import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.util.HttpConfig;
import sdkserver.SdkServerStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as its host does: Robolectric creates MyApp from the manifest (after the server
 * stand-in is up and the SDK points at it), and a plain activity plays the Unity game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Started once per sandbox and shared by all its tests, so a test that changes the server must
     * put it back.
     */
    protected static SdkServerStandIn server;
    protected static final String DEVICE_ID = "358240051111110";

    /** Runs before Robolectric creates MyApp, whose start already asks the server. */
    @BeforeClass
    public static void startServer() {
        // Only the first test class of a sandbox starts the server and registers the app key;
        // later classes reuse both.
        if (server == null) {
            server = new SdkServerStandIn();
            server.start();
            server.registerAppKey("your_app_key");
        }
        // each Robolectric sandbox has its own server; the setting is the JVM's
        System.setProperty("sdk.server.url", server.baseUrl());
    }

    protected Application app;
    protected Activity game;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // A bare Activity stands for the game; SDK code that reaches the game through
        // UnityPlayer.currentActivity gets this one.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    /** The SDK keeps its stores in statics; a new test starts with a new application. */
    @After
    public void resetSdkStatics() throws Exception {
        // Fields are named as strings, so renaming one in the SDK makes getDeclaredField throw and
        // every test fail here.
        for (Object[] f : new Object[][]{{AccountDao.class, "instance"}, {PrefsStore.class, "prefs"},
                {FloatBallManager.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Replaces the previous login's data with an empty bean.
        HttpConfig.setHttpBean(new HTTPBean());
    }

    /** Idles the main looper until the condition holds, while answers arrive from the server. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds in all; the condition is checked once more after each idle before the
        // deadline fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause lets OkHttp's threads deliver answers between idles.
            Thread.sleep(10);
        }
    }

    /** Idles until no request is on its way and every answer has been handled. */
    protected void waitForIdle() throws Exception {
        // Reaches OkHttp through the private field client, so renaming that field breaks every
        // wait.
        Field field = HttpRequestManager.class.getDeclaredField("client");
        field.setAccessible(true);
        final Dispatcher dispatcher = ((OkHttpClient) field.get(HttpRequestManager.getInstance())).dispatcher();
        waitFor(() -> {
            if (dispatcher.runningCallsCount() > 0) {
                return false;
            }
            // Handlers run by this idle may start a follow-up request, which the second count
            // catches.
            shadowOf(Looper.getMainLooper()).idle();
            return dispatcher.runningCallsCount() == 0;
        });
    }

    /** Starts the activity that the SDK last asked for, as the host's system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> startNext(Class<T> type) throws Exception {
        // Each call consumes the next started intent, so starts must be taken in the order they
        // happened.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no start of " + type.getSimpleName(), intent != null
                && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** What the game received through UnitySendMessage. */
    protected List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Grants the phone permission and gives the device an id, as a phone would have. */
    protected void givePhoneId() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
    }

    /** showLogin from the game, then the login screen as it opens, with its startup check done. */
    protected ActivityController<LoginActivity> openLogin() throws Exception {
        givePhoneId();
        // GameObject names the Unity object the SDK answers, as in GameObject.onLoginSuccess(...).
        SDKManager.getInstance().showLogin("GameObject");
        ActivityController<LoginActivity> login = startNext(LoginActivity.class);
        waitForIdle();
        return login;
    }

    /** Registers an e-mail account on the server through the SDK's own calls, code read from the mail. */
    protected void registerAccount(final String email, final String password) throws Exception {
        final RequestOptions options = new RequestOptions(app).setCheckLogin(false);
        // An array so the callbacks can set it; it stays false if either request fails, and the
        // assert below reports that.
        final boolean[] registered = {false};
        SdkApi.sendEmailValidateCode(app, this, email, "reg", new ResultCallback<ValidateCode>(options) {
            @Override
            public void onSuccess2(ValidateCode response, int id) {
                SdkApi.registerWithEmail(app, this, email, server.lastCode(email), password,
                        new ResultCallback<HTTPBean>(options) {
                            @Override
                            public void onSuccess2(HTTPBean response, int id) {
                                registered[0] = true;
                            }
                        });
            }
        });
        waitForIdle();
        assertTrue(registered[0]);
    }

    /** Logs in from the login screen as a user would, and returns the screen. */
    protected LoginActivity loginWithAccount(String email, String password) throws Exception {
        LoginActivity login = openLogin().get();
        type(login, R.id.edi_usename_login, email);
        type(login, R.id.edi_password_login, password);
        click(login, R.id.iv_singin_login);
        waitForIdle();
        return login;
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(view.performClick());
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view of the dialog showing exactly this text. */
    protected View viewWithText(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The platform matches text case-insensitively and by substring, so the loop keeps only an
        // exact match; none gives null.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    protected void clickButton(Dialog dialog, String text) {
        assertTrue(dialog.isShowing());
        View button = viewWithText(dialog, text);
        // A null from viewWithText fails the instanceof check.
        assertTrue(button instanceof Button && button.performClick());
    }
}
