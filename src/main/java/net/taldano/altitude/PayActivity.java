/*
 * Lets a signed-in user choose one of three membership plans and pay for it through WeChat Pay or
 * Alipay. onCreate loads plan prices from the config endpoint into the shared
 * BaseApplication.config, and selectPlan copies the chosen price into selectedPrice. A pay tap
 * goes through startPay's checks to createOrder, whose server response is passed to weChatPay or
 * aliPay. The ordering flag and the disabled buttons block a second order until finishOrdering
 * runs. After an Alipay result that is not a cancel or failure, confirmMembership polls the config
 * endpoint until it reports vip, giving up after a fixed number of attempts.
 */
package net.taldano.altitude;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.model.WXCodeResp;
import net.taldano.altitude.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends AppCompatActivity {

    /**
     * Delay between membership polls; with MAX_CONFIRM_ATTEMPTS of 4, polling spans at most three
     * 2-second waits after the first check.
     */
    private static final long CONFIRM_INTERVAL_MS = 2000L;
    private static final int MAX_CONFIRM_ATTEMPTS = 4;
    private static final String CHANNEL_WX = "wx";
    private static final String CHANNEL_ALIPAY = "alipay";
    /** 套餐档位对应的下单 period 参数 */
    private static final String[] PAY_PERIODS = {"month", "halfyear", "year"};

    private AGConnectUser userInfo;
    /**
     * Order response from createOrder: the WeChat pay fields read by weChatPay, or the Alipay
     * orderInfo read by aliPay.
     */
    private WXCodeResp orderResp;
    /**
     * Whole-yuan price of the selected plan, copied from config.pay in selectPlan; it stays 0
     * until config loads, and startPay rejects 0.
     */
    private int selectedPrice = 0;
    private RadioGroup radGroup;
    /**
     * Set by any change in the agreement radio group or by the dialog's positive button; startPay
     * will not create an order while it is false.
     */
    private boolean hasAgreed = false;
    /**
     * True from createOrder until finishOrdering; startPay returns at once while it is set, so
     * repeated taps cannot place two orders.
     */
    private boolean ordering = false;
    /**
     * Set only when the WeChat request was sent; onResume uses it to re-enable the buttons once
     * the user comes back from WeChat.
     */
    private boolean payLaunched = false;
    /**
     * Index into both PAY_PERIODS and config.pay (0 month, 1 half year, 2 year); the default of 1
     * matches the selectPlan(1) call after config loads.
     */
    private int selectedPeriodIndex = 1;
    private View payButton;
    private View alipayButton;

    private TextView monthPriceView;
    private TextView halfPriceView;
    private TextView yearPriceView;
    private TextView monthOriginView;
    private TextView halfOriginView;
    private TextView yearOriginView;
    private ImageView monthCheckView;
    private ImageView halfCheckView;
    private ImageView yearCheckView;
    private TextView tipsView;

    /**
     * Main-thread handler that schedules membership retries; onDestroy clears it so no poll runs
     * after the activity is gone.
     */
    private final Handler confirmHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("会员中心");
        monthPriceView = findViewById(R.id.tv_plan_month_price);
        halfPriceView = findViewById(R.id.tv_plan_half_price);
        yearPriceView = findViewById(R.id.tv_plan_year_price);
        monthOriginView = findViewById(R.id.tv_plan_month_origin);
        halfOriginView = findViewById(R.id.tv_plan_half_origin);
        yearOriginView = findViewById(R.id.tv_plan_year_origin);
        applyStrikeThrough(monthOriginView);
        applyStrikeThrough(halfOriginView);
        applyStrikeThrough(yearOriginView);
        monthCheckView = findViewById(R.id.iv_plan_month);
        halfCheckView = findViewById(R.id.iv_plan_half);
        yearCheckView = findViewById(R.id.iv_plan_year);
        tipsView = findViewById(R.id.tipsView);
        payButton = findViewById(R.id.btn_login);
        alipayButton = findViewById(R.id.btn_alipay);
        // The user is read before any network call; without a signed-in user the page closes,
        // because both the config request and orders need the uid.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if (userInfo == null) {
            Toast.makeText(this, "请先登录.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String version = CommonUtils.getVersion();
        String channelId = CommonUtils.getChannelName();
        ApiService.getInstance().getConfig(userInfo.getUid(), version, channelId).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // The callback may arrive after the user has left; updating the views of a
                // finishing activity is skipped.
                if (isFinishing()) {
                    return;
                }
                ConfigResp configResp = response.body();
                // Three entries are required because the three plan rows read pay[0] to pay[2]; a
                // shorter array would throw an index error below.
                if (configResp == null || configResp.config == null || configResp.config.pay == null || configResp.config.pay.length < 3) {
                    Toast.makeText(PayActivity.this, "获取套餐失败，请稍后重试.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored globally so that selectPlan and later config reads see the same plan
                // prices and vip state.
                BaseApplication.config = configResp.config;
                bindPlanPrice(
                        monthPriceView,
                        monthOriginView,
                        configResp.config.pay[0],
                        originalPrice(0, configResp.config.pay)
                );
                bindPlanPrice(
                        halfPriceView,
                        halfOriginView,
                        configResp.config.pay[1],
                        originalPrice(1, configResp.config.pay)
                );
                bindPlanPrice(
                        yearPriceView,
                        yearOriginView,
                        configResp.config.pay[2],
                        originalPrice(2, configResp.config.pay)
                );
                if (configResp.config.tips != null && configResp.config.tips.length() > 0) {
                    tipsView.setText(configResp.config.tips);
                }
                // Runs only after the prices are bound, so selectedPrice picks up pay[1] instead
                // of staying 0.
                selectPlan(1);
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
        radGroup = findViewById(R.id.radioGroup);
        // Any checked change counts as agreement; the checked button itself is not inspected
        // further.
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                hasAgreed = true;
            }
        });
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onBtnVipProtolClick(View view) {
        showWebView(AppConfig.VIP_PROTOCOL_PAGE_URL, "VIP会员协议");
    }

    public void showWebView(String url, String name) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    public void onPayListClick(View view) {
        startActivity(new Intent(view.getContext(), PayListActivity.class));
    }

    public void onFirstPayClick(View view) {
        selectPlan(0);
    }

    public void onSecondPayClick(View view) {
        selectPlan(1);
    }

    public void onThirdPayClick(View view) {
        selectPlan(2);
    }

    /**
     * Records the index even when config is missing, but updates selectedPrice only when
     * config.pay has that index, so a tap before config loads leaves the price unchanged. The
     * check icons are switched so that only the chosen row shows as checked.
     */
    private void selectPlan(int index) {
        selectedPeriodIndex = index;
        ImageView[] views = {monthCheckView, halfCheckView, yearCheckView};
        if (BaseApplication.config != null && BaseApplication.config.pay != null
                && index >= 0 && index < BaseApplication.config.pay.length) {
            selectedPrice = BaseApplication.config.pay[index];
        }
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setImageResource(i == index ? R.drawable.ic_plan_checked : R.drawable.ic_plan_unchecked);
            }
        }
    }

    /**
     * Values are whole yuan, so the fractional part is always written as .00; for example 30
     * becomes ¥30.00.
     */
    private String formatPrice(int yuan) {
        return "¥" + yuan + ".00";
    }

    /** 划线原价：按月付价推算 */
    private int originalPrice(int index, int[] pay) {
        // Every struck-through price is derived from the monthly price pay[0], not from the plan's
        // own price. With pay[0] = 30, the half year gives 180 and the year gives 360, and the
        // month plan gives max(38, round(54.0)) = 54.
        int price = pay[0];
        if (index == 1) {
            return price * 6;
        }
        if (index == 2) {
            return price * 12;
        }
        return Math.max(price + 8, Math.round(price * 1.8f));
    }

    private void bindPlanPrice(TextView priceView, TextView originView, int price, int originPrice) {
        priceView.setText(formatPrice(price));
        // The original price is shown only when it is above the sale price; otherwise the view is
        // set to GONE so it takes no space.
        if (originPrice > price) {
            originView.setText(formatPrice(originPrice));
            originView.setVisibility(View.VISIBLE);
            // The flag was already set in onCreate; ORing it in again has no further effect.
            applyStrikeThrough(originView);
        } else {
            originView.setVisibility(View.GONE);
        }
    }

    private void applyStrikeThrough(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public void onPayClick(View view) {
        startPay(CHANNEL_WX);
    }

    public void onAlipayClick(View view) {
        startPay(CHANNEL_ALIPAY);
    }

    /**
     * The checks run in order: an order already in flight, login, existing vip, a loaded price,
     * then agreement. Each failed check only shows feedback and returns, leaving ordering false.
     */
    private void startPay(String channel) {
        if (ordering) {
            return;
        }
        if (userInfo == null) {
            Toast.makeText(this, "请先登录.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (BaseApplication.isVip()) {
            Toast.makeText(this, "您已是会员，无需重复购买.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedPrice <= 0) {
            Toast.makeText(this, "请选择会员套餐.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without agreement, the dialog can tick the agreement box but never places the order; the
        // user must tap pay again.
        if (!hasAgreed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("请先阅读并勾选页面下方的VIP会员协议。勾选后请再次点击购买，不会在本弹窗中扣款。");
            builder.setPositiveButton("去勾选", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    radGroup.check(R.id.agreeRadio);
                    hasAgreed = true;
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            // The price is sent in hundredths of the displayed yuan, so 30 yuan becomes 3000. The
            // period string is chosen by the same index as the price.
            createOrder(userInfo.getUid(), selectedPrice * 100, PAY_PERIODS[selectedPeriodIndex], channel);
        }
    }

    private void createOrder(String uid, int price, String period, final String channel) {
        // The buttons are disabled before the request, so further taps are blocked both by the
        // flag and by the UI.
        ordering = true;
        setPayButtonsEnabled(false);
        ApiService.getInstance().createOrder(uid, price, period, channel).enqueue(new Callback<WXCodeResp>() {
            @Override
            public void onResponse(Call<WXCodeResp> call, Response<WXCodeResp> response) {
                if (isFinishing()) {
                    finishOrdering();
                    return;
                }
                orderResp = response.body();
                // The response is routed by the channel captured at tap time; a false return means
                // no payment screen opened, so the buttons are released right away.
                boolean started = CHANNEL_ALIPAY.equals(channel) ? aliPay() : weChatPay();
                if (!started) {
                    finishOrdering();
                }
            }

            @Override
            public void onFailure(Call<WXCodeResp> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(PayActivity.this, "下单失败，请稍后重试.", Toast.LENGTH_SHORT).show();
                finishOrdering();
            }
        });
    }

    /**
     * Returns true only after the WeChat request was handed off. A missing prepayId, a missing
     * WeChat app or a rejected sendReq each show a toast and return false, so createOrder
     * re-enables the buttons.
     */
    private boolean weChatPay() {
        if (orderResp == null || orderResp.prepayId == null || orderResp.prepayId.length() == 0) {
            Toast.makeText(this, "订单创建失败，请稍后重试.", Toast.LENGTH_SHORT).show();
            return false;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "未安装微信，无法完成支付.", Toast.LENGTH_SHORT).show();
            return false;
        }
        PayReq req = new PayReq();
        // Every field of the payment request is copied unchanged from the server response; the
        // client computes none of them.
        req.appId = orderResp.appId;
        req.partnerId = orderResp.partnerId;
        req.prepayId = orderResp.prepayId;
        req.packageValue = orderResp.packageValue;
        req.nonceStr = orderResp.nonceStr;
        req.timeStamp = orderResp.timeStamp;
        req.sign = orderResp.sign;
        // On success ordering stays true; it is cleared in onResume through payLaunched when the
        // user returns.
        if (api.sendReq(req)) {
            payLaunched = true;
            return true;
        }
        Toast.makeText(this, "无法拉起微信支付.", Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean aliPay() {
        if (orderResp == null || orderResp.orderInfo == null || orderResp.orderInfo.length() == 0) {
            Toast.makeText(this, "支付宝订单创建失败，请稍后重试.", Toast.LENGTH_SHORT).show();
            return false;
        }
        final String orderInfo = orderResp.orderInfo;
        // Logs only the length, whether app_id is present and at most the first 80 characters, not
        // the whole order string.
        Log.d("XDY", "alipay orderInfoLen=" + orderInfo.length()
                + ", hasAppId=" + orderInfo.contains("app_id=")
                + ", head=" + orderInfo.substring(0, Math.min(80, orderInfo.length())));
        // payV2 blocks until the Alipay flow ends, so it runs on a worker thread; its result, or
        // null after an exception, is passed back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = null;
                try {
                    PayTask task = new PayTask(PayActivity.this);
                    result = task.payV2(orderInfo, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Map<String, String> payResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleAliPayResult(payResult);
                    }
                });
            }
        }).start();
        // True means only that the flow was started; completion is reported later through
        // handleAliPayResult, which is what releases the buttons.
        return true;
    }

    private void handleAliPayResult(Map<String, String> result) {
        // A null map, which aliPay produces after an exception, becomes an empty status and falls
        // through to the generic failure branch.
        String resultStatus = result == null ? "" : result.get("resultStatus");
        String memo = result == null ? "" : result.get("memo");
        Log.d("XDY", "alipay resultStatus=" + resultStatus + ", memo=" + memo
                + ", result=" + (result == null ? "" : result.get("result")));
        // When the activity is finishing, this returns before finishOrdering; the buttons of a
        // closing activity no longer matter.
        if (isFinishing()) {
            return;
        }
        // Status 9000 and the 8000/6004 pair both start polling and return without finishOrdering,
        // so the buttons stay disabled until confirmMembership ends. Status 6001 and any other
        // value end the order at once; the other values show the memo if there is one.
        if (TextUtils.equals("9000", resultStatus)) {
            Toast.makeText(this, "支付成功，正在确认会员状态", Toast.LENGTH_SHORT).show();
            confirmMembership(0);
            return;
        }
        if (TextUtils.equals("6001", resultStatus)) {
            Toast.makeText(this, "已取消支付", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.equals("8000", resultStatus) || TextUtils.equals("6004", resultStatus)) {
            Toast.makeText(this, "支付结果确认中，请稍后查看会员状态", Toast.LENGTH_LONG).show();
            confirmMembership(0);
            return;
        } else {
            Toast.makeText(this, TextUtils.isEmpty(memo) ? "支付未完成" : memo, Toast.LENGTH_LONG).show();
        }
        finishOrdering();
    }

    /**
     * Asks the config endpoint whether the account is now vip. The attempt count starts at 0, and
     * each response that is not vip, and each network failure, goes to retryConfirm, which
     * schedules the next attempt or gives up.
     */
    private void confirmMembership(final int attempt) {
        if (userInfo == null) {
            Toast.makeText(this, "支付成功，请重新登录后查看会员状态", Toast.LENGTH_LONG).show();
            finishOrdering();
            return;
        }
        String version = CommonUtils.getVersion();
        String channelId = CommonUtils.getChannelName();
        ApiService.getInstance().getConfig(userInfo.getUid(), version, channelId).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                if (isFinishing()) {
                    return;
                }
                ConfigResp configResp = response.body();
                // The fresh config is stored even when vip is not yet 1, so later reads see the
                // newest server state.
                if (configResp != null && configResp.config != null) {
                    BaseApplication.config = configResp.config;
                    if (configResp.config.vip == 1) {
                        Toast.makeText(PayActivity.this, "会员已开通", Toast.LENGTH_SHORT).show();
                        finishOrdering();
                        // Closing the page is the exit on confirmed vip; ordering is cleared
                        // first.
                        PayActivity.this.finish();
                        return;
                    }
                }
                retryConfirm(attempt);
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                if (!isFinishing()) {
                    retryConfirm(attempt);
                }
            }
        });
    }

    /**
     * With MAX_CONFIRM_ATTEMPTS of 4, attempts 0, 1 and 2 each schedule the next one 2 seconds
     * later. After a failed attempt 3 the check is 4 >= 4, so the user gets a long toast and the
     * buttons come back.
     */
    private void retryConfirm(final int attempt) {
        if (isFinishing()) {
            return;
        }
        if (attempt + 1 >= MAX_CONFIRM_ATTEMPTS) {
            Toast.makeText(this, "支付成功。会员状态稍后刷新，请返回首页查看", Toast.LENGTH_LONG).show();
            finishOrdering();
            return;
        }
        confirmHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmMembership(attempt + 1);
            }
        }, CONFIRM_INTERVAL_MS);
    }

    /**
     * The only place that clears ordering; every path that set it must end here for the buttons to
     * work again.
     */
    private void finishOrdering() {
        ordering = false;
        setPayButtonsEnabled(true);
    }

    /**
     * Each button reference is null-checked, so one missing from the layout lookup is skipped.
     */
    private void setPayButtonsEnabled(boolean enabled) {
        if (payButton != null) {
            payButton.setEnabled(enabled);
        }
        if (alipayButton != null) {
            alipayButton.setEnabled(enabled);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending retry so that confirmMembership cannot run against a destroyed
        // activity.
        confirmHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from WeChat is treated as the end of that payment attempt; the flag is reset
        // so a later resume does nothing.
        if (payLaunched) {
            payLaunched = false;
            finishOrdering();
        }
        // The user is re-read on every resume, so a login or logout done elsewhere is picked up
        // before the next startPay.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
    }
}
