/*
 * Drives the Facebook and Twitter login buttons the way a user would, through the base class's
 * openLogin and click helpers. Each outcome is read back from four places: PrefsStore's login
 * flag, the bean in HttpConfig, the account saved in AccountDao, and the Unity messages in the
 * log. The signed-in user is set with setStandInUser before each click, because the Facebook
 * sign-in reads that user only when the posted sign-in runs.
 */
package driver.sdklibrary;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import driver.sdklibrary.bean.TwitterAccount;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.config.AccountDao.AccountType;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.util.HttpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs: Facebook and Twitter login. The Twitter button's avatar lookup goes to api.twitter.com,
 * which is not reachable here, so a run only takes its failure branch; the login that follows the
 * lookup (registerWithTwitter with the saved account) runs through auto login.
 */
public class SocialLoginTest extends SdkTestBase {

    @Test
    public void facebookButtonLogsInTheFacebookUserAndReopeningLogsInAgain() throws Exception {
        // With a null id, LoginManager calls onCancel, so the first click must leave the screen
        // open, log nobody in and send nothing to the game.
        FacebookSdk.setStandInUser(null, null, null);
        LoginActivity login = openLogin().get();
        click(login, R.id.ll_facebook_login);
        waitForIdle();
        assertFalse(login.isFinishing());
        assertFalse(PrefsStore.isLoggedIn());
        assertTrue(unityMessages().isEmpty());

        // The sign-in and the me-request both run on the main looper, so waitForIdle runs them and
        // also waits for the server's answer.
        FacebookSdk.setStandInUser("4711", "Fay Book", "http://127.0.0.1/fay.jpg");
        click(login, R.id.ll_facebook_login);
        waitForIdle();
        assertTrue(login.isFinishing());
        assertEquals(0, HttpConfig.getHttpBean().getData().getIs_demo());
        assertEquals("{\"facebookId\":\"4711\",\"facebookName\":\"Fay Book\",\"imageUrl\":\"http://127.0.0.1/fay.jpg\"}",
                AccountDao.getInstance(app).getAccountInfo(AccountType.TYPE_FACEBOOK));
        String id = HttpConfig.getHttpBean().getData().getId();
        // The target "GameObject" is the name openLogin passed to showLogin, and the nickname is
        // the Facebook name.
        assertEquals("GameObject.onLoginSuccess({\"token\":\"" + HttpConfig.getHttpBean().getData().getToken()
                + "\",\"id\":\"" + id + "\",\"nickname\":\"Fay Book\"})", unityMessages().get(0));

        // The user is cleared, so a new Facebook sign-in would cancel. The screen still closes at
        // once and the id is unchanged, which shows that the saved account logged in again, and it
        // adds a second message.
        FacebookSdk.setStandInUser(null, null, null);
        assertTrue(openLogin().get().isFinishing());
        assertEquals(2, unityMessages().size());
        assertEquals(id, HttpConfig.getHttpBean().getData().getId());
    }

    @Test
    public void twitterSignInFailureShowsItsToastAndASavedTwitterAccountLogsInAgain() throws Exception {
        // With this configuration the click has to end in the failure toast and leave the screen
        // open.
        TwitterAuthClient.setStandInUser(0, null, null, null);
        LoginActivity login = openLogin().get();
        click(login, R.id.ll_twitter_login);
        waitForIdle();
        assertEquals(app.getString(R.string.tip_twitterLoginFailure), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // what the Twitter button saves once the avatar lookup and registerWithTwitter succeed
        AccountDao.getInstance(app).saveAccount(AccountType.TYPE_TWITTER,
                new Gson().toJson(new TwitterAccount("987", "tweety", "http://127.0.0.1/tweety.jpg")));
        // The saved Twitter account alone is enough to log in on open; the avatar and nickname
        // come from it.
        assertTrue(openLogin().get().isFinishing());
        assertEquals(0, HttpConfig.getHttpBean().getData().getIs_demo());
        assertEquals("http://127.0.0.1/tweety.jpg", HttpConfig.getHttpBean().getData().getAvatar());
        assertTrue(unityMessages().get(0).endsWith("\"nickname\":\"tweety\"})"));
    }
}
