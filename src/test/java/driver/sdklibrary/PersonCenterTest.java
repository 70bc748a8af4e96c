/*
 * Tests the float ball and the personal centre it opens, with a plain Activity acting as the game
 * screen whose life cycle the test steps by hand through gameRun. openCentre starts that game
 * screen, registers and logs in while it is paused, and fromBall resumes it, taps the ball, pauses
 * it again and keeps the started centre in centre. Later steps feed results back to these
 * controllers with receiveResult. The test also plays the outside apps (gallery, camera, crop): it
 * reads the intent the SDK sends, writes a JPEG or a file where that intent points, and hands back
 * the result. Outcomes are checked on views, toasts, dialogs and the server's records.
 */
package driver.sdklibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.bean.BaseNetBean;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.floatball.FloatBallManager;
import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.ui.login.QuicklyLoginInfoActivity;
import driver.sdklibrary.ui.personal.ContactAcitvity;
import driver.sdklibrary.ui.personal.NoticeDetailDialog;
import driver.sdklibrary.ui.personal.NoticeListDialog;
import driver.sdklibrary.ui.personal.PersonCenterAcitvity;
import driver.sdklibrary.ui.personal.RechargeActivity;
import driver.sdklibrary.ui.personal.RechargeRecordsActivity;
import driver.sdklibrary.ui.personal.SettingsActivity;
import driver.sdklibrary.ui.personal.UpgradeDialog;
import driver.sdklibrary.util.HttpConfig;
import driver.sdklibrary.view.ImagePickDialog;
import driver.sdklibrary.view.LoadHelper;
import sdkserver.SdkServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: the float ball and the personal centre behind it (profile, red dot, nickname, avatar, messages,
 * orders, settings, contact us, guest upgrade), from a user logged in over the game.
 */
public class PersonCenterTest extends SdkTestBase {

    /**
     * Null until startGameRun runs, which openCentre does only when no game screen exists yet in
     * the test.
     */
    private ActivityController<Activity> gameRun;
    /**
     * Set by fromBall and used later to pause the centre or to deliver results to it.
     */
    private ActivityController<PersonCenterAcitvity> centre;

    @Test
    public void ballShowsAfterLoginOpensTheCentreAndGoesWithLoginOff() throws Exception {
        startGameRun();
        // No ball appears before a login.
        assertNull(ball(game));
        PersonCenterAcitvity pc = openCentre("ball@example.com");
        // While the centre is open over the paused game there is no ball. The centre's window
        // background is the very Bitmap that FloatBallManager captured.
        assertNull(ball(game));
        assertNotNull(FloatBallManager.lastScreenshot);
        assertSame(FloatBallManager.lastScreenshot,
                ((BitmapDrawable) pc.getWindow().getDecorView().getBackground()).getBitmap());
        click(pc, R.id.iv_back);
        assertTrue(pc.isFinishing());
        // The ball returns once the centre is paused and the game screen resumes.
        centre.pause();
        gameRun.resume();
        assertNotNull(ball(game));
        // loginOff removes the ball, and a later pause and resume does not bring it back.
        SDKManager.getInstance().loginOff();
        waitForIdle();
        assertNull(ball(game));
        gameRun.pause().resume();
        assertNull(ball(game));
    }

    @Test
    public void centreShowsTheUserAndTheRedDotUntilMessagesAreRead() throws Exception {
        // One unread notice makes the red dot visible.
        server.addNotice("Welcome", "Hello", "news");
        PersonCenterAcitvity pc = openCentre("pc@example.com");
        assertEquals("pc@example.com", text(pc, R.id.tv_nick_name));
        assertEquals(pc.getString(R.string.pc_prefix_id) + HttpConfig.getHttpBean().getData().getId(), text(pc, R.id.tv_id));
        assertEquals("Coins:0", text(pc, R.id.tv_coins));
        // With no avatar uploaded, the default head drawable is shown, and the upgrade row is GONE
        // for a registered account.
        assertEquals(R.drawable.head, shadowOf(avatar(pc)).getCreatedFromResId());
        assertEquals(View.GONE, pc.findViewById(R.id.ll_upgrade).getVisibility());
        assertEquals(View.VISIBLE, pc.findViewById(R.id.tv_reddot).getVisibility());

        // Opening the message list marks the notices read, and the next resume hides the dot as
        // INVISIBLE. A newer notice shows it again on the following resume.
        click(pc, R.id.iv_message);
        startNext(NoticeListDialog.class);
        centre.pause().resume();
        waitForIdle();
        assertEquals(View.INVISIBLE, pc.findViewById(R.id.tv_reddot).getVisibility());
        server.addNotice("News", "More", "news");
        centre.pause().resume();
        waitForIdle();
        assertEquals(View.VISIBLE, pc.findViewById(R.id.tv_reddot).getVisibility());
    }

