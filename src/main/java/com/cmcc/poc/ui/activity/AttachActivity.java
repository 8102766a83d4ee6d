/*
 * Shows the PTT manager's attach list and saves one call id as the attach id. onCreate binds to
 * the PTT service. Once the service connects, the screen registers with EventBus, fills the list,
 * and marks the attach id stored in login preferences. Confirm writes the adapter's current
 * attachCallId back to those preferences; Back leaves them unchanged. Both buttons close the
 * screen.
 */
package com.cmcc.poc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.adapter.AttachAdapter;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

import java.util.List;

public class AttachActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton btnBack;
    private Button btnConfirm;
    private ListView lstSession;
    private AttachAdapter attachAdapter;
    private PttService pttService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attach);
        btnBack=(ImageButton)findViewById(R.id.attach_btn_back);
        btnConfirm=(Button)findViewById(R.id.attach_btn_confirm);
        lstSession=(ListView)findViewById(R.id.attach_list);

        attachAdapter=new AttachAdapter(this);
        lstSession.setAdapter(attachAdapter);

        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        pttServiceConnector.connect(this);

    }

    @Override
    protected void onDestroy() {
        logger.v("onDestory");
        super.onDestroy();

        pttServiceConnector.disconnect(this);
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }
    /**
     * This is a field initializer, so it already exists when onCreate calls connect on it;
     * pttService stays null until onServiceConnected sets it.
     */
    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {
        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = pttServiceConnector.getPttService();
            // Registration waits for the service, so event handlers, including the inherited
            // SystemEvent handler, only run once pttService is set; onDestroy or finish undo it.
            EventBus.getDefault().register(AttachActivity.this);
            List<PttCallEntity> callList = pttService.getPttManager().getAttachList();
            attachAdapter.setSessionList(callList);

            String attachId=pttService.getPttLoginSp().getAttachId();
            attachAdapter.setAttachCallId(attachId);

        }

        @Override
        public void onServiceDisconnected() {}
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.attach_btn_back:
                finish();
                break;
            case R.id.attach_btn_confirm:
                // If the service has not connected yet, pttService is null and Confirm just closes
                // the screen without saving.
                if(pttService!=null){
                    pttService.getPttLoginSp().setAttachId(attachAdapter.attachCallId);
                }
                finish();
                break;
            default:
                break;
        }
    }
}
