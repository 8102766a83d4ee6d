/*
 * Shows call sessions as a plain list and highlights, with a selected background, the row whose
 * call id equals attachCallId. Each row view is tagged with its session's call id, so code holding
 * the view can tell which session it shows. The list is replaced whole through setSessionList.
 */
package com.cmcc.poc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.utils.Logger;

import java.util.List;

public class SessionAdapter extends BaseAdapter {
    private Logger logger = Logger.getLogger(SessionAdapter.class);

    private List<PttCallEntity> lstSession;
    private Context context;
    private String attachCallId = "";

    public SessionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return lstSession != null ? lstSession.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // With a null list getCount is 0, so this is never asked for a position.
        return lstSession.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSessionList(List<PttCallEntity> lstSession) {
        this.lstSession = lstSession;
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next redraw; it does not notify the list.
     */
    public void setAttachCallId(String attachCallId) {
        this.attachCallId = attachCallId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_session, parent, false);
        }

        PttCallEntity callEntity = (PttCallEntity) getItem(position);
        // Both backgrounds are set explicitly, so a recycled view never keeps the previous row's
        // highlight.
        if (callEntity.getCallId().equals(attachCallId)) {
            convertView.setBackgroundResource(R.drawable.session_bg_item_select);
        } else {
            convertView.setBackgroundResource(R.drawable.session_bg_item);
        }

        TextView txtSessionName = (TextView) convertView.findViewById(R.id.item_txt_session_name);
        txtSessionName.setText(callEntity.getCallName());

        convertView.setTag(callEntity.getCallId());

        return convertView;
    }
}
