/*
 * Runs the SDK login dialog and routes each sign-in attempt to the server through SdkApi. Startup
 * first sets up the Facebook and Twitter clients and binds views, then asks for phone-state
 * permission. Once it is granted, the device ids go to AppsFlyer, the server validates the setup,
 * and the last saved account is filled in and silently replayed by its stored login type. The user
 * can also sign in by username and password, quick play, Facebook or Twitter. Successful routes
 * save the account in AccountDao, store the HTTPBean in HttpConfig, mark the session logged in,
 * report to the static loginListener and close; failures go through showLoginError.
 */
package driver.sdklibrary.ui.login;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;

import driver.sdklibrary.MessageMap;
import driver.sdklibrary.R;
import driver.sdklibrary.adapters.AccountAdapter;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.bean.Account;
import driver.sdklibrary.bean.BaseNetBean;
import driver.sdklibrary.bean.FaceBookAccount;
import driver.sdklibrary.bean.FacebookResult;
import driver.sdklibrary.bean.HTTPBean;
import driver.sdklibrary.bean.LoginErrorMsg;
import driver.sdklibrary.bean.LoginUser;
import driver.sdklibrary.bean.LogincallBack;
import driver.sdklibrary.bean.TwitterAccount;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.config.AccountDao.AccountType;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.HttpConfig;
import driver.sdklibrary.util.PermissionUtils;
import driver.sdklibrary.interfaces.OnLoginListener;
import driver.sdklibrary.ui.BaseDialog;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All clicks arrive in onClick, and all permission results arrive in the single
 * permissionCallback, which branches on request code.
 */
public class LoginActivity extends BaseDialog implements View.OnClickListener {
    /**
     * Must be assigned before any server reply arrives, because showLoginError and onLoginSuccess
     * call it directly.
     */
    public static OnLoginListener loginListener;
    /**
     * onActivityResult treats this code the same as the register screen's code 3: on RESULT_OK it
     * copies the returned "account" extra into the username field.
     */
    private final int forgotPasswordRequestCode = 202;

