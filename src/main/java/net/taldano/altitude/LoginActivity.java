/*
 * Signs in with phone number and password through AGConnect Auth and closes on success. Failures
 * are shown as toasts. The register link opens RegisterActivity; a successful registration signs
 * the new user in, so onResume closes this screen when a user is signed in by then.
 */
package net.taldano.altitude;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import net.taldano.altitude.utils.StringUtils;

public class LoginActivity extends AppCompatActivity {

    /**
     * Both fields are read only when login is tapped.
     */
    private EditText etPhoneNumber; //手机号码
    private EditText etPassword;  //密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView mtvNavitation = findViewById(R.id.navigation_title);
        mtvNavitation.setText("登录");
        etPhoneNumber = findViewById(R.id.et_phoneNumber);
        etPassword = findViewById(R.id.et_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from RegisterActivity after a registration, the new user is already signed in.
        if (AGConnectAuth.getInstance() != null && AGConnectAuth.getInstance().getCurrentUser() != null) {
            finish();
        }
    }

    /**
     * The public (View) signature is the form that the android:onClick XML attribute calls.
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * This screen stays in the back stack under registration, so its onResume can close it after a
     * successful sign-up.
     */
    public void onRegisterClick(View view) {
        startActivity(new Intent(view.getContext(), RegisterActivity.class));
    }

    // 点击登录
    public void onLoginClick(View view) {
        // Both values are trimmed, so a password made only of spaces counts as empty below, and
        // outer spaces are never sent.
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Validation runs locally before any request, so "12800138000" is rejected here because
        // its second digit is below 3.
        if (!StringUtils.isMobileNumber(phoneNumber)) {
            Toast.makeText(this, "请输入正确的手机号码.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The country code is fixed to 86 and the number is passed without it, which matches the
        // mainland format checked above.
        AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword("86", phoneNumber, password);
        // signIn runs asynchronously, and only one of the two listeners fires. The activity
        // finishes only on success, so after a failure the fields keep their input.
        AGConnectAuth.getInstance().signIn(credential)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        Toast.makeText(LoginActivity.this, "登录成功.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Any exception that is not an AGCAuthException is reported as a network
                        // error without being inspected.
                        if (!(e instanceof AGCAuthException)) {
                            Toast.makeText(LoginActivity.this, "网络错误.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Three known codes get their own messages; every other code falls to the
                        // last branch, which shows the exception's text.
                        int code = ((AGCAuthException) e).getCode();
                        if (code == AGCAuthException.INVALID_PHONE) {
                            Toast.makeText(LoginActivity.this, "手机号码格式错误.", Toast.LENGTH_SHORT).show();
                        } else if (code == AGCAuthException.USER_NOT_REGISTERED) {
                            Toast.makeText(LoginActivity.this, "该手机号码未注册.", Toast.LENGTH_SHORT).show();
                        } else if (code == AGCAuthException.PASSWORD_ERROR) {
                            Toast.makeText(LoginActivity.this, "密码错误.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, "登录失败:" + e, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
