/*
 * Connects a Unity game to the SDK's login, payment, logout and language features through one
 * lazily created instance. init must run first: it stores the Application later used by loginOff,
 * resets the saved login flag, applies the locale, registers float-ball lifecycle callbacks and
 * asks the server whether web payment should be enabled. showLogin and showPay remember a Unity
 * GameObject name, put a static listener on the target activity class, then start that activity
 * through Unity's current activity; the listeners later answer with UnitySendMessage to the
 * remembered object.
 */
package driver.sdklibrary.sdkmanager;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import driver.sdklibrary.R;
import driver.sdklibrary.adapters.FloatBallLifecycle;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.bean.LoginUser;
import driver.sdklibrary.bean.PayParams;
import driver.sdklibrary.bean.ServerVersionBean;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.floatball.FloatBallManager;
import driver.sdklibrary.interfaces.OnLoginListener;
import driver.sdklibrary.interfaces.OnPayEnd;
import driver.sdklibrary.ui.login.LoginActivity;
import driver.sdklibrary.ui.login.QuicklyLoginInfoActivity;
import driver.sdklibrary.ui.personal.RechargeActivity;
import driver.sdklibrary.util.AppInfoUtil;
import driver.sdklibrary.util.EmptyLogger;
import driver.sdklibrary.util.LocaleUtils;

public class SDKManager {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SDKManager instance;

    /**
     * Unity GameObject names for login and pay callbacks; each is overwritten by the latest
     * successful argument check in showLogin or showPay.
     */
    private String loginCallbackObj;
    private String payCallbackObj;
    private Application application;

    private SDKManager() {

        // Throws once a singleton already exists, so any construction after the first one stored
        // by getInstance fails.
        if (instance != null) {
            throw new RuntimeException("cannot construct a singleton motre than once");
        }

        EmptyLogger.logMessage("SDKManager init succeed");
    }

