/*
 * Registers an email login for the id currently held in HttpConfig. The user first requests a
 * verification code by email, then submits email, code and a confirmed password. Both buttons
 * share onClick, which validates the fields in order and calls SdkApi only after every check
 * passes, otherwise showing a toast for the first failure. A successful code request starts a
 * 60-second countdown kept in pinCodeTimer, which onDestroy cancels. A successful registration
 * saves the credentials through AccountDao, replaces the HttpConfig bean with the response and
 * closes with RESULT_OK.
 */
package driver.sdklibrary.ui.personal;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import driver.sdklibrary.R;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.bean.Account;
import driver.sdklibrary.bean.HTTPBean;
import driver.sdklibrary.bean.ValidateCode;
import driver.sdklibrary.config.AccountDao;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.util.EmailValidator;
import driver.sdklibrary.util.HttpConfig;

public class UpgradeDialog extends BaseDialog implements View.OnClickListener{

    EditText pinCodeField;
    EditText emailField;
    EditText passwordField;
    EditText confirmPasswordField;
    Button pinCodeButton;
    /**
     * Null until the first code is sent; replaced by each later successful send.
     */
    CountDownTimer pinCodeTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.sdk_dialog_upgrade;
    }

    @Override
    protected void initView() {
        emailField = findView(R.id.et_email);
        pinCodeField = findView(R.id.et_pincode);
        passwordField = findView(R.id.et_password);
        confirmPasswordField = findView(R.id.et_confirm_password);
        pinCodeButton = findView(R.id.pin_code);
        findView(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeDialog.super.onBackPressed();
            }
        });
        pinCodeButton.setOnClickListener(this);
        findView(R.id.btn_upgrade).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pin_code) {
            String email = emailField.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                ToastUtil.show(context, R.string.upgrade_hint_usernameempty);
            } else if (!EmailValidator.isValid(email)) {
                ToastUtil.show(context, R.string.upgrade_hint_emailError);
            } else {
                SdkApi.sendEmailValidateCode(this, this, email, "reg", new ResultCallback<ValidateCode>(new RequestOptions(context)) {
                    @Override
                    public void onSuccess2(ValidateCode response, int id) {
                        super.onSuccess2(response, id);
                        // Made unclickable before the timer starts, so the button stays inert
                        // until onFinish restores it and its label.
                        pinCodeButton.setClickable(false);
                        // Blocks resending the code for 60 seconds and shows the countdown on the button
                        pinCodeTimer = new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Integer division truncates, e.g. 59400 ms left shows as 59s.
                                pinCodeButton.setText(millisUntilFinished / 1000 + "s");
                            }

                            @Override
                            public void onFinish() {
                                pinCodeButton.setClickable(true);
                                pinCodeButton.setText(R.string.upgrade_btn_pin_code);
                            }
                        }.start();
                        ToastUtil.show(context, R.string.upgrade_hint_codeSuccess);
                    }
                });
            }
        } else if (v.getId() == R.id.btn_upgrade) {
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            String pinCode = pinCodeField.getText().toString().trim();
            // Checks stop at the first failure, e.g. an empty email together with mismatched
            // passwords reports only the email.
            if (TextUtils.isEmpty(email)) {
                ToastUtil.show(context, R.string.upgrade_hint_usernameempty);
            } else if (!EmailValidator.isValid(email)) {
                ToastUtil.show(context, R.string.upgrade_hint_emailError);
            } else if (TextUtils.isEmpty(password)) {
                ToastUtil.show(context, R.string.upgrade_hint_pwdempty);
            } else if (TextUtils.isEmpty(confirmPassword)) {
                ToastUtil.show(context, R.string.upgrade_hint_verifypwdempty);
            } else if (!password.equals(confirmPassword)) {
                ToastUtil.show(context, R.string.upgrade_hint_passwordsnomatch);
            } else if (TextUtils.isEmpty(pinCode)) {
                ToastUtil.show(context, R.string.upgrade_hint_pincodeempty);
            } else {
                // The id is read from the current HttpConfig bean before onSuccess2 replaces that
                // bean with the response.
                SdkApi.registerWithEmailFull(this, this, email, pinCode, password, HttpConfig.getHttpBean().getData().getId(), new ResultCallback<HTTPBean>(new RequestOptions(context)) {
                    @Override
                    public void onSuccess2(HTTPBean response, int id) {
                        super.onSuccess2(response, id);
                        // The stored Account holds the trimmed email and password as entered,
                        // serialised to JSON with Gson.
                        Account account = new Account(email, password);
                        AccountDao.getInstance(context).saveAccount(AccountDao.AccountType.TYPE_ACCOUNT, new Gson().toJson(account));
                        // Later reads of HttpConfig see the bean returned by this registration.
                        HttpConfig.setHttpBean(response);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A countdown still running stops with the screen, so it no longer holds its views
        if (pinCodeTimer != null) {
            pinCodeTimer.cancel();
        }
        super.onDestroy();
    }
}
