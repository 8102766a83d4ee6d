/*
 * Lists the members of a call. Each row's icon and name color show online or offline according to
 * the member's status. The name is followed by a phone number extracted from the member id. The
 * whole list is replaced through setSessionMemberList, which redraws it.
 */
package com.cmcc.poc.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.Logger;

import java.util.List;

public class SessionMemberAdapter extends BaseAdapter {
    private Logger logger = Logger.getLogger(SessionMemberAdapter.class);

    private List<PttCallMemberEntity> lstMember;
    private Context context;

    public SessionMemberAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return lstMember != null ? lstMember.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Called only for positions below getCount, which is 0 while no list is set.
        return lstMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSessionMemberList(List<PttCallMemberEntity> lstMember) {
        this.lstMember = lstMember;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_session_member, parent, false);
        }

        PttCallMemberEntity memberEntity = (PttCallMemberEntity) getItem(position);
        ImageView imgStatus = (ImageView) convertView.findViewById(R.id.session_member_icon_status);
        TextView txtMemberName = (TextView) convertView.findViewById(R.id.session_member_txt_name);
        ImageView imgLevel = (ImageView) convertView.findViewById(R.id.session_member_icon_level);

        // Only MEMBER_INCALL counts as online, so every other status shows the offline icon and
        // color.
        if (PttConstant.MEMBER_INCALL == memberEntity.getStatus()) {
            imgStatus.setImageResource(R.drawable.member_icon_online);
            txtMemberName.setTextColor(ContextCompat.getColor(context, R.color.txt_session_member_item_online));
        } else {
            imgStatus.setImageResource(R.drawable.member_icon_offline);
            txtMemberName.setTextColor(ContextCompat.getColor(context, R.color.txt_session_member_item_offline));
        }

        // Shows the member name followed by the ExtractPhone result of the member id in
        // parentheses.
        txtMemberName.setText(memberEntity.getMemberName()+"("+ CommonUtil.ExtractPhone(memberEntity.getMemberId())+")");
        // The level icon is hidden on every row.
        imgLevel.setVisibility(View.GONE);

        return convertView;
    }
}
