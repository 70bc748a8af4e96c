/*
 * Walks registration and password reset through their screens. Repeated taps on a send-code or
 * submit button check that the screen reports the first failing field as a toast, in a fixed
 * order. Each flow then submits a made-up code that the server rejects with its own text, types
 * the code the server holds for the address, and succeeds. The finished screen's result is handed
 * back to the login screen. Signing in with the new password must then send a Unity message ending
 * in the account's nickname.
 */
package driver.sdklibrary;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import driver.sdklibrary.ui.login.ForgetPasswordActivity;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.ui.login.RegisterActivity;
import driver.sdklibrary.ui.login.WebviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: registration with an e-mailed code, and the password reset. */
public class RegisterTest extends SdkTestBase {

    @Test
    public void registrationChecksItsFieldsInOrderAndTheNewAccountLogsIn() throws Exception {
        LoginActivity login = openLogin().get();
        click(login, R.id.ll_register);
        RegisterActivity register = startNext(RegisterActivity.class).get();
        click(register, R.id.ll_useragreement);
        // The agreement link must start the web view screen; that instance is not used further.
        startNext(WebviewActivity.class);

        expectToast(register, R.id.iv_register_pincode, R.string.login_hint_usernameempty);
        type(register, R.id.edi_usename_register, "new@example");
        expectToast(register, R.id.iv_register_pincode, R.string.login_hint_emailError);
        type(register, R.id.edi_usename_register, "new@example.com");
        click(register, R.id.iv_register_pincode);
        waitForIdle();
        assertEquals(app.getString(R.string.login_hint_codeSuccess), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.lastCode("new@example.com"));
        // After a code is sent, the send button is no longer clickable.
        assertFalse(register.findViewById(R.id.iv_register_pincode).isClickable());

        // Submit checks run in this order: password, confirmation, match, code, and only then
        // length. "abcde" (5 characters) fails the length check while "abcdef" (6) passes.
        expectToast(register, R.id.iv_register, R.string.login_hint_pwdempty);
        type(register, R.id.edi_password_register, "abcde");
        expectToast(register, R.id.iv_register, R.string.login_hint_verifypwdempty);
        type(register, R.id.edi_password_register_again, "abcdf");
        expectToast(register, R.id.iv_register, R.string.login_hint_passwordsnomatch);
        type(register, R.id.edi_password_register_again, "abcde");
        expectToast(register, R.id.iv_register, R.string.login_hint_pincodeempty);
        type(register, R.id.edi_register_pincode, "1234567");
        expectToast(register, R.id.iv_register, R.string.login_hint_pwd_len);
        type(register, R.id.edi_password_register, "abcdef");
        type(register, R.id.edi_password_register_again, "abcdef");
        click(register, R.id.iv_register);
        waitForIdle();
        // "1234567" passes every local check but the server refuses it, and its message is shown
        // verbatim.
        assertEquals("verification code is wrong", ShadowToast.getTextOfLatestToast());
        type(register, R.id.edi_register_pincode, server.lastCode("new@example.com"));
        click(register, R.id.iv_register);
        waitForIdle();
        assertEquals(app.getString(R.string.login_hint_reg_success), ShadowToast.getTextOfLatestToast());

        returnResult(login, register);
        // The register screen's result carries the new address into the login username field.
        assertEquals("new@example.com", text(login, R.id.edi_usename_login));
        type(login, R.id.edi_password_login, "abcdef");
        click(login, R.id.iv_singin_login);
        waitForIdle();
        // Only the tail is checked; the nickname equals the address used to register.
        assertTrue(unityMessages().get(0).endsWith("\"nickname\":\"new@example.com\"})"));
    }

    @Test
    public void passwordResetChecksItsFieldsInOrderAndTheNewPasswordLogsIn() throws Exception {
        registerAccount("forgot@example.com", "secret1");
        LoginActivity login = openLogin().get();
        type(login, R.id.edi_usename_login, "forgot@example.com");
        click(login, R.id.tv_forgot_password);
        // The field is cleared after the reset screen was started, so the assertion below shows
        // the address was passed when the link was tapped.
        type(login, R.id.edi_usename_login, "");
        ForgetPasswordActivity reset = startNext(ForgetPasswordActivity.class).get();
        assertEquals("forgot@example.com", text(reset, R.id.edi_usename));

        type(reset, R.id.edi_usename, "forgot");
        expectToast(reset, R.id.iv_forget_pincode, R.string.fpwd_hint_emailformat_error);
        // An empty address gives the same toast from send-code and reset, and reset checks it
        // before the code.
        type(reset, R.id.edi_usename, "");
        expectToast(reset, R.id.iv_forget_pincode, R.string.fpwd_email_empty);
        expectToast(reset, R.id.reset, R.string.fpwd_email_empty);
        type(reset, R.id.edi_usename, "forgot@example.com");
        expectToast(reset, R.id.reset, R.string.fpwd_pincode_empty);
        type(reset, R.id.edi_forget_pincode, "1234567");
        expectToast(reset, R.id.reset, R.string.fpwd_pawempty);
        type(reset, R.id.edi_password, "secret2");
        expectToast(reset, R.id.reset, R.string.fpwd_surepwd_empty);
        // edi_new_password acts as the confirmation: "secret3" against "secret2" gives the
        // mismatch toast.
        type(reset, R.id.edi_new_password, "secret3");
        expectToast(reset, R.id.reset, R.string.fpwd_pwdno);
        type(reset, R.id.edi_new_password, "secret2");
        // No code has been requested yet, so the server rejects the typed one.
        click(reset, R.id.reset);
        waitForIdle();
        assertEquals("verification code is wrong", ShadowToast.getTextOfLatestToast());

        click(reset, R.id.iv_forget_pincode);
        waitForIdle();
        assertEquals(app.getString(R.string.login_hint_codeSuccess), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.edi_forget_pincode, server.lastCode("forgot@example.com"));
        click(reset, R.id.reset);
        waitForIdle();
        assertEquals(app.getString(R.string.fpwd_modify_success), ShadowToast.getTextOfLatestToast());

        returnResult(login, reset);
        assertEquals("forgot@example.com", text(login, R.id.edi_usename_login));
        // Logging in with "secret2" proves the reset replaced "secret1".
        type(login, R.id.edi_password_login, "secret2");
        click(login, R.id.iv_singin_login);
        waitForIdle();
        assertTrue(unityMessages().get(0).endsWith("\"nickname\":\"forgot@example.com\"})"));
    }

    /**
     * The newest toast is read right after the click without idling, so this suits checks the
     * screen makes synchronously.
     */
    private void expectToast(Activity activity, int viewId, int message) {
        click(activity, viewId);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The finished screen's result goes back to the login screen that started it for a result. */
    private void returnResult(LoginActivity login, Activity finished) {
        assertTrue(finished.isFinishing());
        // Robolectric matches the finished screen's start intent to login's earlier
        // start-for-result call to recover the request code, then delivers the code and data that
        // screen set.
        shadowOf(login).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
