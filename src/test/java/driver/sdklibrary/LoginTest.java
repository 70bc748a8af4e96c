/*
 * Drives the SDK's login screen under Robolectric against the test's server. It checks what the
 * user sees (toasts, prefilled fields, the saved-account drop-down), what the SDK stores (the
 * logged-in flag and saved accounts) and which onLoginSuccess messages reach the game through
 * UnityPlayer. Most tests build up state in steps: register, log in, log off with
 * SDKManager.loginOff, then reopen the login screen and see whether it finishes by itself. The
 * message counts asserted are running totals of the logins made earlier in the same test, so
 * adding a login step shifts every later count.
 */
package driver.sdklibrary;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.bean.ForgetPasswordBean;
import driver.sdklibrary.bean.ValidateCode;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.config.AccountDao.AccountType;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.ui.login.QuicklyLoginInfoActivity;
import driver.sdklibrary.util.HttpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: account login, saved accounts, auto login and logout. */
public class LoginTest extends SdkTestBase {

    @Test
    public void accountLoginChecksFieldsAndSendsTheUserToTheGame() throws Exception {
        registerAccount("ann@example.com", "secret1");
        LoginActivity login = openLogin().get();
        // With both fields empty, the user name is checked first. The password hint appears only
        // once a name has been typed.
        click(login, R.id.iv_singin_login);
        assertEquals(app.getString(R.string.login_hint_usernameempty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.edi_usename_login, "ann@example.com");
        click(login, R.id.iv_singin_login);
        assertEquals(app.getString(R.string.login_hint_pwdempty), ShadowToast.getTextOfLatestToast());

        // The empty-field hints appear at once, but a wrong password needs a server answer, so
        // waitForIdle must run before the toast is read. The failed login leaves the logged-in
        // flag unset.
        type(login, R.id.edi_password_login, "wrong12");
        click(login, R.id.iv_singin_login);
        waitForIdle();
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsStore.isLoggedIn());

        type(login, R.id.edi_password_login, "secret1");
        click(login, R.id.iv_singin_login);
        waitForIdle();
        // On success the screen finishes and the flag is set. The first game message is a JSON
        // call to GameObject.onLoginSuccess, with the typed name as the nickname.
        assertTrue(login.isFinishing());
        assertTrue(PrefsStore.isLoggedIn());
        // The token and id are read back from HttpConfig, where the login stored them, so the
        // expected message does not depend on the values the server hands out.
        String token = HttpConfig.getHttpBean().getData().getToken();
        String id = HttpConfig.getHttpBean().getData().getId();
        assertEquals("GameObject.onLoginSuccess({\"token\":\"" + token + "\",\"id\":\"" + id
                + "\",\"nickname\":\"ann@example.com\"})", unityMessages().get(0));
    }

