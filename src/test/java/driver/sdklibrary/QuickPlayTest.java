/*
 * Drives the guest quick-play flow under Robolectric. A click on the login screen finishes it and
 * opens the info screen, which shows the guest held in HttpConfig's stored response, asks for
 * storage permission and writes a screenshot. The tests check where that file lands: external DCIM
 * when granted, internal files after a recreate with storage unmounted, and nowhere when refused.
 * They also check that the game receives onLoginSuccess only after the info screen is destroyed.
 * The texts helper flattens a dialog's view tree so its first and last text views can be read and
 * clicked.
 */
package driver.sdklibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import driver.sdklibrary.bean.LogincallBack;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.ui.login.QuicklyLoginInfoActivity;
import driver.sdklibrary.util.HttpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: quick play as a guest. Native graphics, so the screenshot can be drawn and stored. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickPlayTest extends SdkTestBase {

    @Test
    public void quickPlayShowsTheGuestSavesAScreenshotAndLogsInOnClose() throws Exception {
        LoginActivity login = openLogin().get();
        click(login, R.id.iv_quickplay_login);
        // Idling after the click lets the guest request finish before the login screen is checked
        // as finishing.
        waitForIdle();
        assertTrue(login.isFinishing());
        ActivityController<QuicklyLoginInfoActivity> controller = startNext(QuicklyLoginInfoActivity.class);
        QuicklyLoginInfoActivity info = controller.get();
        // The expected texts are built from the same stored guest the screen displays, not from
        // fixed values.
        LogincallBack guest = HttpConfig.getHttpBean().getData();
        assertEquals(1, guest.getIs_demo());
        assertEquals(app.getString(R.string.quick_play_id, String.valueOf(guest.getUID())),
                ((TextView) info.findViewById(R.id.tv_quickly_id)).getText().toString());
        assertEquals(app.getString(R.string.quick_play_recovery_no, String.valueOf(guest.getRestore_number())),
                ((TextView) info.findViewById(R.id.tv_recovery_no)).getText().toString());

        // the storage permission is asked for and given; the screenshot task then runs to its end
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the screen has issued its request; reading it back supplies
        // the request code used to answer it.
        PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // AsyncTask work now runs inline, so the screenshot task completes within the next idle
        // and the files can be listed right after.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granting on the shadow application makes permission checks report granted too, not only
        // the callback's result array.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        File[] shots = app.getExternalFilesDir(Environment.DIRECTORY_DCIM).listFiles();
        // Exactly one non-empty .jpg means a single screenshot is written for the grant.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);

        // turned while the external storage is not mounted: no login yet, and the new screen's
        // screenshot goes to internal storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), false);
        // recreate destroys and rebuilds the activity on the same controller, so info must be
        // reassigned to the new instance.
        info = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty message list shows that a configuration-change destroy does not send the login.
        assertEquals(0, unityMessages().size());
        assertEquals(1, app.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);

        // back shows the result dialog; its button closes the screen and the game gets the guest
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The message is taken as the first text view of the dialog and the button as the last
        // one.
        List<TextView> dialog = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(app.getString(R.string.quick_play_screenshot_success), dialog.get(0).getText().toString());
        assertEquals(0, unityMessages().size());
        assertTrue(dialog.get(dialog.size() - 1).performClick());
        assertTrue(info.isFinishing());
        // The login JSON is checked only after destroy, so it is tied to the screen's end rather
        // than to the button click; the guest's token, id and nickname are embedded as quoted
        // strings.
        controller.pause().stop().destroy();
        assertEquals("GameObject.onLoginSuccess({\"token\":\"" + guest.getToken() + "\",\"id\":\"" + guest.getId()
                + "\",\"nickname\":\"" + guest.getNickname() + "\"})", unityMessages().get(0));
    }

    @Test
    public void refusedStoragePermissionSavesNoScreenshotAndConfirmSaysSo() throws Exception {
        click(openLogin().get(), R.id.iv_quickplay_login);
        waitForIdle();
        ActivityController<QuicklyLoginInfoActivity> controller = startNext(QuicklyLoginInfoActivity.class);
        QuicklyLoginInfoActivity info = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        // Only the denial is delivered; no grant is set on the application, so the screen stays
        // without the permission.
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // performClick returns true only when the negative button has a click listener.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // getExternalFilesDir creates the directory if needed, so listFiles yields an empty array
        // here.
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_DCIM).listFiles().length);

        click(info, R.id.ib_confirm);
        List<TextView> dialog = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(app.getString(R.string.quick_play_screenshot_failed), dialog.get(0).getText().toString());
        assertTrue(dialog.get(dialog.size() - 1).performClick());
        controller.pause().stop().destroy();
        // Only the prefix is checked because this test does not read the guest's fields.
        assertTrue(unityMessages().get(0).startsWith("GameObject.onLoginSuccess("));
    }

    /**
     * Depth-first, each parent before its children, so a dialog's text views come out in layout
     * order. For example, a group holding a message TextView and a Button gives [message, button],
     * since Button extends TextView.
     */
    private List<TextView> texts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
