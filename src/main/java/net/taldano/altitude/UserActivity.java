/*
 * Shows the signed-in user's phone number and nickname, and lets them rename themselves, sign out,
 * or open the account-closing and password screens. The current user is read from AGConnectAuth in
 * onCreate and cached in userInfo. A rename runs in order: a local length check, a profile update
 * through the auth SDK, then updateUser re-reads the user and posts uid, name and phone to the
 * backend, after which the screen closes.
 */
package net.taldano.altitude;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.ProfileRequest;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.BaseResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserActivity extends AppCompatActivity  {
    private TextView txPhoneNumber;
    private EditText etNickName;
    private Button btnEditName;
    /**
     * Cached current user; null when nobody is signed in, in which case onCreate leaves the fields
     * as laid out and updateUser sends nothing.
     */
    private AGConnectUser userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        TextView tvNvgationTitle = findViewById(R.id.navigation_title);
        tvNvgationTitle.setText("设置");
        txPhoneNumber = findViewById(R.id.tv_phoneNumber);
        etNickName = findViewById(R.id.et_nickName);
        btnEditName = findViewById(R.id.btn_modify_nickname);
        if(AGConnectAuth.getInstance()!=null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if(userInfo!=null){
            String phone = userInfo.getPhone();
            // Shows the phone string from its fifth character on; updateUser cuts it the same way,
            // so the screen and the backend see the same value.
            txPhoneNumber.setText(phone.substring(4));
            String displayName = userInfo.getDisplayName();
            if(displayName!=null) {
                etNickName.setText(displayName);
            }else{
                etNickName.setText("新用户");
            }
        }
    }
    public void onLogOffClick(View view) {
        startActivity(new Intent(view.getContext(), LogoffActivity.class));
    }
    public void onBackClick(View view){
        finish();
    }
    public void onLogoutClick(View view){
        // Only the positive button signs out and closes the screen; the negative one just prints
        // to stdout and the dialog closes.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setMessage("确定退出登录？");
        alertDialogBuilder.setPositiveButton(
                "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AGConnectAuth.getInstance().signOut();
                        UserActivity.this.finish();
                    }
                });
        alertDialogBuilder.setNegativeButton(
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("点了取消");
                    }
                });
        alertDialogBuilder.show();
    }

    public void onModifyNickNameClick(View view) {
        String nickname = etNickName.getText().toString().trim();
        // Length is counted after trimming and both ends are allowed: "  ab  " becomes "ab" (2)
        // and passes, while a 7-character name gets a toast and nothing changes.
        if(nickname.length()<2||nickname.length()>6){
            Toast.makeText(UserActivity.this, "昵称长度2至6个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        btnEditName.setText("修改");
        // The field stays locked while the request runs; only the failure callback unlocks it,
        // because success goes on to updateUser, which closes the activity.
        etNickName.setEnabled(false);
        updateNickName(nickname);

    }

    public void onModifyPasswordClick(View view) {
        startActivity(new Intent(view.getContext(), ChangePwdActivity.class));
    }
    public void updateNickName(String name){
        ProfileRequest request = new ProfileRequest.Builder()
                .setDisplayName(name)
                .build();
        AGConnectAuth.getInstance().getCurrentUser().updateProfile(request)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Toast.makeText(UserActivity.this, "修改成功.", Toast.LENGTH_SHORT).show();
                        updateUser();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(UserActivity.this, "修改昵称失败:"+e, Toast.LENGTH_SHORT).show();
                        etNickName.setEnabled(true);
                    }
                });
    }
    public void updateUser(){
        if(AGConnectAuth.getInstance()!=null){
            // Re-read the user so the display name just written by updateProfile is sent, not the
            // one cached in onCreate.
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if(userInfo!=null){
        String uid = userInfo.getUid();
        String displayName = userInfo.getDisplayName();
        String phone = userInfo.getPhone().substring(4);
        // Both callbacks finish the activity, so the screen closes whether or not the backend
        // accepted the update; a null body logs the HTTP code instead of the message.
        ApiService.getInstance().updateUser(uid, displayName,phone).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                Log.d("XDY","addUser"+(response.body() != null ? response.body().msg : response.code()));
                finish();
            }
            @Override
            public void onFailure(Call<BaseResp> call, Throwable t) {
                t.printStackTrace();
                finish();
            }
        });
        }
    }
}