    @Test
    public void savedAccountsAreListedNewestFirstAndDeletedWithTheirCross() throws Exception {
        // Four accounts log in in the order a, b, c, a, d, with a logoff after each. The list
        // shows d, a, c: a repeat login moves the account up instead of adding a row, and b, the
        // least recent, is no longer kept at all.
        for (String name : new String[]{"a", "b", "c", "d"}) {
            registerAccount("saved-" + name + "@example.com", "secret1");
        }
        for (String name : new String[]{"a", "b", "c", "a", "d"}) {
            loginWithAccount("saved-" + name + "@example.com", "secret1");
            SDKManager.getInstance().loginOff();
        }
        LoginActivity login = openLogin().get();
        // The name field starts with the account that logged in last.
        assertEquals("saved-d@example.com", text(login, R.id.edi_usename_login));
        ListView list = openAccountList(login);
        assertEquals(Arrays.asList("saved-d@example.com", "saved-a@example.com", "saved-c@example.com"), names(list));

        // Row 1 holds the a account. Its cross deletes it from the store, and the drop-down has to
        // be reopened to show the shorter list.
        list.getChildAt(1).findViewById(R.id.btn_close).performClick();
        list = openAccountList(login);
        assertEquals(Arrays.asList("saved-d@example.com", "saved-c@example.com"), names(list));
        // Picking row 1, now the c account, copies its name into the name field.
        assertTrue(list.performItemClick(list.getChildAt(1), 1, 1));
        assertEquals("saved-c@example.com", text(login, R.id.edi_usename_login));

        // Deleting d leaves one saved account. Idling the looper lets the queued work from the
        // delete finish, and then the arrow is GONE, so no drop-down can be opened.
        openAccountList(login).getChildAt(0).findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, login.findViewById(R.id.iv_more_name).getVisibility());
        assertEquals(1, AccountDao.getInstance(app).getAllAccounts().size());
    }

    @Test
    public void reopeningLoginLogsInAgainWithTheLastLoginType() throws Exception {
        // Once a login has succeeded, opening the login screen again logs in by itself with the
        // saved type. It fills in the saved password, finishes, and sends a second onLoginSuccess
        // for the same nickname.
        registerAccount("auto@example.com", "secret1");
        loginWithAccount("auto@example.com", "secret1");
        LoginActivity again = openLogin().get();
        assertTrue(again.isFinishing());
        assertEquals("secret1", text(again, R.id.edi_password_login));
        assertEquals(2, unityMessages().size());
        assertTrue(unityMessages().get(1).endsWith("\"nickname\":\"auto@example.com\"})"));

        // After a logoff, quick play is used. Its message arrives only when the info screen is
        // destroyed (3), and quick play then becomes the last login type, so the next opening logs
        // in as a guest (4).
        SDKManager.getInstance().loginOff();
        click(openLogin().get(), R.id.iv_quickplay_login);
        waitForIdle();
        startNext(QuicklyLoginInfoActivity.class).pause().stop().destroy();
        assertEquals(3, unityMessages().size());
        assertTrue(openLogin().get().isFinishing());
        assertEquals(4, unityMessages().size());
        assertTrue(unityMessages().get(3).contains("\"nickname\":\"Guest"));
    }

    @Test
    public void loginOffClearsTheLoginFacebookAndTheFloatBall() throws Exception {
        // A plain Activity acts as the game screen and is set as UnityPlayer.currentActivity,
        // which is where the float ball is counted.
        ActivityController<Activity> gameScreen = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = gameScreen.get();
        registerAccount("off@example.com", "secret1");
        loginWithAccount("off@example.com", "secret1");
        // The ball is counted after the game screen goes through pause and resume following the
        // login.
        gameScreen.pause().resume();
        assertEquals(1, floatBalls(gameScreen.get()));

        SDKManager.getInstance().loginOff();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefsStore.isLoggedIn());
        assertEquals(0, floatBalls(gameScreen.get()));
        // LoginManager keeps its token in a private field, read here by reflection to check that
        // loginOff also signed out of Facebook.
        Field facebookToken = LoginManager.class.getDeclaredField("currentToken");
        facebookToken.setAccessible(true);
        assertNull(facebookToken.get(LoginManager.getInstance()));
        // After a logoff, the login screen stays open instead of logging in again. It keeps the
        // last name, and no further message reaches the game.
        LoginActivity login = openLogin().get();
        assertFalse(login.isFinishing());
        assertEquals("off@example.com", text(login, R.id.edi_usename_login));
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void refusedAutoLoginAndMissingDeviceIdLeaveTheScreenOpen() throws Exception {
        registerAccount("moved@example.com", "secret1");
        loginWithAccount("moved@example.com", "secret1");
        // Changing the password through the API makes the saved password stale. The automatic
        // login on opening gets a wrong-password answer, and the screen stays open with no new
        // game message.
        resetPasswordElsewhere("moved@example.com", "secret2");
        LoginActivity login = openLogin().get();
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(1, unityMessages().size());

        // With no device id, quick play stops before starting any activity and asks for the phone
        // permission.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId(null);
        click(login, R.id.iv_quickplay_login);
        assertEquals(app.getString(R.string.phonepermission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void accountStoreKeepsOneRowPerOtherTypeAndFlagsOnlyTheLastLogin() {
        // The last-login type follows the most recent save of any type. A second Facebook save
        // replaces the info of the first, so getAccountInfo returns the JSON with id 2.
        AccountDao accounts = AccountDao.getInstance(app);
        accounts.saveAccount(AccountType.TYPE_FACEBOOK, "{\"facebookId\":\"1\"}");
        accounts.saveAccount(AccountType.TYPE_ACCOUNT, "{\"usename\":\"x@example.com\",\"password\":\"p\"}");
        assertEquals(AccountType.TYPE_ACCOUNT, accounts.getLastLoginType());
        accounts.saveAccount(AccountType.TYPE_FACEBOOK, "{\"facebookId\":\"2\"}");
        assertEquals(AccountType.TYPE_FACEBOOK, accounts.getLastLoginType());
        assertEquals("{\"facebookId\":\"2\"}", accounts.getAccountInfo(AccountType.TYPE_FACEBOOK));
        assertEquals(1, accounts.getAllAccounts().size());
        // clearLastLogin resets the type to TYPE_NONE.
        accounts.clearLastLogin();
        assertEquals(AccountType.TYPE_NONE, accounts.getLastLoginType());
    }

    /** Taps the arrow and returns the list of the drop-down it opens, laid out. */
    private ListView openAccountList(LoginActivity login) {
        // The first idle lets queued work, such as an earlier delete, finish before the tap. The
        // second lets the popup show and lay out its list so that its children can be read.
        shadowOf(Looper.getMainLooper()).idle();
        click(login, R.id.iv_more_name);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView().findViewById(R.id.poplistView);
    }

    /**
     * Reads only the rows the ListView has laid out, from the selector_name text of each child.
     */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.selector_name)).getText().toString());
        }
        return names;
    }

    private int floatBalls(Activity activity) {
        // Counts the ImageView children of the decor view, which this test takes to be float
        // balls. 0 means the ball was removed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int balls = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            balls += decor.getChildAt(i) instanceof ImageView ? 1 : 0;
        }
        return balls;
    }

    /** The user resets the password on another device: code from the mail, then the reset. */
    private void resetPasswordElsewhere(final String email, final String password) throws Exception {
        final RequestOptions options = new RequestOptions(app).setCheckLogin(false);
        // A one-element array lets the anonymous callback set a flag that the method reads
        // afterwards, because captured locals must be effectively final.
        final boolean[] reset = {false};
        SdkApi.sendEmailValidateCode(app, this, email, "res", new ResultCallback<ValidateCode>(options) {
            @Override
            public void onSuccess2(ValidateCode response, int id) {
                // The reset is nested in the code callback because server.lastCode can read the
                // code only after the email request has been answered. Here this is the enclosing
                // callback, not the test.
                SdkApi.resetPassword(app, this, email, server.lastCode(email), password,
                        new ResultCallback<ForgetPasswordBean>(options) {
                            @Override
                            public void onSuccess2(ForgetPasswordBean response, int id) {
                                reset[0] = true;
                            }
                        });
            }
        });
        // A single waitForIdle has to cover both chained requests. The flag proves that the inner
        // callback ran.
        waitForIdle();
        assertTrue(reset[0]);
    }
}
