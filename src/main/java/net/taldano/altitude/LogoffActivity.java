/*
 * Deletes the signed-in account through AGConnect Auth. Deleting also signs out; on success the
 * app goes back to the main screen, closing UserActivity, which would otherwise still show the
 * deleted account.
 */
package net.taldano.altitude;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

public class LogoffActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logoff);

        TextView mtvNavitation = findViewById(R.id.navigation_title);
        mtvNavitation.setText("注销账号");
    }

    public void onBackClick(View view) {
        finish();
    }

    // 点击确认注销
    public void onLogoffClick(View view) {
        // With nobody signed in there is no account to delete, so the screen only shows a hint and
        // closes.
        if (AGConnectAuth.getInstance() == null || AGConnectAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(this, "请先登录.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AGConnectAuth.getInstance().deleteUser()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // Signing out again after the delete leaves getCurrentUser returning null
                        // from here on.
                        AGConnectAuth.getInstance().signOut();
                        Toast.makeText(LogoffActivity.this, "账号已注销.", Toast.LENGTH_SHORT).show();
                        Intent toMain = new Intent(LogoffActivity.this, MainActivity.class);
                        // CLEAR_TOP finishes every activity above an existing MainActivity, and
                        // SINGLE_TOP hands the intent to that instance instead of creating a new
                        // one.
                        toMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(toMain);
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the screen stays open so the user can try again, and the
                        // exception's text is shown unchanged.
                        Toast.makeText(LogoffActivity.this, "注销失败:" + e, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