    @Test
    public void nicknameIsCheckedAndTheServersNameShown() throws Exception {
        PersonCenterAcitvity pc = openCentre("nick@example.com");
        // Tapping the name switches to edit mode with the current name filled in.
        click(pc, R.id.ll_nickname);
        assertEquals(View.VISIBLE, pc.findViewById(R.id.ll_changename).getVisibility());
        assertEquals("nick@example.com", text(pc, R.id.edi_change_name));
        // Three and sixteen characters are both refused with pc_username_len, so an accepted name
        // is longer than 3 and shorter than 16.
        for (String name : new String[]{"abc", "abcdefghijklmnop"}) {
            type(pc, R.id.edi_change_name, name);
            click(pc, R.id.ll_changename);
            assertEquals(pc.getString(R.string.pc_username_len), ShadowToast.getTextOfLatestToast());
        }
        // The unchanged name and an empty one both close edit mode without an error. The extra tap
        // reopens edit mode for the next case.
        for (String name : new String[]{"nick@example.com", ""}) {
            type(pc, R.id.edi_change_name, name);
            click(pc, R.id.ll_changename);
            assertEquals(View.VISIBLE, pc.findViewById(R.id.ll_nickname).getVisibility());
            assertEquals(View.GONE, pc.findViewById(R.id.ll_changename).getVisibility());
            click(pc, R.id.ll_nickname);
        }
        // A valid new name is sent, and after the answer the label shows it.
        type(pc, R.id.edi_change_name, "Nicky");
        click(pc, R.id.ll_changename);
        waitForIdle();
        assertEquals(View.VISIBLE, pc.findViewById(R.id.ll_nickname).getVisibility());
        assertEquals("Nicky", text(pc, R.id.tv_nick_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the pictures apart
    public void eachAvatarFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        // Red and then blue: the second round proves that a new upload replaces the shown picture,
        // since the centre pixel must change colour.
        PersonCenterAcitvity pc = openCentreWithPictureAccess("face@example.com");
        for (int colour : new int[]{Color.RED, Color.BLUE}) {
            // Tapping the avatar opens the picker dialog, and its gallery button starts
            // ACTION_PICK for a result.
            click(pc, R.id.iv_touxiang);
            clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.view_pick_from_gallery));
            Intent pick = shadowOf(pc).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            Uri picture = Uri.parse("content://media/external/images/media/7");
            // Any content URI serves as the picked picture. The SDK sends it straight on to a crop
            // request on the same URI.
            shadowOf(pc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

            Intent crop = shadowOf(pc).getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP " + picture, crop.getAction() + " " + crop.getData());
            cropUploadAndShow(pc, crop, solid(colour));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraReachesTheCropAndIsUploadedAndShown() throws Exception {
        // A camera activity with an IMAGE_CAPTURE filter is added to the package manager, so that
        // an app able to handle the capture intent exists.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        PersonCenterAcitvity pc = openCentreWithPictureAccess("snap@example.com");
        click(pc, R.id.iv_touxiang);
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.view_take_photo));
        Intent capture = shadowOf(pc).getNextStartedActivityForResult().intent;
        // The SDK names the file for the photo in EXTRA_OUTPUT. The result comes back with null
        // data, as it does when an output URI was given.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(app.getContentResolver().openOutputStream(photo), solid(Color.GREEN)); // as a camera app writes it
        shadowOf(pc).receiveResult(capture, Activity.RESULT_OK, null);

        waitFor(() -> shadowOf(pc).peekNextStartedActivityForResult().requestCode == 3); // the compressing ends
        // The crop works on the same URI the camera wrote, and the SDK has to grant the crop app
        // read access to it.
        Intent crop = shadowOf(pc).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP " + photo, crop.getAction() + " " + crop.getData());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The expected colour is decoded from the file the crop will read, so it already includes
        // the effects of compression.
        cropUploadAndShow(pc, crop, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(crop.getData())));
    }

