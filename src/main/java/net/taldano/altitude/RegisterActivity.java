/*
 * Registers a new account by phone number, SMS verification code and password through AGConnect
 * Auth, then records the new user with the app's backend and closes. Three text watchers keep one
 * validity flag per field and tint the send and register buttons from those flags; the send button
 * depends only on the phone flag, the register button on all three. Sending a code starts a
 * once-per-second countdown, driven by the handler, that keeps the send button disabled until it
 * runs out. Registering needs agreement to the terms, given through the radio group or the dialog,
 * and rechecks the three flags before calling createUser; success then calls addUser, which
 * finishes the activity.
 */
package net.taldano.altitude;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskExecutors;

import java.util.Locale;

import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.BaseResp;
import net.taldano.altitude.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    private Button btnSend;
    private Button btnRegister;
    private EditText etPhoneNumber; //手机号码
    private EditText etVerifyCode; //验证码
    private EditText etPassword;  //密码
    /**
     * Only the text watchers below set these three flags. doRegister reads the flags instead of
     * re-validating the text, so they must stay in step with the field contents.
     */
    private boolean validePhoneNumber = false; //手机号码是否通过验证
    private boolean valideVerifyCode = false; //验证码是否通过验证
    private boolean validePassword = false;  //密码是否通过验证
    private AGConnectUser userInfo;
    private RadioGroup radGroup;
    /**
     * Seconds left in the resend countdown. The handler counts it down to 0 and then resets it to
     * 60, the same length as the sendInterval passed with the verify-code request.
     */
    private int sendTime = 60; //发送计数,60后才能再次发送
    /**
     * Set when any radio button in the group is checked or when the user accepts the agreement
     * dialog. Nothing in this class sets it back to false.
     */
    private boolean hasAgreed = false; //是否同意协议
    /**
     * Used only as the what value of the countdown messages; handleMessage never reads it.
     */
    private int COUNT_TIME = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        TextView mtvNavitation = findViewById(R.id.navigation_title);
        mtvNavitation.setText("注册");
        // Picks up any user already signed in; the field is overwritten after a successful
        // createUser.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        btnSend = findViewById(R.id.btn_send); //发送验证码按钮
        btnRegister = findViewById(R.id.btn_register); //注册按钮

        etPhoneNumber = findViewById(R.id.et_phoneNumber);  //手机号码输入框
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit recomputes the phone flag from the trimmed text. A valid number
                // restores the send button's tint, and the register tint only if the other two
                // flags already hold; an invalid number greys both buttons.
                if (StringUtils.isMobileNumber(s.toString().trim())) {
                    validePhoneNumber = true;
                    btnSend.setBackgroundResource(R.drawable.shape_button);
                    if (valideVerifyCode && validePassword) {
                        btnRegister.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePhoneNumber = false;
                    btnSend.setBackgroundResource(R.drawable.grey_button);
                    btnRegister.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etVerifyCode = findViewById(R.id.et_verify_code);   //验证码输入框
        etVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String verifyCode = s.toString().trim();
                // Any trimmed code of 4 to 6 characters counts as valid, with no digit check:
                // "12345" passes, while "123" and "1234567" fail.
                if (verifyCode.length() >= 4 && verifyCode.length() <= 6) {
                    valideVerifyCode = true;
                    if (validePhoneNumber && validePassword) {
                        btnRegister.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    valideVerifyCode = false;
                    btnRegister.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPassword = findViewById(R.id.et_password);  //密码输入框
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the register tint depends on the password; a failing password greys the
                // register button even when the other fields are valid.
                if (StringUtils.validePassword(s.toString().trim())) {
                    validePassword = true;
                    if (validePhoneNumber && valideVerifyCode) {
                        btnRegister.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePassword = false;
                    btnRegister.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        radGroup = findViewById(R.id.radioGroup);
        // Checking any button in the group counts as agreement; the checked button itself is not
        // consulted.
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                hasAgreed = true;
            }
        });
    }

    public void onBtnProtolClick(View v) {
        showWebView(AppConfig.PROTOCOL_PAGE_URL, "用户协议");
    }

    public void onBtnPrivacyClick(View v) {
        showWebView(AppConfig.PRIVACY_PAGE_URL, "隐私政策");
    }

    /**
     * Opens WebViewActivity and passes the page url and its title as the "url" and "name" extras.
     */
    public void showWebView(String url, String name) {
        Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    public void onBackClick(View view) {
        finish();
    }

    // 点击发送验证码
    public void onSendClick(View view) {
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        // The watcher's flag decides here, so a number it rejected is never sent to the
        // verify-code request.
        if (validePhoneNumber) {
            // The country code "86" is fixed here and in doRegister. sendInterval(60) matches the
            // length of the local countdown.
            VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
                    .action(VerifyCodeSettings.ACTION_REGISTER_LOGIN)
                    .sendInterval(60)
                    .locale(Locale.CHINA)
                    .build();

            // 请求验证码
            Task<VerifyCodeResult> task = AGConnectAuth.getInstance().requestVerifyCode("86", phoneNumber, settings);
            // TaskExecutors.uiThread() runs both listeners on the main thread, where they update
            // the button and show toasts.
            task.addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                @Override
                public void onSuccess(VerifyCodeResult verifyCodeResult) {
                    // Starts the countdown; a chain already running is replaced, so a second answer
                    // still gives one tick a second. The first message takes sendTime to 59, and
                    // each later message is posted one second after the one before. The button
                    // stays unclickable until the handler restores it.
                    handler.removeMessages(COUNT_TIME);
                    handler.sendEmptyMessage(COUNT_TIME);
                    btnSend.setClickable(false);
                    btnSend.setBackgroundResource(R.drawable.grey_button);
                }
            }).addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    try {
                        // The cast lets specific auth error codes map to their own toasts. A
                        // non-auth exception throws ClassCastException, lands in the catch and
                        // shows the generic failure toast.
                        AGCAuthException exception = (AGCAuthException) e;
                        if (exception.getCode() == AGCAuthException.INVALID_PHONE) {
                            Toast.makeText(RegisterActivity.this, "手机号码格式错误.", Toast.LENGTH_SHORT).show();
                        } else if (exception.getCode() == AGCAuthException.VERIFY_CODE_INTERVAL_LIMIT) {
                            Toast.makeText(RegisterActivity.this, "发送太频繁了.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RegisterActivity.this, "发送失败:" + e, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(RegisterActivity.this, "发送失败:" + e, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            Toast.makeText(RegisterActivity.this, "请输入正确的手机号码.", Toast.LENGTH_SHORT).show();
        }
    }

    // 点击注册
    public void onRegisterClick(View v) {
        // If the user has already agreed, registration starts at once. Otherwise the dialog asks
        // first, and only its positive button goes on; cancel leaves everything unchanged.
        if (hasAgreed) {
            doRegister();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("用户协议和隐私政策");
            builder.setMessage("为了更好地保护您的合法权益，请您阅读并同意页面下方的用户协议和隐私政策");
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checking the agree radio shows the choice on the form and, through the group
                    // listener, also sets hasAgreed.
                    radGroup.check(R.id.agreeRadio);
                    hasAgreed = true;
                    doRegister();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Called from onRegisterClick or the dialog's agree button. It builds a PhoneUser from the
     * three trimmed fields and asks AGConnect Auth to create the account.
     */
    public void doRegister() {
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        String verifyCode = etVerifyCode.getText().toString().trim();
        // The password is trimmed before it is sent, the same trimmed form the password watcher
        // validated.
        String password = etPassword.getText().toString().trim();
        // The check reads the watcher flags, because the register button is only tinted grey,
        // never disabled. A click with any field invalid ends in the toast below instead of a
        // createUser call.
        if (validePhoneNumber && valideVerifyCode && validePassword) {
            PhoneUser phoneUser = new PhoneUser.Builder()
                    .setCountryCode("86")
                    .setPhoneNumber(phoneNumber)
                    .setVerifyCode(verifyCode)
                    .setPassword(password)
                    .build();

            AGConnectAuth.getInstance().createUser(phoneUser)
                    .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                        @Override
                        public void onSuccess(SignInResult signInResult) {
                            // Re-reads the current user after createUser. If there is none, no
                            // toast is shown, addUser is not called and the activity stays open.
                            if (AGConnectAuth.getInstance() != null) {
                                userInfo = AGConnectAuth.getInstance().getCurrentUser();
                            }
                            if (userInfo != null) {
                                Toast.makeText(RegisterActivity.this, "注册成功.", Toast.LENGTH_SHORT).show();
                                addUser(userInfo);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    try {
                        // Here an exception that is not an auth exception ends in the catch and
                        // shows a network-error toast rather than the generic registration
                        // failure.
                        AGCAuthException exception = (AGCAuthException) e;
                        if (exception.getCode() == AGCAuthException.INVALID_PHONE) {
                            Toast.makeText(RegisterActivity.this, "手机号码格式错误.", Toast.LENGTH_SHORT).show();
                        } else if (exception.getCode() == AGCAuthException.USER_HAS_REGISTERED) {
                            Toast.makeText(RegisterActivity.this, "已注册用户.", Toast.LENGTH_SHORT).show();
                        } else if (exception.getCode() == AGCAuthException.VERIFY_CODE_ERROR || exception.getCode() == AGCAuthException.VERIFY_CODE_EMPTY_OR_EXPIRED) {
                            Toast.makeText(RegisterActivity.this, "验证码错误.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RegisterActivity.this, "注册失败:" + e, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(RegisterActivity.this, "网络错误.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            Toast.makeText(RegisterActivity.this, "请输入正确的手机号验证码和密码.", Toast.LENGTH_SHORT).show();
        }
    }

    //添加用户
    public void addUser(AGConnectUser user) {
        String uid = user.getUid();
        String phone = StringUtils.localPhone(user.getPhone());
        // The default nickname sent here is the one that SetFragment.onResume replaces with the
        // phone number for display.
        ApiService.getInstance().addUser(uid, "新用户", phone).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                BaseResp resp = response.body();
                if (resp != null) {
                    Log.d(SetFragment.TAG, "addUser" + resp.msg);
                }
                // The activity finishes whether the backend call succeeds, returns no body or
                // fails, so registration never waits on the backend record.
                finish();
            }

            @Override
            public void onFailure(Call<BaseResp> call, Throwable t) {
                t.printStackTrace();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown must not outlive the screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each message either decrements sendTime, shows it and schedules the next message one second
     * later, or, once sendTime has reached 0, resets it to 60 and re-enables the send button.
     * Starting from 60, this shows 59 s down to 0 s over 60 messages, and the 61st message
     * restores the button.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (sendTime <= 0) {
                sendTime = 60;
                btnSend.setText("发送");
                btnSend.setClickable(true);
                btnSend.setBackgroundResource(R.drawable.shape_button);
            } else {
                sendTime--;
                btnSend.setText(sendTime + " s");
                handler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
            }
        }
    };
}
