/*
 * Password-reset screen shown as a dialog: the user enters an email, asks for a verification code,
 * then submits the code together with a new password typed twice. Asking for a code calls
 * SdkApi.sendEmailValidateCode and, only when that succeeds, locks the code button behind a
 * 60-second countdown. Submitting checks the fields in order and then calls SdkApi.resetPassword.
 * On success the account goes back to the caller as a result extra and the screen closes. The
 * countdown timer is the one piece of state shared between the click handler and onDestroy.
 */
package driver.sdklibrary.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.ForgetPasswordBean;
import driver.sdklibrary.bean.ValidateCode;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.util.EmailValidator;
import driver.sdklibrary.ui.BaseDialog;

public class ForgetPasswordActivity extends BaseDialog implements View.OnClickListener {

    private ImageView iv_back;
    private Button btnPincode;
    /**
     * Stays null until a code is first sent successfully. Each later success replaces it with a
     * new timer, and onDestroy cancels whichever timer is current.
     */
    private CountDownTimer pincodeTimer;
    private EditText edi_useName;
    private EditText edi_forget_pincode;
    private EditText edi_password;
    private EditText edi_new_password;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_reset;
    }

    @Override
    protected void initView() {
        iv_back = findViewById(R.id.iv_back);
        btnPincode = findViewById(R.id.iv_forget_pincode);
        edi_useName = findViewById(R.id.edi_usename);
        edi_forget_pincode = findViewById(R.id.edi_forget_pincode);
        edi_password = findViewById(R.id.edi_password);
        edi_new_password = findViewById(R.id.edi_new_password);
        Button resetBtn = findViewById(R.id.reset);
        resetBtn.setOnClickListener(this);

        iv_back.setOnClickListener(this);
        btnPincode.setOnClickListener(this);
        // Prefills the email from the "account" extra the caller passes. If that extra is missing,
        // the field starts empty.
        edi_useName.setText(getIntent().getStringExtra("account"));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_back) {
            finish();

        } else if (viewId == R.id.iv_forget_pincode) {
            // An empty value is rejected before the format check, so the user sees a different
            // toast for a blank field than for a malformed address.
            String email = edi_useName.getText().toString().trim();
            if (!TextUtils.isEmpty(email)) {
                if (EmailValidator.isValid(email)) {
                    SdkApi.sendEmailValidateCode(this, this, email, "res", new ResultCallback<ValidateCode>(new RequestOptions(context)) {
                        @Override
                        public void onSuccess2(ValidateCode bean, int id) {
                            super.onSuccess2(bean, id);
                            // The button is disabled only inside the success callback, so a failed
                            // send leaves it clickable for another try.
                            btnPincode.setClickable(false);
                            btnPincode.setBackgroundResource(R.drawable.btn_pincode_d);
                            ToastUtil.showToast(context, R.string.login_hint_codeSuccess);

                            // Block resending the code for 60 seconds, showing the remaining time
                            pincodeTimer = new CountDownTimer(60 * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // The timer ticks every 1000 ms and uses integer division of
                                    // the remaining time, so 59,400 ms left shows "59s".
                                    btnPincode.setText(millisUntilFinished / 1000 + "s");
                                }

                                @Override
                                public void onFinish() {
                                    // Undoes all three changes made on success: clickability,
                                    // label and background.
                                    btnPincode.setClickable(true);
                                    btnPincode.setText(R.string.login_btn_pin_code);
                                    btnPincode.setBackgroundResource(R.drawable.sdk_pincode);
                                }
                            }.start();

                        }
                    });
                } else {
                    ToastUtil.showToast(context, getString(R.string.fpwd_hint_emailformat_error));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.fpwd_email_empty));
            }
        } else if (viewId == R.id.reset) {
            // Declared final because the reset callback captures it and returns it to the caller.
            final String userName = edi_useName.getText().toString().trim();
            String pincode = edi_forget_pincode.getText().toString().trim();
            String password = edi_password.getText().toString().trim();
            String confirmPassword = edi_new_password.getText().toString().trim();
            // The checks run in a fixed order and only the first failure shows a toast. Here only
            // emptiness is checked, not email format.
            if (TextUtils.isEmpty(userName)) {
                ToastUtil.showToast(context, getString(R.string.fpwd_email_empty));
            } else if (TextUtils.isEmpty(pincode)) {
                ToastUtil.showToast(context, getString(R.string.fpwd_pincode_empty));
            } else if (TextUtils.isEmpty(password)) {
                ToastUtil.showToast(context, getString(R.string.fpwd_pawempty));
            } else if (TextUtils.isEmpty(confirmPassword)) {
                ToastUtil.showToast(context, getString(R.string.fpwd_surepwd_empty));
            } else if (!confirmPassword.equals(password)) {
                ToastUtil.showToast(context, getString(R.string.fpwd_pwdno));
            } else {

                SdkApi.resetPassword(this, this, userName, pincode, password, new ResultCallback<ForgetPasswordBean>(new RequestOptions(context)) {
                    @Override
                    public void onSuccess2(ForgetPasswordBean bean, int id) {
                        super.onSuccess2(bean, id);
                        // The fields are cleared before the screen closes, so the entered code and
                        // passwords do not stay in the views.
                        edi_useName.setText("");
                        edi_forget_pincode.setText("");
                        edi_password.setText("");
                        edi_new_password.setText("");
                        ToastUtil.showToast(context, getString(R.string.fpwd_modify_success));
                        Intent intent = new Intent();
                        // Uses the same "account" key that initView reads, so the caller gets back
                        // the account that was just reset.
                        intent.putExtra("account", userName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }

        }
    }

    @Override
    protected void onDestroy() {
        // A countdown still running stops with the screen, so it no longer holds its views
        if (pincodeTimer != null) {
            pincodeTimer.cancel();
        }
        super.onDestroy();
    }
}
