package driver.sdklibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import driver.sdklibrary.ui.login.LoginActivity;

/**
 * The host's part, run with `mvn -B test -Dtest=UnityGameExample`: MyApp starts against the server
 * stand-in, a plain activity plays the game, the game calls showLogin, and the login screen that
 * opens is printed.
 */
public class UnityGameExample extends SdkTestBase {

    @Test
    public void showLogin() throws Exception {
        LoginActivity login = openLogin().get();
        System.out.println("SDK server stand-in: " + server.baseUrl());
        System.out.println("Game called SDKManager.getInstance().showLogin(\"GameObject\"); on screen: "
                + login.getClass().getSimpleName());
        print(login.getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText extends TextView, so it is tested first; fields print their hint.
        if (view instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[text] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
