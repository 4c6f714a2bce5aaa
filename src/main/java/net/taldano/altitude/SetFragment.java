/*
 * Builds the "me" tab: a header that opens the user page or the login page, and a six-entry menu
 * whose taps toNewActivity routes by position. The signed-in user is read in onCreateView and
 * again in every onResume, which also sets the nickname header and calls requestConfig.
 * requestConfig stores the fetched config in BaseApplication.config and may rename the first menu
 * entry through the shared list field. The entry order built in getData must match the position
 * branches in toNewActivity.
 */
package net.taldano.altitude;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.taldano.altitude.adapter.SetAdapter;
import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.bean.SetBean;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.utils.CommonUtils;
import net.taldano.altitude.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetFragment extends Fragment {

    SetAdapter adapter;
    /**
     * The list that getData fills and requestConfig edits, renaming its first element.
     */
    List<SetBean> list;
    private ListView listView;
    /**
     * Log tag, also used by RegisterActivity.
     */
    public static final String TAG = "XDY";

    private View topView;
    private AGConnectUser userInfo; //华为服务登录实例
    TextView mtvNickName; //昵称

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set, container, false);
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        topView = view.findViewById(R.id.topView);
        // The click reads userInfo when it happens, so a login made elsewhere takes effect once
        // onResume has refreshed the field.
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo != null) {
                    Intent toUser = new Intent(v.getContext(), UserActivity.class);
                    startActivity(toUser);
                } else {
                    Intent toLogin = new Intent(v.getContext(), LoginActivity.class);
                    startActivity(toLogin);
                }
            }
        });

        listView = view.findViewById(R.id.listView);

        TextView mtvNavitation = view.findViewById(R.id.navigation_title);
        mtvNavitation.setText("我的");

        mtvNickName = view.findViewById(R.id.tv_nick_name);
        // Besides returning the list, getData also assigns the list field; later config responses
        // edit that same list in place before notifyDataSetChanged.
        adapter = new SetAdapter(getActivity(), R.layout.set_item, getData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                toNewActivity(i);
            }
        });
        return view;
    }

    public void requestConfig() {
        String versionName = CommonUtils.getVersion();
        String channel = CommonUtils.getChannelName();
        // Without a signed-in user, the config is requested with an empty uid.
        String uid = userInfo != null ? userInfo.getUid() : "";
        ApiService.getInstance().getConfig(uid, versionName, channel).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // The response may arrive after the fragment has left its activity. Returning
                // early avoids touching the adapter then.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                ConfigResp configResp = response.body();
                if (configResp != null && configResp.config != null) {
                    BaseApplication.config = configResp.config;
                    // Only the first entry, the VIP one, is renamed, and only when the config
                    // supplies a menu name. The other entries keep their built-in labels.
                    if (list != null && list.size() > 0) {
                        if (configResp.config.menu != null) {
                            list.get(0).menuName = configResp.config.menu;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private List<SetBean> getData() {


        // The order here fixes the positions used by toNewActivity: 0 VIP, 1 share, 2 help, 3
        // privacy, 4 protocol, 5 about.
        list = new ArrayList<>();

        SetBean setVip = new SetBean();
        setVip.iconId = R.drawable.menu_vip;
        setVip.menuName = "VIP会员中心";
        list.add(setVip);


        SetBean setShare = new SetBean();
        setShare.iconId = R.drawable.button_share;
        setShare.menuName = "分享给好友";
        list.add(setShare);


        SetBean setHelp = new SetBean();
        setHelp.iconId = R.drawable.menu_help;
        setHelp.menuName = "使用帮助";
        list.add(setHelp);

        SetBean setPrivacy = new SetBean();
        setPrivacy.iconId = R.drawable.menu_privacy;
        setPrivacy.menuName = "隐私政策";
        list.add(setPrivacy);

        SetBean setProtocol = new SetBean();
        setProtocol.iconId = R.drawable.menu_protol;
        setProtocol.menuName = "服务协议";
        list.add(setProtocol);

        SetBean setAbout = new SetBean();
        setAbout.iconId = R.drawable.menu_about;
        setAbout.menuName = "关于";
        list.add(setAbout);
        return list;

    }

    private void toNewActivity(int position) {
        // Position 0 needs a signed-in user. Without one, a toast asks the user to log in and the
        // login page opens instead of the payment page.
        if (position == 0) {
            if (userInfo != null) {
                startActivity(new Intent(getContext(), PayActivity.class));
            } else {
                // 去登录
                Toast.makeText(getActivity(), "请先登录.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        } else if (position == 1) {
            shareToWeChat();
        } else if (position == 2) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.HELP_PAGE_URL);
            intent.putExtra("name", "使用帮助");
            startActivity(intent);
        } else if (position == 3) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.PRIVACY_PAGE_URL);
            intent.putExtra("name", "隐私协议");
            startActivity(intent);
        } else if (position == 4) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", AppConfig.PROTOCOL_PAGE_URL);
            intent.putExtra("name", "用户协议");
            startActivity(intent);
        } else {
            // Every position outside 0 to 4, which here means the about entry at 5, shows a dialog
            // with the version and the ICP number.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View aboutView = LayoutInflater.from(getContext()).inflate(R.layout.layout_about, null);
            TextView tvVersion = aboutView.findViewById(R.id.version);
            // Joins the version name and the analytics channel with a dot: "1.2.0" and "store"
            // give "1.2.0.store". An unreadable version gives an empty name, so the text becomes
            // ".store".
            tvVersion.setText(getAppVersionName(getContext()) + "." + AnalyticsConfig.getChannel(getActivity().getApplicationContext()));
            TextView tvIcp = aboutView.findViewById(R.id.icp);
            tvIcp.setText(AppConfig.ICP_CODE);

            // Blue text marks the ICP number as a link; tapping it opens the public filing site in
            // a browser.
            tvIcp.setTextColor(Color.BLUE);
            // 设置链接的点击事件，跳转到工信部网站
            tvIcp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/#/home"));
                    startActivity(intent);
                }
            });
            builder.setView(aboutView);
            builder.show();
        }
    }

    // 微信分享
    public void shareToWeChat() {
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", true);
        WXWebpageObject webpage = new WXWebpageObject();
        // 分享页面链接
        webpage.webpageUrl = AppConfig.SHARE_URL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "GPS海拔表-实时海拔测量仪";
        msg.description = "准确实时测量海拔高度,经纬度,方向等，还可以把带着海拔等信息的照片分享到社交网络！";
        // The thumbnail is the app icon, turned into bytes by CommonUtils.bmpToByteArray.
        msg.thumbData = CommonUtils.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.icon), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = CommonUtils.buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession sends the link to a chat rather than to the moments feed.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // sendReq hands the request to WeChat; its return value is not checked here.
        api.sendReq(req);
    }

    /**
     * Returns the installed package's versionName. It returns an empty string when the name is
     * null or empty, or when the lookup throws; an exception is logged, not rethrown.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call in onPause for the analytics library.
        MobclickAgent.onResume(getActivity());
        if (AGConnectAuth.getInstance() != null) {
            // Refreshing here picks up a login or registration done in another activity while this
            // fragment was hidden.
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // 修改显示当前用户的昵称
        if (userInfo != null) {
            String userPhone = userInfo.getPhone();
            String nickName = StringUtils.userNickName(userInfo.getDisplayName(), userPhone);
            // The default nickname sent at registration is replaced by the local form of the phone
            // number, so a new user sees the number rather than that default.
            if ("新用户".equals(nickName)) {
                mtvNickName.setText(StringUtils.localPhone(userPhone));
            } else {
                mtvNickName.setText(nickName);
            }
        } else {
            mtvNickName.setText("注册/登录");
        }
        // Config is requested again on every resume, so the first entry's label can change each
        // time the tab returns.
        requestConfig();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }
}
