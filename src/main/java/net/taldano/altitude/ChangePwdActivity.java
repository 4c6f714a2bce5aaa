package net.taldano.altitude;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskExecutors;

import java.util.Locale;

import net.taldano.altitude.utils.StringUtils;

public class ChangePwdActivity extends AppCompatActivity {

    // 更改密码

    private AGConnectUser userInfo;

    private EditText etVerifyCode;
    private EditText etPhoneNumber;
    private EditText etPassword;
    private Button btnSend;
    private Button btnChangePwd;

    private boolean valideVerifyCode = false;
    private boolean validePassword = false;

    // 定义倒计时的时间
    private int sendTime = 60;
    // 倒计时标记
    private int COUNT_TIME = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (sendTime <= 0) {
                sendTime = 60;
                btnSend.setText("");
                btnSend.setClickable(true);
                btnSend.setBackgroundResource(R.drawable.shape_button);
            } else {
                sendTime--;
                btnSend.setText(sendTime + "");
                handler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        TextView navigation_title = findViewById(R.id.navigation_title);
        navigation_title.setText("");

        // 初始化用户信息
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        // 绑定控件
        btnSend = findViewById(R.id.btn_send);
        btnChangePwd = findViewById(R.id.btn_change_pwd);
        etPhoneNumber = findViewById(R.id.et_phoneNumber);
        etPhoneNumber.setEnabled(false);

        if (userInfo != null) {
            String phonenumber = userInfo.getPhone();
            String localNumber = phonenumber.substring(4);
            etPhoneNumber.setText(localNumber);
        }

        // 设置验证码监听事件
        etVerifyCode = findViewById(R.id.et_verify_code);

        etVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String str = charSequence.toString().trim();
                if (str.length() >= 4 && str.length() <= 6) {
                    valideVerifyCode = true;
                    if (validePassword)
                    {
                        btnChangePwd.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    valideVerifyCode = false;
                    btnChangePwd.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // 设置密码的监听事件
        etPassword = findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 校验密码
                String password = charSequence.toString().trim();

                boolean isOk = StringUtils.validePassword(password);
                if (isOk) {
                    validePassword = true;
                    if (valideVerifyCode)
                    {
                        btnChangePwd.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePassword = false;
                    btnChangePwd.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }


    public void onBackClick(View view)
    {
        finish();
    }

    // 发送短信
    public void onSendClick(View view)
    {

        String phoneNumber = userInfo.getPhone();
        String localNumber = phoneNumber.substring(4);

        VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
                .action(VerifyCodeSettings.ACTION_RESET_PASSWORD)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();

        Task<VerifyCodeResult> task = AGConnectAuth.getInstance()
                .requestVerifyCode("86", localNumber, settings);

// 添加监听
        task.addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
            @Override
            public void onSuccess(VerifyCodeResult result) {
                // 发送成功, 开始倒计时
                handler.sendEmptyMessage(COUNT_TIME);
                btnSend.setClickable(false);
                btnSend.setBackgroundResource(R.drawable.grey_button);

            }
        }).addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                try {
                    AGCAuthException exception = (AGCAuthException) e;
                    if (exception.getCode() == AGCAuthException.INVALID_PHONE || exception.getCode() == AGCAuthException.VERIFY_CODE_ERROR) {
                        // 手机号码错误.
                        Toast.makeText(ChangePwdActivity.this, "手机号码错误.", Toast.LENGTH_SHORT).show();
                    } else if (exception.getCode() == AGCAuthException.VERIFY_CODE_INTERVAL_LIMIT) {
                        // 发送太频繁了.
                        Toast.makeText(ChangePwdActivity.this, "发送太频繁了.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChangePwdActivity.this, e + "", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception fe)
                {
                    Toast.makeText(ChangePwdActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 更改密码
    public void onChangePwdClick(View view)
    {
        String verifyCode = etVerifyCode.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (valideVerifyCode && validePassword) {

            AGConnectAuth.getInstance().getCurrentUser()
                    .updatePassword(password, verifyCode, 11)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            if (AGConnectAuth.getInstance() != null) {
                                userInfo = AGConnectAuth.getInstance().getCurrentUser();
                            }

                            if (userInfo != null)
                            {
                                Toast.makeText(ChangePwdActivity.this, "", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            try {
                                AGCAuthException exception = (AGCAuthException) e;
                                if (exception.getCode() == AGCAuthException.VERIFY_CODE_ERROR || exception.getCode() == AGCAuthException.VERIFY_CODE_EMPTY_OR_EXPIRED) {
                                    Toast.makeText(ChangePwdActivity.this, "", Toast.LENGTH_SHORT).show();
                                } else if (exception.getCode() == AGCAuthException.PASSWORD_SAME_AS_BEFORE) {
                                    // 密码与之前相同,请输入新密码.
                                    Toast.makeText(ChangePwdActivity.this, "密码与之前相同,请输入新密码.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ChangePwdActivity.this, e + "", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception fe)
                            {
                                Toast.makeText(ChangePwdActivity.this, "", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }else {
            Toast.makeText(this, "请输入正确的验证码和密码.", Toast.LENGTH_SHORT).show();
        }
    }
}
