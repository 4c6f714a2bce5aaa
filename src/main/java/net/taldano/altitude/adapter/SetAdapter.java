package net.taldano.altitude.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.taldano.altitude.R;
import net.taldano.altitude.bean.SetBean;

/**
 * Rows of the "me" menu: each row of layoutId shows the entry's icon in set_icon and its label in
 * set_name. The list is used as given, so edits to it show after notifyDataSetChanged.
 */
public class SetAdapter extends ArrayAdapter<SetBean> {

    private final int layoutId;

    public SetAdapter(Context context, int layoutId, List<SetBean> list) {
        super(context, layoutId, list);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.set_icon);
            holder.name = convertView.findViewById(R.id.set_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SetBean bean = getItem(position);
        if (bean != null) {
            holder.icon.setImageResource(bean.iconId);
            holder.name.setText(bean.menuName);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
