/*
 * Shows the signed-in user's purchase records in a list, with an empty-state text when there are
 * none. onCreate sets up the adapter; if a user is logged in, getPayList fetches the records by
 * uid, otherwise the login screen is opened and the records are fetched on return once a user has
 * signed in. The response is copied into PayListBean objects, collected in payList and passed to
 * the adapter, while showEmpty switches between the list and the empty text.
 */
package net.taldano.altitude;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import java.util.ArrayList;
import java.util.List;

import net.taldano.altitude.adapter.PayListAdapter;
import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.bean.PayListBean;
import net.taldano.altitude.model.PayListResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayListActivity extends AppCompatActivity {

    /**
     * Created on the first non-empty response and only appended to afterwards, never cleared.
     */
    private List<PayListBean> payList;
    private AGConnectUser userInfo;
    private TextView emptyView;
    private ListView listView;
    PayListAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_list);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("购买记录");
        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.tv_empty);
        mAdapter = new PayListAdapter(PayListActivity.this);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // Without a user no request is made, and this activity stays open beneath the login
        // screen.
        if (userInfo != null) {
            getPayList(userInfo.getUid());
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the login screen: the records are fetched once a user has signed in there.
        if (userInfo == null && AGConnectAuth.getInstance().getCurrentUser() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
            getPayList(userInfo.getUid());
        }
    }

    public void getPayList(String uid) {
        ApiService.getInstance().getPayList(uid).enqueue(new Callback<PayListResp>() {
            @Override
            public void onResponse(Call<PayListResp> call, Response<PayListResp> response) {
                // A null body, an empty list and a network failure all show the empty text in the
                // same way.
                PayListResp resp = response.body();
                if (resp == null) {
                    showEmpty(true);
                    return;
                }
                if (resp.payList != null && resp.payList.size() > 0) {
                    showEmpty(false);
                    if (payList == null) {
                        payList = new ArrayList<PayListBean>();
                    }
                    for (int i=0;i<resp.payList.size();i++) {
                        // Each server entry is copied field by field into a new bean instead of
                        // being reused.
                        PayListBean bean = new PayListBean();
                        bean.uid = resp.payList.get(i).uid;
                        bean.orderid = resp.payList.get(i).orderid;
                        bean.status = resp.payList.get(i).status;
                        bean.paytotal = resp.payList.get(i).paytotal;
                        bean.create_time = resp.payList.get(i).create_time;
                        bean.pay_time = resp.payList.get(i).pay_time;
                        payList.add(bean);
                    }
                    // The whole collected list is passed to the adapter once, after the loop.
                    mAdapter.addItem(payList);
                } else {
                    showEmpty(true);
                }
                Log.d("XDY", "");
            }

            @Override
            public void onFailure(Call<PayListResp> call, Throwable t) {
                t.printStackTrace();
                showEmpty(true);
            }
        });
    }

    /**
     * The list and the empty text are always shown opposite each other; a null view is skipped.
     */
    private void showEmpty(boolean empty) {
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    public void onBackClick(View view) {
        finish();
    }
}
