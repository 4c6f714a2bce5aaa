/*
 * Handles WeChat pay results and, after a successful payment, polls the server config until the
 * signed-in user's vip flag reads 1. onCreate and onNewIntent hand each intent to the WeChat API,
 * which calls back into onResp. On success, confirmMembership sends an asynchronous getConfig
 * request. Its callbacks either finish the activity or call retryConfirm, which schedules the next
 * attempt on a main-looper handler. onDestroy clears any pending attempts.
 */
package net.taldano.altitude.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.taldano.altitude.BaseApplication;
import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.utils.CommonUtils;

/**
 * 微信支付结果回调.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Attempts count from 0, so at most four config requests run (0 to 3); when attempt 3 fails to
     * confirm, 3 + 1 >= 4 stops the polling.
     */
    private static final int MAX_CONFIRM_ATTEMPTS = 4;
    /**
     * With four attempts there are three waits, about 6 seconds in total plus request time.
     */
    private static final long CONFIRM_INTERVAL_MS = 2000;

    private IWXAPI api;
    /**
     * Bound to the main looper so delayed retries, and the toasts they show, run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent delivered to an existing instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses that are not pay results close the activity without a toast.
        if (baseResp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            finish();
            return;
        }

        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            Toast.makeText(this, "支付成功，正在确认会员状态", Toast.LENGTH_SHORT).show();
            confirmMembership(0);
        } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            Toast.makeText(this, "已取消支付", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void confirmMembership(int attempt) {
        // The uid is needed for the request, so a missing user ends polling at once instead of
        // retrying.
        AGConnectUser user = AGConnectAuth.getInstance() != null
                ? AGConnectAuth.getInstance().getCurrentUser()
                : null;
        if (user == null) {
            Toast.makeText(this, "支付成功，请重新登录后查看会员状态", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ApiService.getInstance().getConfig(user.getUid(), CommonUtils.getVersion(), CommonUtils.getChannelName())
                .enqueue(new retrofit2.Callback<ConfigResp>() {
                    @Override
                    public void onResponse(retrofit2.Call<ConfigResp> call, retrofit2.Response<ConfigResp> response) {
                        // The callback can arrive after the activity has begun finishing;
                        // returning here avoids extra toasts or a second finish.
                        if (isFinishing()) {
                            return;
                        }
                        ConfigResp body = response.body();
                        if (body != null && body.config != null) {
                            // Stored even when vip is not yet 1, so the rest of the app sees the
                            // latest server config.
                            BaseApplication.config = body.config;
                            if (body.config.vip == 1) {
                                Toast.makeText(WXPayEntryActivity.this, "会员已开通", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                        }
                        // A null body, a null config or a vip value other than 1 all count as not
                        // yet confirmed.
                        retryConfirm(attempt);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ConfigResp> call, Throwable t) {
                        if (isFinishing()) {
                            return;
                        }
                        // A network failure uses up an attempt just like an unconfirmed response.
                        retryConfirm(attempt);
                    }
                });
    }

    private void retryConfirm(int attempt) {
        if (isFinishing()) {
            return;
        }
        if (attempt + 1 >= MAX_CONFIRM_ATTEMPTS) {
            Toast.makeText(this, "支付成功。会员状态稍后刷新，请返回首页查看", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmMembership(attempt + 1);
            }
        }, CONFIRM_INTERVAL_MS);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending retry, so confirmMembership never runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
