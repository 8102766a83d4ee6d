/*
 * Lists the members of one PTT call, identified by the call ID passed in the intent. onCreate sets
 * up the list and adapter and starts binding the service. onServiceConnected then registers for
 * EventBus, shows the call's name if the call exists and loads the member list into the adapter.
 * Each CALL_MEMBER_STATUS event reloads the full member list for the same call ID. onDestroy
 * disconnects the service and unregisters from EventBus.
 */
package com.cmcc.poc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.adapter.SessionMemberAdapter;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.pttservice.event.PttCallEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 群聊成员界面
 */
public class SessionMemberActivity extends BaseActivity implements OnClickListener {

  public static final String SESSION_MEMBER_CALLID = "callId";
  private ImageButton btnBack;
  private TextView txtSessionName;
  private ListView listSessionMember;

  /**
   * Overwritten in onCreate by the intent extra, which is null if the caller did not supply it.
   */
  private String curCallId = "";
  private SessionMemberAdapter sessionMemberAdapter;

  private PttService pttService;
  private PttServiceConnector pttServiceConnector = new PttServiceConnector() {

    @Override
    public void onServiceConnected() {
      logger.v("onServiceConnected");
      pttService = pttServiceConnector.getPttService();
      // Registering only after pttService is assigned means the event handler never sees the
      // service unset.
      EventBus.getDefault().register(SessionMemberActivity.this);
      // 显示对讲组名称
      PttCallEntity callEntity = pttService.getPttManager().getCall(curCallId);
      // When the manager has no call for this ID, the title keeps whatever text the layout gives
      // it.
      if (callEntity != null) {
        txtSessionName.setText(callEntity.getCallName());
      }
      List<PttCallMemberEntity> callMemberList = pttService.getPttManager().getCallMemberList(curCallId);
      sessionMemberAdapter.setSessionMemberList(callMemberList);
    }

    @Override
    public void onServiceDisconnected() {
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_session_member);
    curCallId = getIntent().getStringExtra(SESSION_MEMBER_CALLID);
    btnBack = (ImageButton) findViewById(R.id.session_member_btn_back);
    txtSessionName = (TextView) findViewById(R.id.session_member_txt_title);
    listSessionMember = (ListView) findViewById(R.id.session_member_list);
    // The adapter is created before connecting so that onServiceConnected always has an adapter to
    // fill.
    sessionMemberAdapter = new SessionMemberAdapter(this);
    listSessionMember.setAdapter(sessionMemberAdapter);
    btnBack.setOnClickListener(this);
    // Connection is asynchronous, so the list stays empty until onServiceConnected loads it.
    pttServiceConnector.connect(this);
  }

  @Override
  protected void onDestroy() {
    logger.v("onDestory");
    super.onDestroy();
    pttServiceConnector.disconnect(this);

    // If the service never connected, the activity was never registered, so this check prevents
    // unregistering an unregistered subscriber.
    if (EventBus.getDefault().isRegistered(SessionMemberActivity.this)) {
      EventBus.getDefault().unregister(SessionMemberActivity.this);
    }
  }

  /**
   *
   * This method will be called when a PttCallEvent is posted
   *
   */
  public void onEventMainThread(final PttCallEvent event) {
    logger.v("onEventMainThread " + event.getEvent());
    // Any member-status change reloads the entire member list rather than updating a single row;
    // other event types are ignored.
    switch (event.getEvent()) {
      case CALL_MEMBER_STATUS:
        if (pttService != null) {
          List<PttCallMemberEntity> callMemberList = pttService.getPttManager()
              .getCallMemberList(curCallId);
          sessionMemberAdapter.setSessionMemberList(callMemberList);
        }
      default:
        break;
    }
  }

  @Override
  public void onClick(View view) {
    // Only the back button is wired to this listener; it simply closes the screen.
    switch (view.getId()) {
      case R.id.session_member_btn_back:
        finish();
        break;
      default:
        break;
    }
  }

}
