/*
 * Lists call sessions, each with a radio button for choosing the attached call, under a fixed
 * first row that shows only a description text. Position 0 is that row, so counts and item lookups
 * are shifted by one against lstSession. attachCallId holds the selected call's id. The radio
 * listener updates it and then redraws every row, so only the matching row stays checked.
 */
package com.cmcc.poc.ui.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.utils.Logger;

import java.util.List;

public class AttachAdapter extends BaseAdapter {
    private Logger logger = Logger.getLogger(AttachAdapter.class);

    private List<PttCallEntity> lstSession;
    private Context context;
    /**
     * Public, so it can be read directly as well as set through setAttachCallId.
     */
    public String attachCallId = "";

    public AttachAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The extra one is the description row, so a null list still yields one row.
        return lstSession != null ? lstSession.size()+1 : 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 gives null and position n gives lstSession index n-1. With a null list only
        // position 0 is counted, so it is the only one asked for.
        return position == 0 ? null : lstSession.get(position-1);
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
     * Does not notify the list; rows show the new id only after the next redraw.
     */
    public void setAttachCallId(String attachCallId) {
        this.attachCallId = attachCallId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_attach, parent, false);
        }

        TextView txtDesc = (TextView) convertView.findViewById(R.id.attach_txt_desc);
        ConstraintLayout layoutItem = (ConstraintLayout) convertView.findViewById(R.id.attach_item);

        // Header and call rows share one layout, so both parts are toggled every time a recycled
        // view is rebound.
        if (position == 0) {
            txtDesc.setVisibility(View.VISIBLE);
            layoutItem.setVisibility(View.GONE);
        } else {
            txtDesc.setVisibility(View.GONE);
            layoutItem.setVisibility(View.VISIBLE);

            TextView txtCall = (TextView) convertView.findViewById(R.id.attach_txt_item);
            TextView txtAttach = (TextView) convertView.findViewById(R.id.attach_txt_attach);
            RadioButton btnRadio = (RadioButton) convertView.findViewById(R.id.attach_btn_radio);

            final PttCallEntity callEntity = (PttCallEntity) getItem(position);
            txtCall.setText(callEntity.getCallName());

            // A recycled radio button drops the listener of the entity it showed before it is
            // checked for this one.
            btnRadio.setOnCheckedChangeListener(null);
            // getCallId must be non-null here.
            if (callEntity.getCallId().equals(attachCallId)) {
                txtAttach.setVisibility(View.VISIBLE);
                btnRadio.setChecked(true);
            } else {
                txtAttach.setVisibility(View.GONE);
                btnRadio.setChecked(false);
            }

            // The listener captures this row's entity. Redrawing every row after a check re-runs
            // the comparison above, which unchecks the previously selected row. Unchecking leaves
            // attachCallId as it was.
            btnRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        attachCallId = callEntity.getCallId();
                    }

                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}
