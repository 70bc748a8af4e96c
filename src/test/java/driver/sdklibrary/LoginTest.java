package driver.sdklibrary;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.util.HttpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs: account login, saved accounts, auto login and logout. */
public class LoginTest extends SdkTestBase {

    @Test
    public void accountLoginChecksFieldsAndSendsTheUserToTheGame() throws Exception {
        registerAccount("ann@example.com", "secret1");
        LoginActivity login = openLogin().get();
        click(login, R.id.iv_singin_login);
        assertEquals(app.getString(R.string.login_hint_usernameempty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.edi_usename_login, "ann@example.com");
        click(login, R.id.iv_singin_login);
        assertEquals(app.getString(R.string.login_hint_pwdempty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edi_password_login, "wrong12");
        click(login, R.id.iv_singin_login);
        waitForIdle();
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsStore.isLoggedIn());

        type(login, R.id.edi_password_login, "secret1");
        click(login, R.id.iv_singin_login);
        waitForIdle();
        assertTrue(login.isFinishing());
        assertTrue(PrefsStore.isLoggedIn());
        String token = HttpConfig.getHttpBean().getData().getToken();
        String id = HttpConfig.getHttpBean().getData().getId();
        assertEquals("GameObject.onLoginSuccess({\"token\":\"" + token + "\",\"id\":\"" + id
                + "\",\"nickname\":\"ann@example.com\"})", unityMessages().get(0));
    }
}