    private EditText passwordEdit;
    private EditText usernameEdit;
    private TwitterAuthClient twitterAuthClient;
    /**
     * Created in initThirdPartySdk; onActivityResult passes it every result, which is how the
     * callback registered with LoginManager gets invoked.
     */
    private CallbackManager facebookCallbackManager;//Facebook回调
    /**
     * Shown only when more than one account is saved; it turns 0 to 180 degrees when the account
     * popup opens and back when it closes.
     */
    private ImageView moreNameArrow;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so Facebook app events see this screen's foreground
        // time.
        AppEventsLogger.activateApp(this);
        // Zero animation ids turn off the window transition when the dialog resumes or pauses.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void initView() {
        // All startup work starts here, and requestPermissions runs it in a fixed order.
        requestPermissions();
    }


    /**
     * SDK setup and view binding come before the permission request, because the grant path writes
     * to usernameEdit and passwordEdit in fillLastAccount and autoLogin. The Twitter and Facebook
     * clients must also exist before onActivityResult uses them.
     */
    private void requestPermissions() {
        initThirdPartySdk();
        bindViews();
        // Request code 10 marks the startup request; quick play uses code 2, and both are answered
        // by permissionCallback.
        PermissionUtils.requestMultiplePermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                10, permissionCallback);
    }

    /**
     * Shared by the startup permission request (code 10) and the quick-play request (code 2);
     * onRequestPermissionsResult forwards the system answer here through PermissionUtils.
     */
    PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {

        @Override
        public void onGranted(int requestCode) {
            if (requestCode == 10) {//requestPermissions
                TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                // getDeviceId needs READ_PHONE_STATE, which this code-10 branch only reaches once
                // that permission is granted.
                String deviceID = manager.getDeviceId();
                String androidId = Settings.Secure.getString(LoginActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                // The device id is kept in PrefsStore, and both ids are given to AppsFlyer before
                // startTracking, which takes its key from resources.
                PrefsStore.setImei(deviceID);
                AppsFlyerLib.getInstance().setImeiData(deviceID);
                AppsFlyerLib.getInstance().setAndroidIdData(androidId);
                AppsFlyerLib.getInstance().startTracking(getApplication(), getResources().getString(R.string.appsflyer_key));

                //检测初始化是否合法,合法则填充账号并静默登录
                SdkApi.checkFirstValidate(context, new ResultCallback<BaseNetBean>(new RequestOptions(context)) {
                    @Override
                    public void onResponse(BaseNetBean baseNetBean, int id) {
                        // Codes 200 and 201 both mean the setup is valid and lead to the silent
                        // login; any other code is reported and the dialog closes.
                        int code = baseNetBean.getStatus().getCode();
                        String message = baseNetBean.getStatus().getMessage();
                        if (code == 200 || code == 201) {//检测初始化合法，进行静默登录
                            fillLastAccount();
                        } else {//检测初始化不合法,直接返回
                            showLoginError(new LoginErrorMsg(code, message));
                            finish();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        // A network failure is reported as code 2, with its text looked up from
                        // MessageMap, and the dialog closes.
                        showLoginError(new LoginErrorMsg(2
                                , getString(MessageMap.messages.get(2))));
                        finish();
                    }
                });

            } else if (requestCode == 2) {

                // imei stays null unless phone-state permission is held, so without it the code-1
                // error below is shown instead of calling getDeviceId.
                String imei = null;
                if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                    imei = manager.getDeviceId();
                }

                if (TextUtils.isEmpty(imei)) {//读取IMEI失败
                    showLoginError(new LoginErrorMsg(1
                            , getString(MessageMap.messages.get(1))));
                } else {//读取IMEI成功
                    // A final copy is needed so the anonymous callback can save the same device
                    // id.
                    final String finalImei = imei;
                    SdkApi.quickPlay(LoginActivity.this, this,
                            imei, new ResultCallback<HTTPBean>(new RequestOptions
                                    (context)) {

                                @Override
                                public void onResponse(HTTPBean httpBean, int id) {
                                    if (httpBean.getStatus().getCode() == 200 || httpBean.getStatus().getCode() == 201) {
                                        // The raw device id is saved under the quick-play type, so
                                        // autoLogin can send it again on the next start.
                                        AccountDao.getInstance(context).saveAccount(AccountDao.AccountType.TYPE_QUICK_PLAY, finalImei);//保存当前的登录信息
                                        PrefsStore.setLoggedIn(true);
                                        HttpConfig.setHttpBean(httpBean);

                                        // On success this path passes the UID, restore number and
                                        // full login data to QuicklyLoginInfoActivity and closes,
                                        // rather than calling onLoginSuccess here.
                                        Intent intent = new Intent(LoginActivity.this, QuicklyLoginInfoActivity.class);
                                        intent.putExtra("QUICKLY_UID", httpBean.getData().getUID());
                                        intent.putExtra("QUICKLY_RESTORE_NUMBER", httpBean.getData().getRestore_number());
                                        intent.putExtra("LOGIN_INFO", httpBean.getData());
                                        startActivity(intent);
                                        LoginActivity.this.finish();
                                    } else {
                                        showLoginError(new LoginErrorMsg(httpBean.getStatus().getCode()
                                                , httpBean.getStatus().getMessage()));
                                    }
                                }
                            });
                }
            }

        }

        @Override
        public void onDenied(int requestCode) {
            super.onDenied(requestCode);
            // Only a denial of the startup request closes the dialog; a denied quick-play request
            // (code 2) is left to the base callback.
            if (requestCode == 10) {// 因为没有权限所以无法读取imei而失败
                showLoginError(new LoginErrorMsg(1
                        , getString(MessageMap.messages.get(1))));
                finish();
            }
        }


    };

    /**
     * Puts the first saved account's name in the field and shows the arrow only when there are two
     * or more accounts, for example three saved accounts gives the first name plus a visible
     * arrow. It then always calls autoLogin.
     */
    private void fillLastAccount() {
        List<Account> users = AccountDao.getInstance(context).getAllAccounts();
        //获取最后一次登录保存的账号
        if (!users.isEmpty()) {
            usernameEdit.setText(users.get(0).getUsename());//填充最后登录的账号
            if (users.size() > 1) {
                moreNameArrow.setVisibility(View.VISIBLE);
            }
        }
        autoLogin();
    }

    /**
     * 静默登录 ==》 获取最后登录的账号
     */
    private void autoLogin() {
        Account account = null;
        // The last login type decides which stored credentials are replayed; TYPE_NONE sends
        // nothing and leaves the form for the user.
        int loginType = AccountDao.getInstance(context).getLastLoginType();
        if (loginType != AccountDao.AccountType.TYPE_NONE) {
            LoginTypeCallback loginTypeCallback = new LoginTypeCallback(loginType);
            // The first saved account's name and password are written back into both fields and
            // sent again.
            if (loginType == AccountType.TYPE_ACCOUNT) {//用户名密码登录
                List<Account> users = AccountDao.getInstance(context).getAllAccounts();
                if (!users.isEmpty()) {
                    account = users.get(0);
                }
                String name = account.getUsename();
                String password = account.getPassword();

                usernameEdit.setText(name);
                passwordEdit.setText(password);
                SdkApi.loginWithAccount(this, this, name, password, loginTypeCallback);
            } else if (loginType == AccountType.TYPE_TWITTER) {// Twitter 自动登录
                // The value is the TwitterAccount JSON written by the Twitter login handler,
                // parsed back with Gson.
                String json = AccountDao.getInstance(context).getAccountInfo(AccountType.TYPE_TWITTER);
                TwitterAccount tAccount = new Gson().fromJson(json, TwitterAccount.class);

                SdkApi.registerWithTwitter(this, this, tAccount.getTwitterId()
                        , tAccount.getTwitterUserName(), tAccount.getImageUrl(), loginTypeCallback);
            } else if (loginType == AccountType.TYPE_FACEBOOK) {// FaceBook 自动登录
                // The value is the FaceBookAccount JSON saved after a Facebook registration.
                String json = AccountDao.getInstance(context).getAccountInfo(AccountType.TYPE_FACEBOOK);
                FaceBookAccount fBAccount = new Gson().fromJson(json, FaceBookAccount.class);
                SdkApi.registerWithFacebook(this, this, fBAccount.getFacebookId()
                        , fBAccount.getFacebookName(), fBAccount.getImageUrl(), loginTypeCallback);
            } else if (loginType == AccountType.TYPE_QUICK_PLAY) {//一键登录
                // Quick play stores the plain device id rather than JSON, so it is passed straight
                // through.
                String imei = AccountDao.getInstance(context).getAccountInfo(AccountType.TYPE_QUICK_PLAY);
                SdkApi.quickPlay(this, this, imei, loginTypeCallback);
            }
        }
    }

    /**
     * Shared reply handler for the four silent-login routes. It does not save the account again,
     * since it was saved by the original login; loginType picks the tracking label and decides
     * whether is_demo is cleared.
     */
    private class LoginTypeCallback extends ResultCallback<HTTPBean> {
        int loginType;

        private LoginTypeCallback(int loginType) {
            super(new RequestOptions(context));
            this.loginType = loginType;
        }

        @Override
        public void onResponse(HTTPBean httpBean, int id) {
            // As on the manual account path, both 200 and 201 count as success here.
            if (httpBean.getStatus().getCode() == 200 || httpBean.getStatus().getCode() == 201) {
                HttpConfig.setHttpBean(httpBean);
                PrefsStore.setLoggedIn(true);
                // Twitter / Facebook 登录不是试玩账号
                if (loginType == AccountType.TYPE_TWITTER || loginType == AccountType.TYPE_FACEBOOK) {
                    // Twitter and Facebook logins are forced to is_demo 0; account and quick-play
                    // logins keep the server's value.
                    httpBean.getData().setIs_demo(0);
                }
                // The label from MessageMap.loginLabels becomes the AppsFlyer event name in
                // trackLoginEvent.
                onLoginSuccess(httpBean.getData(), MessageMap.loginLabels.get(loginType));
                finish();
            } else {
                showLoginError(new LoginErrorMsg(httpBean.getStatus().getCode()
                        , httpBean.getStatus().getMessage()));
            }
        }
    }


    /***
     * 初始化第三方
     */
    private void initThirdPartySdk() {
        // Twitter is set up through Fabric with the key and secret from resources before the auth
        // client is created; the Facebook SDK is set up right after.
        AppEventsLogger.activateApp(this);

        // Get the consumer key and secret from resources, then create a config
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getString(R.string.twitter_key), getString(R.string.twitter_secret));
        // Pass the newly created auth config to the Twitter kit
        Fabric.with(this, new TwitterCore(authConfig));
        // Create a new Twitter authentication client
        twitterAuthClient = new TwitterAuthClient();

        // Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        // These callbacks only fire when onActivityResult passes results to
        // facebookCallbackManager.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object object) {
                handleLoginResult((LoginResult) object);
            }

            // Uses the access token to ask the Graph API for the user's profile, parses it into
            // FacebookResult with Gson, and registers the Facebook id, name and picture URL with
            // the server.
            public void handleLoginResult(final LoginResult result) {
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Gson gson = new Gson();
                        final FacebookResult facebookResult = gson.fromJson(object.toString(), FacebookResult.class);
                        SdkApi.registerWithFacebook(LoginActivity.this, LoginActivity.this, String.valueOf(facebookResult.getId())
                                , facebookResult.getName(), facebookResult.getPicture().getData().getUrl(), new ResultCallback<HTTPBean>(new RequestOptions
                                        (context)) {

                                    @Override
                                    public void onResponse(HTTPBean httpBean, int id) {
                                        // Only 200 counts as success on this path; a 201 goes to
                                        // the error branch.
                                        if (httpBean.getStatus().getCode() == 200) {
                                            FaceBookAccount faceBookAccount = new FaceBookAccount(String.valueOf(facebookResult.getId())
                                                    , facebookResult.getName(), facebookResult.getPicture().getData().getUrl());
                                            // Saved as JSON under TYPE_FACEBOOK, so autoLogin can
                                            // register with the same id, name and picture next
                                            // time.
                                            AccountDao.getInstance(context).saveAccount(AccountType.TYPE_FACEBOOK, new Gson().toJson(faceBookAccount));

                                            httpBean.getData().setIs_demo(0);
                                            HttpConfig.setHttpBean(httpBean);
                                            PrefsStore.setLoggedIn(true);
                                            onLoginSuccess(httpBean.getData(), MessageMap.loginLabels.get(AccountType.TYPE_FACEBOOK));
                                            finish();
                                        } else {
                                            showLoginError(new LoginErrorMsg(httpBean.getStatus().getCode()
                                                    , httpBean.getStatus().getMessage()));
                                        }
                                    }
                                });
                    }
                });

                Bundle parameters = new Bundle();
                // The picture field must be requested, because the callback reads
                // getPicture().getData().getUrl().
                parameters.putString("fields", "id,name,first_name,last_name,email,picture");
                request.setParameters(parameters);
                // Runs asynchronously, so onCompleted and the server registration happen after
                // this method returns.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancellation and errors are only logged; the dialog stays open and loginListener
                // is not told.
                Log.d("facebook share onCancel", "cancel_login");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d("facebook share onError ", e.toString());
            }
        });
    }


    private void bindViews() {
        passwordEdit = findViewById(R.id.edi_password_login);
        usernameEdit = findViewById(R.id.edi_usename_login);

        passwordEdit.setOnClickListener(this);
        usernameEdit.setOnClickListener(this);

        // The arrow is looked up with BaseDialog's findView; it is the same view that gets the
        // click listener on the next line.
        moreNameArrow = findView(R.id.iv_more_name);
        //点击事件
        findViewById(R.id.iv_more_name).setOnClickListener(this);
        findViewById(R.id.iv_singin_login).setOnClickListener(this);
        findViewById(R.id.iv_quickplay_login).setOnClickListener(this);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this);
        findViewById(R.id.ll_register).setOnClickListener(this);

        findViewById(R.id.ll_facebook_login).setOnClickListener(this);
        findViewById(R.id.ll_twitter_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each clickable view is told apart by its id; ids not listed below are ignored.
        int viewId = v.getId();
        if (viewId == R.id.iv_singin_login) {//用户账号密码登录
            // Both inputs are trimmed. The username is checked before the password, and either one
            // empty shows a toast and returns without a request.
            String pwd = passwordEdit.getText().toString().trim();
            final String username = usernameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                ToastUtil.show(context, getString(R.string.login_hint_usernameempty));
                return;
            }
            if (TextUtils.isEmpty(pwd)) {
                ToastUtil.show(context, getString(R.string.login_hint_pwdempty));
                return;
            }

            final String password = pwd;
            //登陆逻辑
            SdkApi.loginWithAccount(this, this, username, password, new ResultCallback<HTTPBean>(new RequestOptions(context)) {

                @Override
                public void onResponse(HTTPBean httpBean, int id) {
                    if (httpBean.getStatus().getCode() == 200 || httpBean.getStatus().getCode() == 201) {

                        // The credentials are saved as JSON only after the server accepts them,
                        // and this saved entry is what autoLogin replays later.
                        Account account = new Account(username, password);
                        AccountDao.getInstance(context).saveAccount(AccountType.TYPE_ACCOUNT, new Gson().toJson(account));

                        HttpConfig.setHttpBean(httpBean);
                        PrefsStore.setLoggedIn(true);
                        onLoginSuccess(httpBean.getData(), MessageMap.loginLabels.get(AccountType.TYPE_ACCOUNT));
                        finish();
                    } else {
                        showLoginError(new LoginErrorMsg(httpBean.getStatus().getCode()
                                , httpBean.getStatus().getMessage()));
                    }
                }

            });

        } else if (viewId == R.id.iv_quickplay_login) {
            // Quick play goes through the permission helper with code 2; the request itself is
            // sent in onGranted's code-2 branch.
            PermissionUtils.requestPermission(this, 2, permissionCallback);
        } else if (viewId == R.id.iv_more_name) {
            List<Account> users = AccountDao.getInstance(context).getAllAccounts();
            // The popup opens only with two or more saved accounts; its width is tv_line's width
            // so the dropdown lines up under that view.
            if (users.size() > 1) {
                View tv_line = findView(R.id.tv_line);
                showAccountPopup(users, context, tv_line.getWidth(), tv_line, usernameEdit);
                ObjectAnimator animator = ObjectAnimator.ofFloat(moreNameArrow, "rotation", 0, 180);
                animator.setDuration(200);
                animator.start();
            }
        } else if (viewId == R.id.tv_forgot_password) {//忘记密码
            Intent intent = new Intent(context, ForgetPasswordActivity.class);
            // Passes the typed username along; the account returned on RESULT_OK is written back
            // in onActivityResult.
            intent.putExtra("account", usernameEdit.getText().toString().trim());
            overridePendingTransition(0, 0);
            startActivityForResult(intent, forgotPasswordRequestCode);
        } else if (viewId == R.id.ll_register) {//进入注册页面
            Intent intent = new Intent();
            intent.putExtra("account", usernameEdit.getText().toString().trim());
            // Request code 3 is matched in onActivityResult to copy the registered account back
            // into the username field.
            openActivityForResult(RegisterActivity.class, intent, 3);

        } else if (viewId == R.id.ll_twitter_login) {//选择Twitter登陆
            twitterAuthClient.authorize(LoginActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                @Override
                public void success(final Result<TwitterSession> twitterSessionResult) {// Success
                    // The id and name are kept in fields because the avatar loads on a background
                    // thread, and avatarHandler reads them later for registration.
                    twitterUserId = twitterSessionResult.data.getUserId();
                    twitterUserName = twitterSessionResult.data.getUserName();

                    final TwitterAuthToken authToken = twitterSessionResult.data.getAuthToken();
                    // twitter 比较特殊点，下发的图像需要再请求
                    loadTwitterAvatar(authToken);
                }

                @Override
                public void failure(TwitterException e) {//Failure
                    ToastUtil.show(context, R.string.tip_twitterLoginFailure);
                }
            });

        } else if (viewId == R.id.ll_facebook_login) {
            // The result comes back through onActivityResult to facebookCallbackManager, and then
            // to the callback registered in initThirdPartySdk.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Written in the Twitter success callback before loadTwitterAvatar starts, then read by the
     * background request and by avatarHandler.
     */
    private long twitterUserId;
    private String twitterUserName;

    /**
     * Does the network call on a new thread, since it blocks. It fetches the user's users/show
     * record with OAuth 1.0a-signed GET, takes profile_image_url, and posts it to avatarHandler
     * with what 0. Any failure is only printed, no message is sent, and so no registration
     * happens.
     */
    private void loadTwitterAvatar(final TwitterAuthToken authToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strRequestUrl;
                TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
                OAuthSigning oauthSigning = new OAuthSigning(authConfig, authToken);

                // The headers this returns are not used; the request is signed separately by
                // signRequest below.
                oauthSigning.getOAuthEchoHeadersForVerifyCredentials();
                try {
                    //1. 构造get请求，并通过authorization方式签名
                    strRequestUrl = "https://api.twitter.com/1.1/users/show.json?screen_name=" + twitterUserName
                            + "&user_id=" + String.valueOf(twitterUserId);
                    URL url = new URL(strRequestUrl);
                    HttpURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    Map<String, String> params = new HashMap<String, String>();
                    // The same screen_name and user_id pairs as the query string are passed to
                    // signRequest, because the OAuth signature must cover the query parameters.
                    params.put("screen_name", twitterUserName);
                    params.put("user_id", String.valueOf(twitterUserId));
                    OAuth1aService.signRequest(authConfig, authToken, connection, params);
                    connection.connect();
                    //2. 获取"GET"响应.
                    connection.getResponseCode();
                    InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                    BufferedReader br = new BufferedReader(isr);
                    String line = null;
                    //3. 读输入流并存储为 "String"
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        // A newline is added after each line; this does not change the JSON that
                        // is parsed next.
                        sb.append(line + "\n");
                    }
                    JSONObject jsonObjectResponse = null;
                    try {
                        jsonObjectResponse = new JSONObject(sb.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If the body is not valid JSON, the thread ends without posting, so no
                    // Twitter registration follows.
                    if (jsonObjectResponse == null) {
                        return;
                    }
                    // getString throws JSONException when the key is missing; the outer catch
                    // handles it and nothing is posted.
                    String avatarUrl = jsonObjectResponse.getString("profile_image_url");

                    //4. 将头像地址交给主线程处理
                    Message msg = new Message();
                    msg.obj = avatarUrl;
                    msg.what = 0;
                    // Sends the URL to the main thread, where the registration callbacks and UI
                    // updates run.
                    avatarHandler.sendMessage(msg);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Built with the Looper of the thread that creates the activity, which is the main thread, so
     * handleMessage runs there.
     */
    Handler avatarHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    final String twitterAvatar = (String) msg.obj;
                    // An empty avatar URL ends the Twitter login with no request and no error
                    // shown.
                    if (!TextUtils.isEmpty(twitterAvatar)) {

                        SdkApi.registerWithTwitter(LoginActivity.this, LoginActivity.this
                                , String.valueOf(twitterUserId), twitterUserName, twitterAvatar, new ResultCallback<HTTPBean>(new RequestOptions
                                        (context)) {

                                    @Override
                                    public void onResponse(HTTPBean httpBean, int id) {
                                        // Only 200 counts as success; a successful reply saves the
                                        // Twitter account as JSON for autoLogin and clears
                                        // is_demo.
                                        if (httpBean.getStatus().getCode() == 200) {
                                            TwitterAccount twitterAccount = new TwitterAccount(String.valueOf(twitterUserId), twitterUserName, twitterAvatar);
                                            AccountDao.getInstance(context).saveAccount(AccountType.TYPE_TWITTER, new Gson().toJson(twitterAccount));

                                            httpBean.getData().setIs_demo(0);//重新注册后更新为正常模式
                                            HttpConfig.setHttpBean(httpBean);
                                            PrefsStore.setLoggedIn(true);
                                            onLoginSuccess(httpBean.getData(), MessageMap.loginLabels.get(AccountType.TYPE_TWITTER));
                                            finish();
                                        } else {
                                            showLoginError(new LoginErrorMsg(httpBean.getStatus().getCode()
                                                    , httpBean.getStatus().getMessage()));
                                        }
                                    }
                                }
                        );
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Twitter client's request code is checked first, then the register (3) and
        // forgot-password codes. Every result, including Twitter's, is then also given to the
        // Facebook callback manager.
        if (twitterAuthClient.getRequestCode() == requestCode) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 3 || requestCode == forgotPasswordRequestCode) {
            if (resultCode == RESULT_OK) {
                usernameEdit.setText(data.getStringExtra("account"));
            }
        }
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils turns the raw result into an onGranted or onDenied call on
        // permissionCallback with the same request code.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
    }


    /**
     * Every failure goes both to the host through loginListener and to a toast with the server's
     * or MessageMap's text.
     */
    private void showLoginError(LoginErrorMsg errorMsg) {
        loginListener.loginError(errorMsg);
        ToastUtil.show(context, errorMsg.getMsg());
    }

    /**
     * Sends the AppsFlyer login event first, then gives the host a LoginUser built from the token,
     * id and nickname.
     */
    private void onLoginSuccess(LogincallBack loginInfo, String loginLabel) {
        trackLoginEvent(loginInfo.getAccount(), loginLabel);
        loginListener.loginSuccess(new LoginUser(loginInfo.getToken(), loginInfo.getId(), loginInfo.getNickname()));
    }

    private void trackLoginEvent(String accountName, String eventName) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", accountName);
        // The login time is sent as text in DateUtils.dateTimePattern, under the
        // "loginsucces_time" key exactly as spelled.
        String currentTime = String.valueOf(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern));
        param.put("loginsucces_time", currentTime);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, param);
    }


    /**
     * Shows the saved accounts as a dropdown under the given view. Picking a row fills the text
     * field, and the adapter's select callback deletes that account. Any dismissal re-checks how
     * many accounts are left, to hide or turn back the arrow.
     */
    public void showAccountPopup(final List<Account> users, final Context context, int width, View view, final TextView editText) {
        View popview = LayoutInflater.from(context).inflate(R.layout.popwindow_listbar, null);
        ListView listView = popview.findViewById(R.id.poplistView);
        final AccountAdapter adapter = new AccountAdapter(users);
        listView.setAdapter(adapter);
        final PopupWindow popupWindow = new PopupWindow();
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, with setOutsideTouchable, a touch outside can
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(popview);
        popupWindow.showAsDropDown(view, 0, 0);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the username is filled; the password field is left as it was.
                editText.setText(users.get(position).getUsename());
                popupWindow.dismiss();
            }
        });

        adapter.setSelectListener(new AccountAdapter.AccountSelectListener() {
            @Override
            public void onSelected(int position) {
                // The position maps to AccountDao's list because the adapter was built from
                // getAllAccounts. Dismissing afterwards runs onDismiss, which reads the shorter
                // list.
                AccountDao.getInstance(context).deleteAccount(position);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // With fewer than two accounts left, for example one after a deletion, the arrow
                // is hidden; otherwise it turns back from 180 to 0 degrees.
                if (AccountDao.getInstance(context).getAllAccounts().size() < 2) {
                    moreNameArrow.setVisibility(View.GONE);
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(moreNameArrow, "rotation", 180, 0);
                    animator.setDuration(200);
                    animator.start();
                }
            }
        });
    }

}
