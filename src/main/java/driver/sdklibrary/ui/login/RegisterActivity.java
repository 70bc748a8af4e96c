/*
 * Registers an account by email: a code is requested for the typed address, then the form is
 * checked field by field and sent along with that code and the password. Sending a code starts a
 * 60-second countdown that keeps the code button unclickable, and onDestroy cancels that timer. A
 * successful registration records a tracking event, returns RESULT_OK with the typed account in
 * the "account" extra, and closes. The sign-in link closes without setting a result. At launch the
 * "account" extra pre-fills the username field.
 */
package driver.sdklibrary.ui.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appsflyer.AppsFlyerLib;

import driver.sdklibrary.R;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.bean.HTTPBean;
import driver.sdklibrary.bean.ValidateCode;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.EmailValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class RegisterActivity extends BaseDialog implements View.OnClickListener {
    private String logTag = "RegisterActivity";
    private LinearLayout signinLayout;
    private EditText usernameEdit;//用户名
    private EditText passwordEdit;//密码
    private EditText passwordAgainEdit;//确认密码
    private EditText pincodeEdit;//验证码
    private Button pincodeButton;//发送验证码按钮
    private CountDownTimer countDownTimer;
    private Button registerButton;//注册按钮
    private ImageView agreeCheckBox;
    private LinearLayout agreementLayout;//注册协议按钮
    /**
     * Starts true, and each click on the check box flips it; see onClick for how each state sets
     * the register button.
     */
    private boolean agreed = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_register;
    }
    @Override
    protected void initView() {
        bindViews();
    }
    private void bindViews() {
        signinLayout = findViewById(R.id.ll_signin);
        usernameEdit = findViewById(R.id.edi_usename_register);
        passwordEdit = findViewById(R.id.edi_password_register);
        passwordAgainEdit = findViewById(R.id.edi_password_register_again);
        pincodeEdit = findViewById(R.id.edi_register_pincode);
        pincodeButton = findViewById(R.id.iv_register_pincode);
        registerButton = findViewById(R.id.iv_register);
        agreeCheckBox = findViewById(R.id.iv_check_box);
        agreementLayout = findViewById(R.id.ll_useragreement);
        registerButton = findViewById(R.id.iv_register);
        //监听
        agreeCheckBox.setOnClickListener(this);
        agreementLayout.setOnClickListener(this);
        signinLayout.setOnClickListener(this);
        usernameEdit.setOnClickListener(this);
        passwordEdit.setOnClickListener(this);
        passwordAgainEdit.setOnClickListener(this);
        pincodeEdit.setOnClickListener(this);
        pincodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        //邮箱账号自动填充传入的参数
        usernameEdit.setText(getIntent().getStringExtra("account"));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Going from true to false makes the register button clickable with the sdk_pincode
        // background, and going from false to true makes it unclickable with btn_register.
        if (viewId == R.id.iv_check_box) {
                if (agreed) {
                    agreeCheckBox.setBackgroundResource(R.drawable.btn_agree_2);
                    registerButton.setClickable(true);
                    registerButton.setBackgroundResource(R.drawable.sdk_pincode);
                    agreed = false;
                } else {
                    agreeCheckBox.setBackgroundResource(R.drawable.btn_agree_1);
                    registerButton.setClickable(false);
                    registerButton.setBackgroundResource(R.drawable.btn_register);
                    agreed = true;
                }
        } else if (viewId == R.id.ll_useragreement) {
                // The agreement page opens on top, and this screen stays underneath.
                startActivity(new Intent(this, WebviewActivity.class));
        } else if (viewId == R.id.ll_signin) {//立即登录
                // Closing here returns to the caller with no result set.
                finish();
        } else if (viewId == R.id.iv_register_pincode) {
                //发送验证码
                String username = usernameEdit.getText().toString().trim();
                // The name is trimmed before checking, so input of only spaces gets the empty-name
                // hint rather than the email-format hint.
                if (TextUtils.isEmpty(username)) {
                    ToastUtil.showToast(context, R.string.login_hint_usernameempty);
                    return;
                }
                if (!EmailValidator.isValid(username)) {
                    ToastUtil.showToast(context, R.string.login_hint_emailError);
                    return;
                }
                // The "reg" argument is passed to the code request as given; every success
                // response goes through handleValidateCode.
                SdkApi.sendEmailValidateCode(this, this, username, "reg", new ResultCallback<ValidateCode>(new RequestOptions(context)) {
                    @Override
                    public void onSuccess2(ValidateCode response, int id) {
                            handleValidateCode(response,id);
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                    }

                    public void handleValidateCode(ValidateCode response, int id) {
                        // The base callback's onSuccess2 still runs before the toast and
                        // countdown.
                        super.onSuccess2(response,id);
                    ToastUtil.showToast(RegisterActivity.this.context, R.string.login_hint_codeSuccess);

                    // Blocking the button for 60 seconds prevents a second code request within
                    // that time, and onFinish restores the button.
                    pincodeButton.setClickable(false);
                    pincodeButton.setBackgroundResource(R.drawable.btn_pincode_d);
                    //1000毫秒即是1秒,60000表示总时长,每1000毫秒执行onTick,最后onFinish
                    countDownTimer = new CountDownTimer(60000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Shows whole seconds left; for example, 59999 ms becomes "59s"
                            // because integer division drops the remainder.
                            pincodeButton.setText(millisUntilFinished / 1000 + "s");
                        }

                        @Override
                        public void onFinish() {
                            pincodeButton.setClickable(true);
                            pincodeButton.setText(R.string.login_btn_pin_code);
                            pincodeButton.setBackgroundResource(R.drawable.sdk_pincode);
                        }
                    };
                    //调用start()方法开始执行
                    countDownTimer.start();
                    }
                });

        } else if (viewId == R.id.iv_register) {
                //注册
                final String usernameRegister = usernameEdit.getText().toString().trim();
                String passwordRegister = passwordEdit.getText().toString().trim();
                String passwordRegisterAgain = passwordAgainEdit.getText().toString().trim();
                String pincodeRegister = pincodeEdit.getText().toString().trim();

                // Checks run in a fixed order: empty name, email format, empty password, empty
                // confirmation, mismatch, empty code, then length. The first one that fails shows
                // its toast and stops, so each click reports one problem.
                if (TextUtils.isEmpty(usernameRegister)) {
                    ToastUtil.showToast(context, R.string.login_hint_usernameempty);
                    return;
                }
                if (!EmailValidator.isValid(usernameRegister)) {
                    ToastUtil.showToast(context, R.string.login_hint_emailError);
                    return;
                }
                if (TextUtils.isEmpty(passwordRegister)) {
                    ToastUtil.showToast(context, R.string.login_hint_pwdempty);
                    return;
                }
                if (TextUtils.isEmpty(passwordRegisterAgain)) {
                    ToastUtil.showToast(context, R.string.login_hint_verifypwdempty);
                    return;
                }
                if (!passwordRegister.equals(passwordRegisterAgain)) {
                    ToastUtil.showToast(context, R.string.login_hint_passwordsnomatch);
                    return;
                }
                if (TextUtils.isEmpty(pincodeRegister)) {
                    ToastUtil.showToast(context, R.string.login_hint_pincodeempty);
                    return;
                }
                // Length is checked last, on the trimmed password: 6 to 12 characters pass, so 5
                // or 13 characters are rejected.
                if (passwordRegister.length()<6||passwordRegister.length()>12) {
                    ToastUtil.showToast(context, R.string.login_hint_pwd_len);
                    return;
                }

                // The trimmed address, code and password go to registerWithEmail, and a success
                // continues in onRegisterSuccess.
                SdkApi.registerWithEmail(this, this, usernameRegister, pincodeRegister, passwordRegister, new ResultCallback<HTTPBean>(new RequestOptions(context)) {
                    @Override
                    public void onSuccess2(HTTPBean response, int id) {
                        onRegisterSuccess(response, id);

                    }

                    public void onRegisterSuccess(HTTPBean response, int id) {
                        super.onSuccess2(response,id);
                        ToastUtil.showToast(RegisterActivity.this.context, R.string.login_hint_reg_success);
                        // The tracked account comes from the response data, which is dereferenced,
                        // so a success without data throws here.
                        trackRegisterEvent(response.getData().getAccount(), "register_type");

                        // The caller receives the trimmed typed address under "account", not the
                        // account from the response.
                        Intent intent = new Intent();
                        intent.putExtra("account", usernameRegister);
                        setResult(RESULT_OK, intent);
                        RegisterActivity.this.finish();
                    }
                });
        }

    }

    //注册成功统计
    private void trackRegisterEvent(String regAccount,String eventName){
        // The account and the current time, formatted with DateUtils.dateTimePattern, are sent as
        // text under the event name the caller passes.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("register_account",regAccount);
        eventValue.put("register_time",String.valueOf(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern)));
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);

    }

    @Override
    protected void onDestroy() {
        // A countdown still running stops with the screen, so it no longer holds its views
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
