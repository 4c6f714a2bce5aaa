package net.taldano.altitude.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taldano.altitude.bean.PayListBean;

/**
 * Purchase records in android.R.layout.simple_list_item_2 rows: text1 has the order id and the
 * amount, text2 the status and the times. The empty state is PayListActivity's own text view.
 */
public class PayListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<PayListBean> mList = new ArrayList<PayListBean>();

    public PayListAdapter(Context context) {
        mContext = context;
    }

    /**
     * PayListActivity passes its whole collected list each time, so the rows are replaced by the
     * given list rather than appended to, and no record shows twice.
     */
    public void addItem(List<PayListBean> list) {
        List<PayListBean> copy = list == null ? new ArrayList<PayListBean>() : new ArrayList<PayListBean>(list);
        mList.clear();
        mList.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PayListBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(android.R.id.text1);
            holder.detail = convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PayListBean bean = mList.get(position);
        holder.title.setText("订单号: " + nullToEmpty(bean.orderid) + "    金额: " + formatAmount(bean.paytotal));
        StringBuilder detail = new StringBuilder();
        detail.append(bean.status == 1 ? "已支付" : "未支付");
        detail.append("    下单时间: ").append(nullToEmpty(bean.create_time));
        if (!TextUtils.isEmpty(bean.pay_time)) {
            detail.append("    支付时间: ").append(bean.pay_time);
        }
        holder.detail.setText(detail.toString());
        return convertView;
    }

    /** paytotal is in fen: 4800 becomes ¥48.00. */
    private String formatAmount(int fen) {
        int cents = Math.abs(fen % 100);
        return "¥" + (fen / 100) + "." + (cents < 10 ? "0" + cents : String.valueOf(cents));
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    static class ViewHolder {
        TextView title;
        TextView detail;
    }
}
