package driver.sdklibrary;

import android.widget.EditText;

import org.junit.Test;

import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.ui.login.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs: the SDK starts with the app, and showLogin opens the login screen. */
public class StartTest extends SdkTestBase {

    @Test
    public void appStartsAndShowLoginOpensLoginScreen() throws Exception {
        assertTrue(app instanceof MyApp);
        assertFalse(PrefsStore.isLoggedIn());
        LoginActivity login = openLogin().get();
        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.edi_usename_login)).getText().toString());
    }
}