    @Test
    public void avatarPickerWaitsUntilThePermissionsAreAllowed() throws Exception {
        // Tapping the avatar first asks for permissions that include CAMERA.
        PersonCenterAcitvity pc = openCentre("allow@example.com");
        click(pc, R.id.iv_touxiang);
        ShadowActivity.PermissionsRequest asked = shadowOf(pc).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Empty arrays are what an interrupted request delivers. Nothing opens, and all denied
        // answers give the tip_permissionCamera alert and no picker.
        pc.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]); // the request was interrupted
        assertFalse(ShadowDialog.getLatestDialog() instanceof ImagePickDialog);
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        pc.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertEquals(pc.getString(R.string.tip_permissionCamera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ImagePickDialog);

        // After a second tap and a real grant, new int[n] fills every answer with 0, which is
        // PERMISSION_GRANTED, so the picker opens.
        click(pc, R.id.iv_touxiang);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        pc.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[answers.length]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePickDialog);
    }

    @Test
    public void guestUpgradesAndTheUpgradeButtonGoes() throws Exception {
        // A guest sees the upgrade row.
        PersonCenterAcitvity pc = openCentreAsGuest();
        assertEquals(View.VISIBLE, pc.findViewById(R.id.ll_upgrade).getVisibility());
        click(pc, R.id.ll_upgrade);
        ActivityController<UpgradeDialog> upgradeRun = startNext(UpgradeDialog.class);
        UpgradeDialog upgrade = upgradeRun.get();
        type(upgrade, R.id.et_email, "up@example.com");
        // The code button sends a code to the typed email, and the server's lastCode gives the
        // code to type in.
        click(upgrade, R.id.pin_code);
        waitForIdle();
        assertEquals(upgrade.getString(R.string.upgrade_hint_codeSuccess), ShadowToast.getTextOfLatestToast());
        type(upgrade, R.id.et_password, "secret2");
        type(upgrade, R.id.et_confirm_password, "secret2");
        type(upgrade, R.id.et_pincode, server.lastCode("up@example.com"));
        click(upgrade, R.id.btn_upgrade);
        waitForIdle();
        // After the upgrade the dialog finishes, the first saved account is the new email, and
        // is_demo turns 0.
        assertTrue(upgrade.isFinishing());
        assertEquals("up@example.com", AccountDao.getInstance(app).getAllAccounts().get(0).getUsename());
        assertEquals(0, HttpConfig.getHttpBean().getData().getIs_demo());
        // The upgrade's result code is handed to the centre with receiveResult, and then the
        // centre hides the upgrade row.
        shadowOf(pc).receiveResult(upgradeRun.getIntent(), shadowOf(upgrade).getResultCode(), null);
        assertEquals(View.GONE, pc.findViewById(R.id.ll_upgrade).getVisibility());
    }

    @Test
    public void upgradeChecksItsFieldsInOrderAndRefusesAWrongCode() throws Exception {
        openCentreAsGuest();
        click(centre.get(), R.id.ll_upgrade);
        UpgradeDialog upgrade = startNext(UpgradeDialog.class).get();
        // Each step types one field, so the earlier fields stay filled. A non-zero hint in column
        // 2 also taps the code button and checks its toast, and every step then checks the Upgrade
        // toast. The order shows the check order: email empty, email format, password,
        // confirmation, mismatch, code.
        Object[][] steps = { // field, text, the hint of the code button (0: none), the hint of Upgrade
                {R.id.et_email, "", R.string.upgrade_hint_usernameempty, R.string.upgrade_hint_usernameempty},
                {R.id.et_email, "up.example.com", R.string.upgrade_hint_emailError, R.string.upgrade_hint_emailError},
                {R.id.et_email, "wrong@example.com", 0, R.string.upgrade_hint_pwdempty},
                {R.id.et_password, "secret2", 0, R.string.upgrade_hint_verifypwdempty},
                {R.id.et_confirm_password, "secret3", 0, R.string.upgrade_hint_passwordsnomatch},
                {R.id.et_confirm_password, "secret2", 0, R.string.upgrade_hint_pincodeempty}};
        for (Object[] step : steps) {
            type(upgrade, (int) step[0], (String) step[1]);
            if ((int) step[2] != 0) {
                click(upgrade, R.id.pin_code);
                assertEquals(upgrade.getString((int) step[2]), ShadowToast.getTextOfLatestToast());
            }
            click(upgrade, R.id.btn_upgrade);
            assertEquals(upgrade.getString((int) step[3]), ShadowToast.getTextOfLatestToast());
        }
        // With every field valid, a code the server did not issue is refused by the server. The
        // dialog stays open, and the user is still a guest (is_demo 1).
        type(upgrade, R.id.et_pincode, "123456");
        click(upgrade, R.id.btn_upgrade);
        waitForIdle();
        assertEquals("verification code is wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());
        assertEquals(1, HttpConfig.getHttpBean().getData().getIs_demo());
    }

    @Test
    public void messagesLoadPageByPageRetryAfterAnErrorAndOpenANotice() throws Exception {
        // Twelve notices, so that more than one page exists.
        for (int i = 1; i <= 12; i++) {
            server.addNotice("Notice " + i, "Text " + i, "cat" + i);
        }
        PersonCenterAcitvity pc = openCentre("msg@example.com");
        // The first load fails while the server refuses, and the helper offers a reload.
        server.setOutOfService("maintenance"); // the first answer refuses
        click(pc, R.id.iv_message);
        NoticeListDialog list = startNext(NoticeListDialog.class).get();
        waitForIdle();
        server.setOutOfService(null);
        LoadHelper helper = list.findViewById(R.id.load_helper);
        assertEquals(list.getString(R.string.view_load_failed_tap_reload), shown(helper));
        String url = System.getProperty("sdk.server.url");
        // The property is read again on the retry, so this retry fails to connect. Restoring it
        // before the next tap lets the third try reach the server.
        System.setProperty("sdk.server.url", "http://127.0.0.1:1/api/"); // nothing listens there
        // Child 1 of the helper is the reload text, and clicking it starts a new request.
        assertTrue(helper.getChildAt(1).performClick());
        waitForIdle();
        System.setProperty("sdk.server.url", url);
        assertEquals(list.getString(R.string.view_load_failed_tap_reload), shown(helper));
        assertTrue(helper.getChildAt(1).performClick());
        // While the request runs, the helper's visible child is no TextView, which shown reports
        // as loading.
        assertEquals("loading", shown(helper));
        waitForIdle();
        assertEquals(View.GONE, helper.getVisibility());
        RecyclerView recycler = list.findViewById(R.id.recycle);
        // The first page shows 11 items. Scrolling far down loads more, after which the count
        // passes 12.
        assertEquals(11, recycler.getAdapter().getItemCount());
        recycler.scrollBy(0, 5000);
        waitForIdle();
        assertTrue(recycler.getAdapter().getItemCount() >= 13);
        // Row 11 holds Notice 1, the first one added, so the list runs newest first.
        assertTrue(row(recycler, 11).performClick());
        NoticeDetailDialog detail = startNext(NoticeDetailDialog.class).get();
        assertEquals("Notice 1", text(detail, R.id.notice_title));
        // The time line is a yyyy-MM-dd HH:mm:ss stamp, then a tab, then the category.
        assertTrue(text(detail, R.id.notice_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tcat1"));
        assertEquals("Text 1", text(detail, R.id.notice_detail));
    }

    @Test
    public void ordersListPageByPageWithTheirDetails() throws Exception {
        PersonCenterAcitvity pc = openCentre("orders@example.com");
        click(pc, R.id.ll_ordes);
        RechargeRecordsActivity records = startNext(RechargeRecordsActivity.class).get();
        waitForIdle();
        // A new user with no orders sees the no-orders text.
        assertEquals(pc.getString(R.string.olderlist_no_older_yet), shown(records.findViewById(R.id.load_helper)));

        SDKManager.getInstance().showPay("{\"server_id\":\"s1\",\"character_id\":\"c1\",\"product_id\":\"gem100\","
                + "\"cp_order_number\":\"cp1\",\"total\":\"0.99\"}", "GameObject");
        RechargeActivity recharge = startNext(RechargeActivity.class).get();
        String last = null;
        // Eleven web pay orders are made. getNextStartedActivity removes each started page from
        // the queue, so each round reads the URL of its own page.
        for (int i = 0; i < 11; i++) {
            click(recharge, R.id.webpay);
            waitForIdle();
            last = Uri.parse(shadowOf(app).getNextStartedActivity().getStringExtra("url")).getQueryParameter("order_number");
        }
        // the server hears of the Google Play purchase of the newest order
        SdkApi.checkGooglePlayBilling(app, "1", last,
                new ResultCallback<BaseNetBean>(new RequestOptions(app).setCheckLogin(false)) {});
        waitForIdle();

        click(pc, R.id.ll_ordes);
        records = startNext(RechargeRecordsActivity.class).get();
        waitForIdle();
        RecyclerView recycler = records.findViewById(R.id.recycle);
        // The first page shows 11 items, and scrolling loads 12 in all.
        assertEquals(11, recycler.getAdapter().getItemCount());
        recycler.scrollBy(0, 5000);
        waitForIdle();
        assertEquals(12, recycler.getAdapter().getItemCount());
        // Row 0 is the newest order, which the billing check marked paid while its method stays
        // WebPay.
        View newest = row(recycler, 0);
        assertEquals(last, text(newest, R.id.tv_order));
        assertEquals("0.99", text(newest, R.id.tv_money));
        assertEquals("WebPay", text(newest, R.id.tv_method));
        assertEquals(pc.getString(R.string.olderlist_pay_paid), text(newest, R.id.tv_status));
        assertEquals("gem100", text(newest, R.id.tv_type));
        assertTrue(text(newest, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Row 10, the first order made, was never paid and shows as canceled.
        assertEquals(pc.getString(R.string.olderlist_pay_canceled), text(row(recycler, 10), R.id.tv_status));
    }

    @Test
    public void settingsShowAndClearTheCacheAndSignOut() throws Exception {
        PersonCenterAcitvity pc = openCentre("settings@example.com");
        // External storage must count as mounted for the cache measure to find the 3072-byte file
        // under DCIM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File shot = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[3072]);
        }
        click(pc, R.id.iv_setting);
        ActivityController<SettingsActivity> settingsRun = startNext(SettingsActivity.class);
        SettingsActivity settings = settingsRun.get();
        // No ball appears over the settings screen.
        assertNull(ball(settings));
        assertEquals("1.0", text(settings, R.id.tv_version));
        // The cache size appears later than the screen itself, so the test polls until it is
        // non-empty. 3072 bytes show with a KB suffix.
        waitFor(() -> text(settings, R.id.tv_clear_cache).length() > 0);
        String size = text(settings, R.id.tv_clear_cache);
        assertTrue(size, size.endsWith("KB"));

        // The notification switch starts open, and one tap swaps it to the closed icon.
        ImageView notification = settings.findViewById(R.id.ic_notification);
        assertEquals(R.drawable.btn_notifications_open, shadowOf(notification.getDrawable()).getCreatedFromResId());
        assertTrue(notification.performClick());
        assertEquals(R.drawable.btn_notifications_close, shadowOf(notification.getDrawable()).getCreatedFromResId());

        // Clearing the cache after OK changes the shown size and deletes the DCIM file.
        click(settings, R.id.re_clear_Cache);
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.set_ok));
        waitFor(() -> !text(settings, R.id.tv_clear_cache).equals(size));
        assertFalse(shot.exists());

        // Sign out, after OK, finishes the settings screen and logs out.
        click(settings, R.id.tv_sign_out);
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.set_ok));
        assertTrue(settings.isFinishing());
        assertFalse(PrefsStore.isLoggedIn());
        // Its result, handed to the centre, closes the centre too, and the resumed game screen
        // shows no ball.
        shadowOf(pc).receiveResult(settingsRun.getIntent(), shadowOf(settings).getResultCode(), null);
        assertTrue(pc.isFinishing());
        centre.pause();
        gameRun.resume();
        assertNull(ball(game));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no picture decodes to nothing
    public void contactChecksTheFormAndSendsItWithItsPictures() throws Exception {
        ContactAcitvity contact = openContact("contact@example.com");
        // An empty form gives the general hint, and a full form with a malformed email gives the
        // email hint.
        click(contact, R.id.iv_submit);
        assertEquals(contact.getString(R.string.contact_us_submit_hint), ShadowToast.getTextOfLatestToast());
        type(contact, R.id.et_email, "contact.example.com");
        type(contact, R.id.et_servernum, "S1");
        type(contact, R.id.et_ign, "Hero");
        type(contact, R.id.edi_contact, "My gems are gone");
        click(contact, R.id.iv_submit);
        assertEquals(contact.getString(R.string.contact_us_emailError), ShadowToast.getTextOfLatestToast());
        type(contact, R.id.et_email, "contact@example.com");

        // The grid's last tile is the add tile, so its count is the number of pictures plus one.
        GridView grid = contact.findViewById(R.id.gridView_contact);
        pickFromGallery(contact, 40, 30);
        // This sleeps to 10 ms past the next whole second. At 400 ms into a second it waits 610
        // ms, so the second copy gets a different name from the first.
        Thread.sleep(1010 - new Date().getTime() % 1000); // the copies are named by the second
        pickFromGallery(contact, 30, 40);
        // Tapping tile 0 (40x30) asks for confirmation, and the positive button deletes it,
        // leaving the 30x40 tile and the add tile.
        tapTile(grid, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
        // The non-picture gets a tile too, making 3, but it adds nothing to send.
        pickFromGallery(contact, 0, 0); // a file that is no picture gets a tile but nothing to send

        int sent = server.feedbacks().size();
        click(contact, R.id.iv_submit);
        waitForIdle();
        assertEquals(View.VISIBLE, contact.findViewById(R.id.summit_success_page).getVisibility());
        // The new feedback is the first one after the count taken before submitting. The order
        // number is empty, hence the two spaces, and only the 30x40 picture is sent.
        SdkServerStandIn.Feedback feedback = server.feedbacks().get(sent);
        assertEquals("contact@example.com S1 Hero  My gems are gone " + HttpConfig.getHttpBean().getData().getId(),
                feedback.email + " " + feedback.server + " " + feedback.ign + " " + feedback.orderNumber + " "
                        + feedback.content + " " + feedback.playerId);
        assertEquals(1, feedback.images.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(feedback.images.get(0), 0, feedback.images.get(0).length, size);
        assertEquals("30x40", size.outWidth + "x" + size.outHeight);
        click(contact, R.id.btn_return);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactTakesFivePicturesAtMost() throws Exception {
        ContactAcitvity contact = openContact("five@example.com");
        // Five picked pictures plus the add tile make 6 tiles.
        for (int i = 1; i <= 5; i++) {
            pickFromGallery(contact, 40 + i, 30);
        }
        GridView grid = contact.findViewById(R.id.gridView_contact);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Tile 5 is the add tile. At five pictures it only shows the limit toast, and the latest
        // dialog is still the one from the fifth pick.
        tapTile(grid, 5);
        assertEquals("shre max 5", ShadowToast.getTextOfLatestToast());
        assertSame(picker, ShadowDialog.getLatestDialog()); // no new picker
        assertEquals(6, grid.getAdapter().getCount());
    }

    /** A registered user logs in over the game and taps the ball. */
    private PersonCenterAcitvity openCentre(String email) throws Exception {
        // The game screen is started only once per test, so tests that started it themselves keep
        // their own.
        if (gameRun == null) {
            startGameRun();
        }
        registerAccount(email, "secret1");
        // The login runs while the game screen is paused, and fromBall resumes it so that the ball
        // can be tapped.
        gameRun.pause();
        loginWithAccount(email, "secret1");
        return fromBall();
    }

    /** A guest from quick play: the quick-play screen sends the login when it closes. */
    private PersonCenterAcitvity openCentreAsGuest() throws Exception {
        // Always starts a new game screen, replacing gameRun.
        startGameRun();
        gameRun.pause();
        LoginActivity login = openLogin().get();
        click(login, R.id.iv_quickplay_login);
        waitForIdle();
        startNext(QuicklyLoginInfoActivity.class).pause().stop().destroy();
        // is_demo 1 marks the quick-play user as a guest.
        assertEquals(1, HttpConfig.getHttpBean().getData().getIs_demo());
        return fromBall();
    }

    /** The centre, with the storage and camera access that its picture pickers ask for already given. */
    private PersonCenterAcitvity openCentreWithPictureAccess(String email) throws Exception {
        PersonCenterAcitvity pc = openCentre(email);
        // Permissions are granted after the centre opens and before any avatar or contact picture
        // is picked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return pc;
    }

    private ContactAcitvity openContact(String email) throws Exception {
        PersonCenterAcitvity pc = openCentreWithPictureAccess(email);
        click(pc, R.id.ll_contact);
        return startNext(ContactAcitvity.class).get();
    }

    /** Taps the add tile and picks a width x height picture that the media store holds (width 0: a file that is none). */
    private void pickFromGallery(ContactAcitvity contact, int width, int height) throws Exception {
        // Inserting a row in the media store gives a content URI and a DATA path. The test writes
        // the file at that path as a gallery app would have stored it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery" + width + "x" + height + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            // A width of 0 writes text instead of a JPEG.
            if (width > 0) {
                writeJpeg(file, width, height);
            } else {
                Files.write(file.toPath(), "no picture".getBytes());
            }
        }
        GridView grid = contact.findViewById(R.id.gridView_contact);
        int count = grid.getAdapter().getCount();
        // count - 1 is the add tile, and its picker's gallery button starts the pick.
        tapTile(grid, count - 1);
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.view_pick_from_gallery));
        Intent pick = shadowOf(contact).getNextStartedActivityForResult().intent;
        // The thumbnail task runs inline, but the new tile reaches the adapter in a later message
        // on the main thread, so the count first stays the same and then rises by one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the thumbnail is made before the UI thread runs again
        shadowOf(contact).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(count, grid.getAdapter().getCount()); // the list changes on the UI thread only
        waitFor(() -> grid.getAdapter().getCount() == count + 1);
    }

    private static void tapTile(GridView grid, int position) {
        // performItemClick needs a row view, so the adapter builds a fresh one instead of relying
        // on laid-out children.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private void startGameRun() {
        // setup creates, starts and resumes the activity, which then acts as
        // UnityPlayer.currentActivity and is kept in game.
        gameRun = Robolectric.buildActivity(Activity.class).setup();
        game = gameRun.get();
        UnityPlayer.currentActivity = game;
    }

    private PersonCenterAcitvity fromBall() throws Exception {
        // The ball is attached on resume. The game screen is paused again because the centre now
        // covers it.
        gameRun.resume();
        assertTrue(ball(game).performClick());
        gameRun.pause();
        centre = startNext(PersonCenterAcitvity.class);
        waitForIdle();
        return centre.get();
    }

    /** The ball: an image view the SDK put last on the activity's decor view. */
    private static View ball(Activity activity) {
        // Returns the last decor child if it is an ImageView, and null otherwise.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof ImageView ? last : null;
    }

    private View row(RecyclerView recycler, int position) throws Exception {
        // Scrolling and idling let the RecyclerView bind the row. If it is not laid out,
        // findViewHolderForAdapterPosition returns null and itemView throws.
        recycler.scrollToPosition(position);
        waitForIdle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What the load helper shows: "loading" or the text shown. */
    private static String shown(ViewGroup helper) {
        // Returns the text of the first visible child if it is a TextView, loading for any other
        // visible child, and null when none is visible.
        for (int i = 0; i < helper.getChildCount(); i++) {
            View child = helper.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return child instanceof TextView ? ((TextView) child).getText().toString() : "loading";
            }
        }
        return null;
    }

    private static Drawable avatar(Activity activity) {
        return ((ImageView) activity.findViewById(R.id.iv_touxiang)).getDrawable();
    }

    /** The crop app writes the picture to the head file; the centre uploads it and shows it. */
    private void cropUploadAndShow(PersonCenterAcitvity pc, Intent crop, Bitmap picture) throws Exception {
        // The crop result is written to the path of its EXTRA_OUTPUT URI as a JPEG, and then the
        // result is delivered with null data.
        writeJpeg(new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), picture);
        shadowOf(pc).receiveResult(crop, Activity.RESULT_OK, null);
        waitForIdle();
        // The expected colour is taken at the centre pixel.
        int colour = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        // Picasso batches its answers for 200 ms of the (paused) clock
        waitFor(() -> {
            // Each poll advances the paused main clock by 200 ms. A drawable made from the head
            // resource does not count as the upload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Drawable shown = avatar(pc);
            if (!(shown instanceof BitmapDrawable) || shadowOf(shown).getCreatedFromResId() == R.drawable.head) {
                return false;
            }
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            // JPEG and RGB_565 shift a colour a little
            return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
        });
    }

    /**
     * A 40 by 30 bitmap of one colour. The two sizes tell gallery pictures apart in the contact
     * tests.
     */
    private static Bitmap solid(int colour) {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        return picture;
    }

    /** The picture an outside app (camera, crop, gallery) hands back. */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        writeJpeg(new FileOutputStream(file), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    private static void writeJpeg(OutputStream out, Bitmap picture) throws Exception {
        // Saves at JPEG quality 90, and the stream it is given is closed here as well.
        try (OutputStream written = out) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, written);
        }
    }
}