    public static SDKManager getInstance() {

        // The first check skips the lock on most calls; the second check inside the lock stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (SDKManager.class) {
                if (instance == null) {
                    instance = new SDKManager();
                }
            }
        }

        EmptyLogger.logMessage("SDKManager getInstance succeed");

        return instance;
    }

    public void init(final Application application) {

        EmptyLogger.logMessage("SDKManager init start");

        this.application = application;
        PrefsStore.init(application);
        // Each init starts logged out, so showPay refuses until the flag is set again.
        PrefsStore.setLoggedIn(false);

        setLanguage(application, 0);
        application.registerActivityLifecycleCallbacks(new FloatBallLifecycle(application));

        SdkApi.getServerVersion(application, new ResultCallback<ServerVersionBean>(new RequestOptions(application)
                .setCheckLogin(false).setShowFailureToast(false)) {

            @Override
            public void onSuccess2(ServerVersionBean response, int id) {
                handleVersion(response, id);
            }

            public void handleVersion(ServerVersionBean response, int id) {
                // The base onSuccess2 runs first, before the version check.
                super.onSuccess2(response, id);
                if (response.getData() != null) {
                    // Starts at Integer.MAX_VALUE so a missing or non-numeric android_version
                    // stays there, making the comparison below true for any lower version code.
                    int version = Integer.MAX_VALUE;
                    try {
                        String android_version = response.getData().getAndroid_version();
                        version = Integer.parseInt(android_version);
                    } catch (Exception e) {
                    }
                    // Web pay opens only when the installed version code is below the server
                    // number: code 5 with server "7" gives true, with "5" gives false.
                    PrefsStore.setWebPayOpen(AppInfoUtil.getVersionCode(application) < version);
                }
            }
        });

        EmptyLogger.logMessage("SDKManager init end");

        Log.e("GooglePay", application.getPackageName());
        Log.e("GooglePay",
                AppInfoUtil.getVersionName(application) + "_" + AppInfoUtil.getVersionCode(application));
    }

    public void showLogin(String loginBackBindUGameObj) {

        EmptyLogger.logMessage("SDKManager showLogin start");
        // An empty name shows a toast and returns without starting login or changing the stored
        // callback name.
        if(TextUtils.isEmpty(loginBackBindUGameObj)){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(UnityPlayer.currentActivity, "loginBackBindUGameObj is empty");
                }
            });
            return;
        }
        this.loginCallbackObj = loginBackBindUGameObj;
        // One listener is shared by both login activity classes; it reads the callback name only
        // when a login succeeds, so a later showLogin redirects earlier pending logins too.
        // loginError keeps the default no-op, so failures send nothing to Unity.
        QuicklyLoginInfoActivity.loginListener = LoginActivity.loginListener = new OnLoginListener() {

            @Override
            public void loginSuccess(LoginUser user) {
                UnityPlayer.UnitySendMessage(getLoginCallbackObj(), "onLoginSuccess", new Gson().toJson(user));
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(UnityPlayer.currentActivity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });

        EmptyLogger.logMessage("SDKManager showLogin end");
    }

    public void showPay(final String payParamsJson, final String payBackBindUGameObj) {

        EmptyLogger.logMessage("SDKManager showPay start");
        // Checks run in order: login flag, payload, callback name; the first failure shows a toast
        // and returns, leaving payCallbackObj unchanged.
        if (!PrefsStore.isLoggedIn()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(UnityPlayer.currentActivity, R.string.not_logged_in);
                }
            });
            return;
        }
        if(TextUtils.isEmpty(payParamsJson)){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(UnityPlayer.currentActivity, "payParamsJson is empty");
                }
            });
            return;
        }
        if(TextUtils.isEmpty(payBackBindUGameObj)){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(UnityPlayer.currentActivity, "payBackBindUGameObj is empty");
                }
            });
            return;
        }
        // The name is stored before parsing and validation, so it stays updated even when a check
        // below throws.
        this.payCallbackObj = payBackBindUGameObj;
        // server_id, character_id, product_id, cp_order_number and total must all be non-empty;
        // the first empty one throws NullPointerException naming that field, before the listener
        // is set or RechargeActivity starts.
        PayParams payParams = new Gson().fromJson(payParamsJson, PayParams.class);
        if (TextUtils.isEmpty(payParams.getServer_id())) {
            throw new NullPointerException("server_id is empty");
        }
        if (TextUtils.isEmpty(payParams.getCharacter_id())) {
            throw new NullPointerException("character_id is empty");
        }
        if (TextUtils.isEmpty(payParams.getProduct_id())) {
            throw new NullPointerException("product_id is empty");
        }
        if (TextUtils.isEmpty(payParams.getCp_order_number())) {
            throw new NullPointerException("cp_order_number is empty");
        }
        if (TextUtils.isEmpty(payParams.getTotal())) {
            throw new NullPointerException("total is empty");
        }

        // RechargeActivity reports the end of payment through this static listener, which sends an
        // empty string to onPayEnd on the object named at that moment.
        RechargeActivity.payEndListener = new OnPayEnd() {

            @Override
            public void onPayEnd() {
                UnityPlayer.UnitySendMessage(getPayCallbackObj(), "onPayEnd", "");
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(UnityPlayer.currentActivity, RechargeActivity.class);
                intent.putExtra("payKey", payParamsJson);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });

        EmptyLogger.logMessage("SDKManager showPay end");
    }

    public void loginOff() {

        EmptyLogger.logMessage("SDKManager loginOff start");
        // Clears the login flag, logs out of Facebook Login, clears the last stored login and
        // removes the floating ball on the UI thread, using the application stored by init.
        PrefsStore.setLoggedIn(false);
        LoginManager.getInstance().logOut();
        AccountDao.getInstance(application).clearLastLogin();
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatBallManager.getInstance(application).removeFloatBall();
            }
        });
        EmptyLogger.logMessage("SDKManager loginOff end");
    }

    public static void setLanguage(String language) {}

    public void setLanguage(Application application, int language) {

        EmptyLogger.logMessage("SDKManager setLanguage start");
        LocaleUtils.setLanguage(application, language);
        EmptyLogger.logMessage("SDKManager setLanguage end");
    }

    private String getLoginCallbackObj() {
        return loginCallbackObj;
    }

    private String getPayCallbackObj() {
        return payCallbackObj;
    }
}
