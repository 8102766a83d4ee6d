/*
 * Runs the message screen of a push-to-talk session: a title bar with a session picker and a
 * member popup, a message list that loads older pages on pull-to-refresh, and a bottom area that
 * switches between the PTT, text, image and voice-message panels. The caller must first run
 * initView to look up the child views, then bindService to supply the PttService, register on the
 * EventBus and build the adapters. unBindService reverses the binding. The call that the service's
 * PttManager reports as burst-attached becomes curCallId; reloadCallData, updatePttStatus and the
 * onEventMainThread handlers keep the title, status line, PTT button and list in step with that
 * call. Screen touches and hardware keys become burstRequest/burstRelease, and voice messages are
 * recorded through the service's audio manager while the send button is held.
 */
package com.cmcc.poc.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.BaseActivity;
import com.cmcc.poc.ui.activity.SessionMemberActivity;
import com.cmcc.poc.ui.adapter.MessageAdapter;
import com.cmcc.poc.ui.adapter.SessionAdapter;
import com.cmcc.poc.ui.adapter.SessionMemberAdapter;
import com.cmcc.poc.utils.DialogUtil;
import com.cmcc.poc.utils.DisplayMetricsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cmcc.poc.ui.activity.CameraActivity;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.event.AudioEvent;
import com.dalvelio.ptt.pttservice.event.PttCallEvent;
import com.dalvelio.ptt.pttservice.event.PttGroupEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own children: it is the refresh listener of the swipe layout, the click listener
 * of most buttons, and the touch listener of the PTT button and the voice send button. Many
 * methods cast getContext() to BaseActivity, so the layout must be inflated in a BaseActivity.
 * Before initView, the view fields are null. Before bindService, pttService and messageAdapter are
 * null.
 */
public class MainMessageLayout extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnTouchListener {

    private final static Logger logger = Logger.getLogger(MainMessageLayout.class);

    private ConstraintLayout layoutTitle;
    private ImageButton btnTitleMore;
    private ImageButton btnTitleSession;
    private TextView txtTitleSessionName;
    private ImageButton btnTitleSessionMember;
    private SwipeRefreshLayout layoutSwipe;
    private ListView listMessage;

    private ConstraintLayout layoutPtt;
    private ImageView imgPttStatus;
    private TextView txtPttStatus;
    private ImageButton btnPttBurst;
    private TextView txtListenWait;

    private TextView txtRequestNum;
    private TextView txtRequestWait;

    private ImageButton btnAudio;
    private ImageButton btnTxt;
    private ImageButton btnImage;

    private ConstraintLayout layoutTxt;
    private ImageButton btnTxtClose;
    private EditText editTxt;
    private Button btnTxtSend;

    private ConstraintLayout layoutImage;
    private Button btnCamera;
    private Button btnAlbum;
    private ImageButton btnImageCancel;

    private ConstraintLayout layoutAudio;
    private Button btnAudioSend;
    private ImageButton btnAudioCancel;

    private PopupWindow popupSession;
    private ListView listSession;
    private SessionAdapter sessionAdapter;

    private PopupWindow popupSessionMember;
    private TextView txtSessionName;
    private ListView listSessionMember;
    private SessionMemberAdapter sessionMemberAdapter;

    private MessageAdapter messageAdapter;
    /**
     * Id of the call whose messages and status are on screen. It is "" when no call is attached.
     * reloadCallData compares it with the manager's attached id and does nothing while they match.
     */
    private String curCallId = "";
    /**
     * Largest number of characters sent in one text message. For example, sendTxtMsg sends 300
     * typed characters as three messages of 144, 144 and 12.
     */
    private static int TXT_MSG_LEN_LIMIT = 144;
    /**
     * Number of messages fetched per history page: once when a call is opened and once on each
     * pull-to-refresh.
     */
    private static final int LOAD_MESSAGE_COUNT_PER = 20;

    /**
     * List position saved before the bottom panels change, so the list can be put back at the same
     * row. The panel switches and scrollToBottomListItem update it.
     */
    private int bottomPosition = 0;
    private PttService pttService;
    private InputMethodManager inputMethodManager;
    private MediaRecorder mediaRecorder;
    /**
     * Path shared by the voice recorder and the image/camera result handlers: the file being
     * recorded, or the picked media that is then sent.
     */
    private String mediaPath = "";
    /**
     * Recording length read from the audio manager in stopAudioRecord. The ACTION_UP branch of
     * onTouch sends the clip only when this value is above 1.
     */
    private int audioTime = 0;
    private Timer audioRecorderTimer;
    /**
     * Cap on a voice message, in seconds. When the recorder reports its limit, this value is sent
     * as the message duration.
     */
    private static final int AUDIO_RECORD_LIMITED = 60;
    /**
     * Non-null only while the on-screen PTT button is held. Its task repeats the floor request. It
     * is cancelled on release, when the call starts talking and on unBindService. The repeating
     * task also checks it as a flag.
     */
    private Timer requestTimer;
    /**
     * Screen wake lock created in initView. It is held while the floor is requested or a voice
     * message is recorded.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Prompt shown during voice recording. Its tag holds AUDIO_DIALOG_REQUEST or
     * AUDIO_DIALOG_RELEASE, so onTouch replaces it only when the finger crosses the edge of the
     * audio panel.
     */
    private PromptDialog dialogAudioPrompt;
    private ProcessDialog dialogPrompt;

    /**
     * Tag values for the two recording prompts: "inside the panel, will send" and "outside the
     * panel, will discard".
     */
    private static final int AUDIO_DIALOG_REQUEST = 4097;
    private static final int AUDIO_DIALOG_RELEASE = 4098;

    /**
     * Message code posted by onRefresh with a 500 ms delay.
     */
    private static final int REFRESH_COMPLETE = 1;

    /**
     * Created without a Looper, so it runs on the thread that built the view (the UI thread) and
     * can touch the list and the swipe layout directly.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // The spinner is stopped first, so it also stops when no service or call is
                    // available.
                    layoutSwipe.setRefreshing(false);
                    if (pttService != null) {
                        String attachCallId = pttService.getPttManager().getBurstAttachCallId();
                        PttCallEntity callEntity = pttService.getPttManager().getCall(attachCallId);
                        if (callEntity != null) {
                            // Loads the next older page. The second argument is the point in time
                            // to page back from. reloadCallData passes the current time; here it
                            // is the adapter's getLastMessageUpdated value.
                            List<PttMessageEntity> lstMessage = pttService.getPttManager().getHistoryMsg(attachCallId, messageAdapter.getLastMessageUpdated(), LOAD_MESSAGE_COUNT_PER);
                            messageAdapter.loadHistoryList(lstMessage);
                            // Selects index lstMessage.size(). With a full page of 20 the
                            // selection lands on row 20, just past the rows that were loaded.
                            listMessage.setSelection(lstMessage.size());
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The three standard view constructors all end in init. Child views are only looked up later,
     * in initView.
     */
    public MainMessageLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public MainMessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MainMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Empty. An inflated layout gets its children after the constructor has run, so no view
     * lookups can happen here.
     */
    private void init(AttributeSet attrs, int defStyle) {
    }

    @Override
    public void finalize() {
        stopAudioRecord();
    }

    /**
     * Must run after the layout is inflated and before bindService, because every later method
     * uses the views it finds here.
     */
    public void initView() {
        layoutTitle = (ConstraintLayout) findViewById(R.id.message_head);
        btnTitleMore = (ImageButton) findViewById(R.id.message_btn_more);
        btnTitleSession = (ImageButton) findViewById(R.id.message_btn_session);
        txtTitleSessionName = (TextView) findViewById(R.id.message_txt_session_name);
        btnTitleSessionMember = (ImageButton) findViewById(R.id.message_btn_session_member);

        layoutSwipe = (SwipeRefreshLayout) findViewById(R.id.message_refresh);
        listMessage = (ListView) findViewById(R.id.message_list);

        layoutPtt = (ConstraintLayout) findViewById(R.id.message_ptt);
        imgPttStatus = (ImageView) findViewById(R.id.message_icon_ptt_status);
        txtPttStatus = (TextView) findViewById(R.id.message_txt_ptt_status);
        btnPttBurst = (ImageButton) findViewById(R.id.message_btn_burst);
        txtListenWait = (TextView) findViewById(R.id.message_txt_listen_wait);
        txtRequestNum = (TextView) findViewById(R.id.message_txt_request_num);
        txtRequestWait = (TextView) findViewById(R.id.message_txt_request_wait);
        btnAudio = (ImageButton) findViewById(R.id.message_btn_audio);
        btnTxt = (ImageButton) findViewById(R.id.message_btn_txt);
        btnImage = (ImageButton) findViewById(R.id.message_btn_image);

        layoutTxt = (ConstraintLayout) findViewById(R.id.message_txt);
        btnTxtClose = (ImageButton) findViewById(R.id.message_btn_txt_close);
        editTxt = (EditText) findViewById(R.id.message_edit_msg);
        btnTxtSend = (Button) findViewById(R.id.message_btn_txt_send);

        layoutImage = (ConstraintLayout) findViewById(R.id.message_layout_image);
        btnCamera = (Button) findViewById(R.id.message_btn_camera);
        btnAlbum = (Button) findViewById(R.id.message_btn_album);
        btnImageCancel = (ImageButton) findViewById(R.id.message_btn_image_cancel);

        layoutAudio = (ConstraintLayout) findViewById(R.id.message_layout_audio);
        btnAudioSend = (Button) findViewById(R.id.message_btn_audio_send);
        btnAudioCancel = (ImageButton) findViewById(R.id.message_btn_audio_cancel);

        // Starting state: only the PTT panel is shown. The panel-switch methods below keep exactly
        // one of the four bottom panels visible.
        layoutPtt.setVisibility(VISIBLE);
        layoutTxt.setVisibility(GONE);
        layoutImage.setVisibility(GONE);
        layoutAudio.setVisibility(GONE);

        btnTitleMore.setOnClickListener(this);
        btnTitleSession.setOnClickListener(this);
        btnTitleSessionMember.setOnClickListener(this);

        layoutSwipe.setOnRefreshListener(this);

        // The PTT button uses a touch listener instead of a click listener, so press and release
        // can be seen as separate events.
        btnPttBurst.setOnTouchListener(this);
        btnTxt.setOnClickListener(this);
        btnAudio.setOnClickListener(this);
        btnImage.setOnClickListener(this);

        btnTxtClose.setOnClickListener(this);
        btnTxtSend.setOnClickListener(this);

        btnCamera.setOnClickListener(this);
        btnAlbum.setOnClickListener(this);
        btnImageCancel.setOnClickListener(this);

        // The voice send button also needs press, move and release events, to start recording and
        // to judge where the finger is lifted.
        btnAudioSend.setOnTouchListener(this);
        btnAudioCancel.setOnClickListener(this);

        // Tapping the message list while the text panel is open returns to the PTT panel and hides
        // the keyboard. Returning false lets the list still scroll on the same touch.
        listMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (layoutTxt.getVisibility() == VISIBLE) {
                    onLayoutPttVisible();
                }

                return false;
            }
        });

        // SCREEN_DIM keeps the screen on at low brightness. ON_AFTER_RELEASE resets the
        // user-activity timer on release, so the screen stays on a little longer after the lock
        // goes.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        wakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MainMessagelayout");
    }

    /**
     * Returns true when the back press was used to close the audio, text or image panel and bring
     * back the PTT panel. Returns false, leaving the press to the caller, when the PTT panel was
     * already showing.
     */
    public boolean onBackPressed() {
        boolean ret = false;
        if (layoutAudio.getVisibility() == VISIBLE ||
                layoutTxt.getVisibility() == VISIBLE ||
                layoutImage.getVisibility() == VISIBLE) {
            onLayoutPttVisible();
            ret = true;
        }

        return ret;
    }

    /**
     * The image loader's memory cache is cleared on every call, even when the attached call has
     * not changed.
     */
    private void reloadCallData() {
        ImageLoader.getInstance().clearMemoryCache();

        if (pttService != null) {
            String attachCallId = pttService.getPttManager().getBurstAttachCallId();
            // Reloads only when the manager's attached call differs from curCallId. Repeated
            // events for the same call therefore do not reset the list.
            if (!curCallId.equals(attachCallId)) {
                PttCallEntity callEntity = pttService.getPttManager().getCall(attachCallId);

                messageAdapter.reset();
                if (callEntity != null) {
                    // curCallId must be set before updatePttStatus runs, because updatePttStatus
                    // calls back into reloadCallData. Once the ids match, that nested call stops
                    // after clearing the cache instead of reloading again.
                    curCallId = attachCallId;
                    txtTitleSessionName.setText(callEntity.getCallName());
                    btnTitleSessionMember.setClickable(true);

                    // The first page is read back from the current time, so the newest 20 messages
                    // are shown and the list is scrolled to its end.
                    List<PttMessageEntity> lstMessage = pttService.getPttManager().getHistoryMsg(attachCallId,
                            DateUtil.getTime(), LOAD_MESSAGE_COUNT_PER);
                    messageAdapter.loadHistoryList(lstMessage);
                    updatePttStatus(callEntity);
                    scrollToBottomListItem();
                } else {
                    // When there is no attached call, the title is blank and the member button
                    // cannot be clicked, so the member popup cannot open for a call that does not
                    // exist.
                    curCallId = "";
                    txtTitleSessionName.setText("");
                    btnTitleSessionMember.setClickable(false);
                }
            }
        }
    }

    /**
     * Starts with reloadCallData so a switch of attached call is picked up. It then hides the wait
     * texts and sets the status icon, status text and PTT button background from the call's state
     * and burst state.
     */
    private void updatePttStatus(PttCallEntity callEntity) {
        reloadCallData();
        txtListenWait.setVisibility(GONE);
        txtRequestNum.setVisibility(GONE);
        txtRequestWait.setVisibility(GONE);
        // Only an established call shows burst states. Calling and any other status get fixed
        // texts and the idle button.
        if (PttConstant.ESTABLISH == callEntity.getStatus()) {
            switch (callEntity.getBurstStatus()) {
                case PttConstant.IDLE:
                    imgPttStatus.setBackgroundResource(R.drawable.main_icon_ptt_idle);
                    // Shows the idle text with the member counts. For example, 3 members in the
                    // call out of 5 gives "(3/5)" after the idle string.
                    String status = getResources().getString(R.string.message_ptt_idle) +
                            "(" + callEntity.getInCallMemberCount() + "/" +  callEntity.getMemberCount() + ")";
                    txtPttStatus.setText(status);
                    btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_idle);
                    // While the manager reports a pending burst click, the button shows the
                    // "request" variant of the idle or listening image.
                    if (pttService.getPttManager().isBurstClick()) {
                        btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_idle_request);
                    }

                    break;
                case PttConstant.TALKING:
                    imgPttStatus.setBackgroundResource(R.drawable.main_icon_ptt_talk);
                    txtPttStatus.setText(getResources().getString(R.string.message_ptt_talk));
                    btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_talk);
                    // The floor has been granted, so the 2-second repeat of the request stops
                    // here, even if the button is still held.
                    if (requestTimer != null) {
                        requestTimer.cancel();
                        requestTimer = null;
                    }
                    break;
                case PttConstant.LISTENING:
                    imgPttStatus.setBackgroundResource(R.drawable.main_icon_ptt_listen);
                    // The status text starts with the name of the member who holds the floor.
                    status = callEntity.getBurstName() + getResources().getString(R.string.message_ptt_listening);
                    txtPttStatus.setText(status);
                    btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_listen);
                    if (pttService.getPttManager().isBurstClick()) {
                        btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_listen_request);
                    }

                    break;
            }
        } else if (PttConstant.CALLING == callEntity.getStatus()) {
            imgPttStatus.setBackgroundResource(R.drawable.main_icon_ptt_listen);
            txtPttStatus.setText(getResources().getString(R.string.message_session_calling));
            btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_idle);
        } else {
            imgPttStatus.setBackgroundResource(R.drawable.main_icon_ptt_listen);
            txtPttStatus.setText(getResources().getString(R.string.message_session_closed));
            btnPttBurst.setBackgroundResource(R.drawable.main_btn_ptt_idle);
        }
    }

    /**
     * Order matters: the service is stored first, then the object subscribes to events. The popups
     * and the message adapter must exist before reloadCallData fills them.
     */
    public void bindService(PttService pttService) {
        logger.v("bindService");
        this.pttService = pttService;

        // greenrobot EventBus rejects registering the same subscriber twice, so a repeated
        // bindService checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initPopSession();
        initPopSessionMember();
        messageAdapter = new MessageAdapter(getContext(), pttService);
        listMessage.setAdapter(messageAdapter);

        reloadCallData();
    }

    /**
     * After this call no onEventMainThread handler is delivered. pttService is null until the next
     * bindService.
     */
    public void unBindService() {
        logger.v("unBindService");
        this.pttService = null;
        // a PTT button still held asks for the floor no more
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Does not load anything itself. After 500 ms the REFRESH_COMPLETE handler stops the spinner
     * and loads the next older page.
     */
    @Override
    public void onRefresh() {
        messageHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 500);
    }

    /**
     * Routes each click by view id. The image and audio cancel buttons and the text close button
     * all lead back to the PTT panel.
     */
    @Override
    public void onClick(View v) {
        logger.v("onClick id " + v.getId());

        switch (v.getId()) {
            case R.id.message_btn_more:
                showDrawer();

                break;
            case R.id.message_btn_session_member:
                showPopSessionMember(layoutTitle);

                break;
            case R.id.message_btn_session:
                showPopSession(layoutTitle);

                break;
            case R.id.message_btn_audio:
                onLayoutAudioVisible();
                break;
            case R.id.message_btn_txt:
                onLayoutTxtVisible();
                break;
            case R.id.message_btn_image:
                onLayoutImageVisible();
                break;
            case R.id.message_btn_txt_close:
                onLayoutPttVisible();
                break;
            case R.id.message_btn_txt_send:
                sendTxtMsg();
                break;
            case R.id.message_btn_camera:
                entryCameraActivity();

                break;
            case R.id.message_btn_album:
                entryAlbumActivity();

                break;
            case R.id.message_btn_image_cancel:
                onLayoutPttVisible();
                break;

            case R.id.message_btn_audio_cancel:
                onLayoutPttVisible();
                break;
        }
    }

    /**
     * Handles only the PTT button and the voice send button, and returns true for both so no click
     * follows.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;

        if (v.getId() == R.id.message_btn_burst) {
            // Without a service, or without a call for curCallId, the touch is still consumed but
            // does nothing.
            if (pttService == null) {
                logger.w("btnBurstSendOnTouchListener pttService is null");
                ret = true;
            } else {
                // Looks up the call by curCallId, the call on screen. dispatchKeyEvent uses the
                // manager's attached id instead.
                final PttCallEntity callEntity = pttService.getPttManager().getCall(curCallId);
                if (callEntity == null) {
                    logger.w("btnBurstSendOnTouchListener call " + curCallId + " is not exist");
                    ret = true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The first request goes out on the press. The timer below only repeats it
                        // while the finger stays down.
                        burstRequest(callEntity);

                        // repeat the request every 2 s while the button is held
                        if (requestTimer == null) {
                            requestTimer = new Timer();
                            // TimerTask runs on the Timer's own thread. The first repeat comes
                            // 2000 ms after the press and then every 2000 ms.
                            requestTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The request, and the prompt it may show, run on the UI
                                    // thread; a tick that comes after the timer is stopped sends
                                    // nothing.
                                    ((BaseActivity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The captured callEntity is the one from the press,
                                            // so repeats stop once that call leaves the ESTABLISH
                                            // state.
                                            if (requestTimer != null && callEntity.getStatus() == PttConstant.ESTABLISH) {
                                                burstRequest(callEntity);
                                            }
                                        }
                                    });
                                }
                            }, 2000, 2000);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // UP and CANCEL both stop the repeats and release the floor, so a touch
                        // stolen by a parent does not leave the floor requested.
                        if (requestTimer != null) {
                            requestTimer.cancel();
                            requestTimer = null;
                        }

                        burstRelease(callEntity);
                    }

                    // Runs for every event, including moves, so the button image follows the
                    // request state at once.
                    updatePttStatus(callEntity);
                    ret = true;
                }
            }
        } else if (v.getId() == R.id.message_btn_audio_send) {
            // Hit test in screen coordinates against the audio panel's bounds. For example, with
            // the panel at (0,1500) and size 1080x420, a finger at rawY 1400 is outside and gets
            // the release prompt.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int[] location = new int[2];
                layoutAudio.getLocationOnScreen(location);
                logger.v("layout width " + layoutAudio.getWidth() + " heigth " + layoutAudio.getHeight() +
                        " locX " + location[0] + " locY " + location[1]);
                logger.v("event rawX " + event.getRawX() + " rawY " + event.getRawY());

                if (event.getRawX() > location[0] && event.getRawY() > location[1] &&
                        event.getRawX() < (location[0] + layoutAudio.getWidth()) &&
                        event.getRawY() < (location[1] + layoutAudio.getHeight())) {
                    // The prompt is replaced only when its tag differs from the region the finger
                    // is in, so moving inside one region does not rebuild the dialog.
                    if (dialogAudioPrompt != null && dialogAudioPrompt.tag != null &&
                            ((int) dialogAudioPrompt.tag) != AUDIO_DIALOG_REQUEST) {
                        dialogAudioPrompt.dismiss();
                        dialogAudioPrompt = DialogUtil.showPromptDialog(getContext(), R.drawable.main_icon_audio_request, R.string.message_prompt_audio_request);
                        dialogAudioPrompt.setTag(AUDIO_DIALOG_REQUEST);
                    }
                } else {
                    if (dialogAudioPrompt != null && dialogAudioPrompt.tag != null &&
                            ((int) dialogAudioPrompt.tag) != AUDIO_DIALOG_RELEASE) {
                        dialogAudioPrompt.dismiss();
                        dialogAudioPrompt = DialogUtil.showPromptDialog(getContext(), R.drawable.main_icon_audio_release, R.string.message_prompt_audio_release);
                        dialogAudioPrompt.setTag(AUDIO_DIALOG_RELEASE);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startAudioRecord();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Acts only while the audio manager is recording. stopAudioRecord returns false
                // without stopping when record or storage permission is missing.
                if (pttService.getAudioManager().isRecording()) {
                    if (stopAudioRecord()) {
                        int[] location = new int[2];
                        layoutAudio.getLocationOnScreen(location);
                        logger.v("layout width " + layoutAudio.getWidth() + " heigth " + layoutAudio.getHeight() +
                                " locX " + location[0] + " locY " + location[1]);
                        logger.v("event rawX " + event.getRawX() + " rawY " + event.getRawY());

                        // Lifting inside the panel sends the clip. Lifting outside does not send
                        // it.
                        if (event.getRawX() > location[0] && event.getRawY() > location[1] &&
                                event.getRawX() < (location[0] + layoutAudio.getWidth()) &&
                                event.getRawY() < (location[1] + layoutAudio.getHeight())) {
                            // Clips of one second or less get the "too short" prompt instead of
                            // being sent. For example, an audioTime of 1 fails the check.
                            if (audioTime > 1) {
                                pttService.getPttManager().sendAudioMessage(curCallId, mediaPath, audioTime);
                            } else {
                                DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                        R.string.message_prompt_audio_record_too_short, 2);
                            }
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A gesture taken over by a parent stops the recording without sending it.
                if (pttService.getAudioManager().isRecording()) {
                    stopAudioRecord();
                }
            }

            ret = true;
        } else {
            ret = onTouch(v, event);
        }

        return ret;
    }

    /**
     * Asks for a position past the last row (count + 1) so the list lands at its end. The visible
     * bottom is then stored for the panel switches.
     */
    private void scrollToBottomListItem() {
        logger.v("scrollToBottomListItem");
        listMessage.setSelection(messageAdapter.getCount() + 1);
        bottomPosition = listMessage.getLastVisiblePosition();
    }

    /**
     * Keys are taken over only while the manager has an attached call that exists. Otherwise all
     * keys go to the normal dispatch. Every branch below returns true, so the handled keys never
     * reach child views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;

        if (pttService != null) {
            try {
                String attachCallId = pttService.getPttManager().getBurstAttachCallId();
                PttCallEntity callEntity = pttService.getPttManager().getCall(attachCallId);
                if (callEntity == null) {
                    return super.dispatchKeyEvent(event);
                }

                // Enter arrives as both a down and an up event. The first one sends and clears the
                // edit box, and the second finds it empty and sends nothing.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (inputMethodManager.isActive()) {
                        sendTxtMsg();
                    }
                    return ret;

                } else if (event.getKeyCode() == PttConstant.PTT_BUTTON_CODE ||
                        event.getKeyCode() == PttConstant.PTT_BUTTON_CODE_RT ||
                        event.getKeyCode() == PttConstant.PTT_TL_BUTTON_CODE) {
                    // device specific PTT key codes
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 1) {
                        burstRequest(callEntity);
                    } else if (KeyEvent.ACTION_UP == event.getAction()) {
                        burstRelease(callEntity);
                    }
                    return ret;

                } else if (event.getKeyCode() == pttService.getPttSystemConfigSp().getIntConfig
                        (PttSystemConfigSp.SysCfgKey.SYSTEM_BURST_VALUE)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        burstRequest(callEntity);
                    } else if (KeyEvent.ACTION_UP == event.getAction()) {
                        burstRelease(callEntity);
                    }
                    return ret;

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // Only down and multiple events change the volume. The matching up event is
                    // still consumed.
                    if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                        return ret;
                    }

                    // Each key moves the music stream one step and shows the system volume UI.
                    AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return ret;

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                        return ret;
                    }

                    AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return ret;
                }
            } catch (Exception e) {
                logger.w("dispatchKeyEvent " + e.getMessage());
            }
        }

        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    /**
     * Group-list refresh results, success or failure, and a completed sync all run reloadCallData.
     * That method reloads only if the attached call changed. The sync also shows a toast.
     */
    public void onEventMainThread(XdmEvent event) {
        logger.v("onEventMainThread " + event);
        switch (event) {
            case XDM_REFRESH_OK:
            case XDM_REFRESH_FAILURE:
                reloadCallData();

                break;
            case XDM_SYNC_OK:
                Toast.makeText(getContext(), R.string.message_prompt_group_update, Toast.LENGTH_SHORT).show();
                reloadCallData();

                break;
            default:

                break;
        }
    }

    public void onEventMainThread(PttGroupEvent event) {
        logger.v("onEventMainThread " + event.getEvent());
        switch (event.getEvent()) {
            default:
                break;
        }
    }

    /**
     * Events without a call entity are dropped. The incoming and remote-cancel prompts are shown
     * for any call, before the filter to the current call below.
     */
    public void onEventMainThread(PttCallEvent event) {
        logger.v("onEventMainThread " + event.getEvent());
        if (event.getCallEntity() == null) {
            logger.v("onEventMainThread callEntity is null");
            return;
        }

        if (event.getEvent() == PttCallEvent.Event.CALL_INCOMING) {
            String prompt = String.format(getResources().getString(R.string.call_prompt_accept_incoming), event.getCallEntity().getCallName());
            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                    prompt, 3);
        } else if (event.getEvent() == PttCallEvent.Event.CALL_REMOTE_CANCLE) {
            String prompt = String.format(getResources().getString(R.string.call_prompt_remote_cancel), event.getCallEntity().getCallName());
            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                    prompt, 3);
        }

        // Every other case concerns only the call on screen. Events for other calls end here after
        // the prompts above.
        if (!event.getCallEntity().getCallId().equals(curCallId)) {
            logger.v("onEventMainThread event callId: %s not cur callId; %s",
                    event.getCallEntity().getCallId(), curCallId);
            return;
        }

        // Refreshes from the manager's attached call, not from the event's entity. If that call no
        // longer exists, reloadCallData clears the title or switches to another call.
        String attachCallId = pttService.getPttManager().getBurstAttachCallId();
        PttCallEntity callEntity = pttService.getPttManager().getCall(attachCallId);
        if (callEntity == null) {
            logger.v("onEventMainThread attachCallId " + attachCallId + " is not exist");
            reloadCallData();
            return;
        }

        switch (event.getEvent()) {
            case CALL_LOCK:
            case CALL_UNLOCK:
            case CALL_RING:
            case CALL_ESTABLISH:
            case CALL_CLOSED:
            case CALL_REMOTE_CANCLE:
            case CALL_MEMBER_STATUS:
            case CALL_BURST_GRANT:
            case CALL_BURST_TAKEN:
            case CALL_BURST_REVOKE:
            case CALL_BURST_IDLE:
                updatePttStatus(callEntity);

                break;
            case CALL_BURST_DENY:
                // When the floor is refused because only one member may hold it, a prompt is shown
                // before the status refresh.
                if (callEntity.getBurstReason() == PttConstant.BURST_ONLY_ONE) {
                    DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                            R.string.message_prompt_only_useself, 3);
                }

                updatePttStatus(callEntity);
                break;
            // An incoming message is appended and the list is scrolled to the end.
            case CALL_MESSAGE:
                messageAdapter.addItem(event.getMessageEntity());
                scrollToBottomListItem();

                break;
            // Updates the state of a message that is already in the list, such as one that
            // sendTxtMsg added.
            case CALL_SEND_MESSAGE_RSP:
                messageAdapter.updateItemState(event.getMessageEntity());

                break;
        }
    }

    /**
     * Handles only the recording-too-long notice. Other audio events are ignored.
     */
    public void onEventMainThread(AudioEvent event) {
        switch (event.getEvent()) {
            case AUDIO_RECORD_TOO_LONG:
                DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                        R.string.message_prompt_audio_record_too_long, 3);
                break;
        }
    }

    /**
     * The member activity gets the current call id under the extra key "callId".
     */
    private void entrySessionMemberActivity() {
        Intent intent = new Intent(getContext(), SessionMemberActivity.class);
        intent.putExtra("callId", curCallId);
        getContext().startActivity(intent);
    }

    /**
     * Without an SD card only a warning is shown. Otherwise the host BaseActivity opens the camera
     * in MEDIA_ALL mode and the PTT panel comes back.
     */
    private void entryCameraActivity() {
        if (CommonUtil.checkSDCard() == false) {
            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn, R.string.sdcard_check);
        } else {
            ((BaseActivity) getContext()).openCamera(CameraActivity.MEDIA_ALL);

            onLayoutPttVisible();
        }
    }

    /**
     * Opens the album through the host BaseActivity and returns to the PTT panel right away.
     */
    private void entryAlbumActivity() {
        BaseActivity baseActivity = (BaseActivity) getContext();
        baseActivity.openAlbum();
        onLayoutPttVisible();
    }

    /**
     * The drawer belongs to the host activity, found by id there, and opens from the start edge
     * only if it is closed.
     */
    private void showDrawer() {
        DrawerLayout drawer = (DrawerLayout) (((BaseActivity) getContext()).findViewById(R.id.drawer_layout));
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Builds a new session popup. showPopSession calls this on every opening, so the list and
     * listener are fresh each time.
     */
    private void initPopSession() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.list_session, null);
        listSession = (ListView) view.findViewById(R.id.session_list);

        sessionAdapter = new SessionAdapter(getContext());
        listSession.setAdapter(sessionAdapter);
        listSession.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a call makes it the manager's attached call. reloadCallData then sees a
                // new id and resets the message list to that call.
                PttCallEntity callEntity = (PttCallEntity) sessionAdapter.getItem(position);
                if (callEntity == null) {
                    logger.w("onItemClick position %d is null", position);
                } else {
                    pttService.getPttManager().setBurstAttachCallId(callEntity.getCallId());
                    reloadCallData();
                    popupSession.dismiss();
                }
            }
        });

        // Full width and wrap height. The last argument makes the popup focusable, so it takes key
        // and touch focus while open.
        popupSession = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupSession.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every way of closing the popup puts the title arrow back to "dropdown".
                btnTitleSession.setImageResource(R.drawable.main_btn_session_dropdown);
            }
        });

        popupSession.setBackgroundDrawable(getResources().getDrawable(R.color.session_bg_list));
    }

    /**
     * Toggles the popup: a tap while it is open closes it, otherwise it is rebuilt and shown below
     * the title bar.
     */
    private void showPopSession(View parent) {
        if (popupSession != null && popupSession.isShowing()) {
            popupSession.dismiss();
        } else {
            initPopSession();
            btnTitleSession.setImageResource(R.drawable.main_btn_session_pullup);

            popupSession.setFocusable(true);
            // Outside-touchable makes the window report touches outside it as ACTION_OUTSIDE,
            // which the interceptor below uses to dismiss.
            popupSession.setOutsideTouchable(true);
            popupSession.update();

            popupSession.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupSession.dismiss();

                        return true;
                    }

                    return false;
                }
            });

            popupSession.showAsDropDown(parent);

            // The list is filled after the popup is shown. The current call id is passed first so
            // the adapter can mark it.
            if (pttService != null) {
                sessionAdapter.setAttachCallId(curCallId);
                List<PttCallEntity> lstCall = pttService.getPttManager().getCallList();
                sessionAdapter.setSessionList(lstCall);
            }
        }
    }

    /**
     * Builds a new member popup each time showPopSessionMember opens it.
     */
    private void initPopSessionMember() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.list_session_member_popup, null);

        txtSessionName = (TextView) view.findViewById(R.id.session_member_txt_title);
        // the popup's title opens the call's full member list
        txtSessionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSessionMember.dismiss();
                entrySessionMemberActivity();
            }
        });
        listSessionMember = (ListView) view.findViewById(R.id.session_member_list);
        sessionMemberAdapter = new SessionMemberAdapter(getContext());
        listSessionMember.setAdapter(sessionMemberAdapter);

        // Wrap width and full height, and focusable like the session popup.
        popupSessionMember = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupSessionMember.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

        popupSessionMember.setBackgroundDrawable(getResources().getDrawable(R.color.session_member_bg_body));
    }

    /**
     * Same toggle as showPopSession: close if open, otherwise rebuild and show.
     */
    private void showPopSessionMember(View parent) {
        if (popupSessionMember != null && popupSessionMember.isShowing()) {
            popupSessionMember.dismiss();
        } else {
            initPopSessionMember();

            popupSessionMember.setFocusable(true);
            popupSessionMember.setOutsideTouchable(true);
            popupSessionMember.update();

            popupSessionMember.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupSessionMember.dismiss();

                        return true;
                    }

                    return false;
                }
            });

            // For example, a 1080 px screen at density 3 gives x = 1080 − 720 = 360 and y = −144.
            // With an anchor that spans the screen from its left edge, a 240dp popup then lines up
            // with the right edge, and it is raised 48dp over the bottom of the title bar.
            int x = DisplayMetricsUtil.shareInstance(getContext()).getScreenWidth()
                    - DisplayMetricsUtil.shareInstance(getContext()).dip2px(240.0F);
            int y = -DisplayMetricsUtil.shareInstance(getContext()).dip2px(48.0F);

            popupSessionMember.showAsDropDown(parent, x, y);

            if (pttService != null) {
                // The popup title shows the call name only when the call exists. The member list
                // is filled either way, from curCallId.
                PttCallEntity callEntity = pttService.getPttManager().getCall(curCallId);
                if (callEntity != null) {
                    txtSessionName.setText(callEntity.getCallName());
                }

                List<PttCallMemberEntity> lstMember = pttService.getPttManager().getCallMemberList(curCallId);
                sessionMemberAdapter.setSessionMemberList(lstMember);
            }
        }
    }

    /**
     * Empty input is ignored. Every chunk is added to the list as the manager returns it, and its
     * delivery state is updated later by CALL_SEND_MESSAGE_RSP.
     */
    private void sendTxtMsg() {
        String txtMsg = editTxt.getText().toString();
        if (txtMsg.length() > 0) {
            // long text is sent in chunks of TXT_MSG_LEN_LIMIT characters
            while (txtMsg.length() > TXT_MSG_LEN_LIMIT) {
                String sendTxt = txtMsg.substring(0, TXT_MSG_LEN_LIMIT);
                txtMsg = txtMsg.substring(TXT_MSG_LEN_LIMIT);

                PttMessageEntity messageEntity =
                        pttService.getPttManager().sendTxtMessage(curCallId, sendTxt);
                messageAdapter.addItem(messageEntity);
            }

            PttMessageEntity messageEntity =
                    pttService.getPttManager().sendTxtMessage(curCallId, txtMsg);
            messageAdapter.addItem(messageEntity);

            // The box is cleared only after every chunk has been handed to the manager.
            editTxt.setText("");
            scrollToBottomListItem();
        }
    }

    /**
     * isActive() with no argument asks whether any view is active in the input method, so nothing
     * is done when the keyboard is not in use.
     */
    private void hideInputMethod() {
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editTxt.getWindowToken(), 0);
        }
    }

    /**
     * Runs as the text panel opens, to bring the keyboard up for the edit box.
     */
    private void showInputMethod() {
        if (inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            inputMethodManager.showSoftInputFromInputMethod(editTxt.getWindowToken(), 0);
        }
    }

    /**
     * Saves the bottom row before the panels change height, then switches to the text panel and
     * focuses the edit box.
     */
    private void onLayoutTxtVisible() {
        bottomPosition = listMessage.getLastVisiblePosition();

        onLayoutPttGone();
        onLayoutAudioGone();
        onLayoutImageGone();

        layoutTxt.setVisibility(VISIBLE);
        showInputMethod();
        editTxt.setFocusable(true);
        editTxt.setFocusableInTouchMode(true);
        editTxt.requestFocus();

        messageAdapter.notifyDataSetChanged();
        // The saved row is selected again after the keyboard and panel changes, so the list does
        // not jump.
        listMessage.setSelection(bottomPosition);
    }

    /**
     * The keyboard is hidden and the focus cleared before the panel goes, so the keyboard does not
     * stay open over the PTT panel.
     */
    private void onLayoutTxtGone() {
        hideInputMethod();
        editTxt.clearFocus();
        layoutTxt.setVisibility(GONE);
    }

    /**
     * The common return path from the text, image and audio panels, and from onBackPressed. It
     * restores the row saved in bottomPosition.
     */
    private void onLayoutPttVisible() {
        onLayoutTxtGone();
        onLayoutImageGone();
        onLayoutAudioGone();

        layoutPtt.setVisibility(VISIBLE);

        messageAdapter.notifyDataSetChanged();
        listMessage.setSelection(bottomPosition);
    }

    private void onLayoutPttGone() {
        layoutPtt.setVisibility(GONE);
    }

    /**
     * The image panel shows the camera and album buttons. The text panel is closed first so its
     * keyboard goes too.
     */
    private void onLayoutImageVisible() {
        onLayoutTxtGone();
        onLayoutPttGone();
        onLayoutAudioGone();

        layoutImage.setVisibility(VISIBLE);
    }

    private void onLayoutImageGone() {
        layoutImage.setVisibility(GONE);
    }

    /**
     * The send button is reset to its "request" label and yellow colour, the same state
     * stopAudioRecord leaves it in.
     */
    private void onLayoutAudioVisible() {
        onLayoutTxtGone();
        onLayoutPttGone();
        onLayoutImageGone();

        layoutAudio.setVisibility(VISIBLE);

        btnAudioSend.setText(R.string.message_audio_request);
        btnAudioSend.setBackgroundResource(R.drawable.common_btn_yellow);
    }

    private void onLayoutAudioGone() {
        layoutAudio.setVisibility(GONE);
    }

    /**
     * The floor is requested only with record permission and a call. A manager result of -1 shows
     * the "connecting" prompt.
     */
    private void burstRequest(PttCallEntity callEntity) {
        logger.w("burstRequest");
        if (((BaseActivity) getContext()).checkRecorderPermission() && callEntity != null) {
            if (-1 == pttService.getPttManager().burstRequest(callEntity.getSessionId())) {
                DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                        R.string.message_prompt_session_connecting, 3);
            }
            //长摁，高抢释放电话按键唤醒
            wakeLockAcquire();
        }
        //保活重新建组
        if (callEntity != null && callEntity.getStatus() != PttConstant.ESTABLISH) {
            if (callEntity.getCallType() == PttConstant.CALL_CHAT) {
                pttService.getReconnectManager().onReconnectCheck();
            } else {
                PttManager.instance().makeCall(callEntity.getCallType(), callEntity.getCallId(), null);
            }
        }
    }

    /**
     * Also needs record permission. The wake lock is dropped before the floor is released.
     */
    private void burstRelease(PttCallEntity callEntity) {
        if (((BaseActivity) getContext()).checkRecorderPermission() && callEntity != null) {
            //释放高抢释放电话唤醒
            wakeLockRelease();
            pttService.getPttManager().burstRelease(callEntity.getSessionId());
        }
    }

    /**
     * Needs an SD card, and record and storage permission. With any of them missing, nothing is
     * recorded.
     */
    private boolean startAudioRecord() {
        if (CommonUtil.checkSDCard() == false) {
            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn, R.string.sdcard_check);
        } else if (((BaseActivity) getContext()).checkRecorderPermission() &&
                ((BaseActivity) getContext()).checkStoragePermission()) {
            btnAudioSend.setText(R.string.message_audio_release);
            btnAudioSend.setBackgroundResource(R.drawable.common_btn_green);

            // The first prompt cannot be cancelled by back or by an outside touch, so it stays
            // until stopAudioRecord dismisses it. It is tagged as the "send" state.
            dialogAudioPrompt = DialogUtil.showPromptDialog(getContext(), R.drawable.main_icon_audio_request,
                    R.string.message_prompt_audio_request);
            dialogAudioPrompt.setCancelable(false);
            dialogAudioPrompt.setCanceledOnTouchOutside(false);
            dialogAudioPrompt.setTag(AUDIO_DIALOG_REQUEST);

            PttCallEntity callEntity = pttService.getPttManager().getCall(curCallId);
            if (callEntity != null) {
                // Any floor held on the current call is released before recording starts.
                burstRelease(callEntity);
            }

            // The file path is built from the logged-in user id and the hash of curCallId.
            mediaPath = CommonUtil.getAudioSavePath(PttLoginSp.instance().getUserId(), curCallId.hashCode());
            wakeLockAcquire();
            // The recorder's callbacks are posted to the UI thread before they touch views or
            // dialogs.
            pttService.getAudioManager().startRecord(mediaPath, new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, final int what, int extra) {
                    ((BaseActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A recorder error stops the recording and shows the "too short"
                            // prompt. The clip is not sent.
                            stopAudioRecord();

                            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                    R.string.message_prompt_audio_record_too_short, 2);
                        }
                    });
                }
            }, new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, final int what, int extra) {

                    ((BaseActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (what) {
                                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                                    // When the duration or file-size limit is reached, the clip is
                                    // sent with AUDIO_RECORD_LIMITED (60) as its length, not the
                                    // measured time. Any other info code stops the recording with
                                    // an error prompt.
                                    if (stopAudioRecord()) {
                                        pttService.getPttManager().sendAudioMessage(curCallId, mediaPath, AUDIO_RECORD_LIMITED);
                                        DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                                R.string.message_prompt_audio_record_too_long, 3);
                                    }
                                    break;
                                default:
                                    stopAudioRecord();
                                    DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                            R.string.message_prompt_audio_record_error, 3);
                                    break;
                            }
                        }
                    });
                }
            });
        }

        return false;
    }

    /**
     * Returns true only when record and storage permission are both held. In that case the prompt
     * is dismissed, the wake lock is released and the recorder is stopped.
     */
    private boolean stopAudioRecord() {
        boolean ret = false;

        if (((BaseActivity) getContext()).checkRecorderPermission() &&
                ((BaseActivity) getContext()).checkStoragePermission()) {
            if (dialogAudioPrompt != null) {
                dialogAudioPrompt.dismiss();
                dialogAudioPrompt = null;
            }
            wakeLockRelease();
            // audioTime is read before the recorder is stopped. The ACTION_UP branch of onTouch
            // then compares it with 1.
            audioTime = pttService.getAudioManager().getRecordTime();
            pttService.getAudioManager().stopRecord();

            // The button goes back to its "request" label and yellow colour, ready for the next
            // press.
            btnAudioSend.setText(R.string.message_audio_request);
            btnAudioSend.setBackgroundResource(R.drawable.common_btn_yellow);

            ret = true;
        }

        return ret;
    }

    private boolean startRecord() {
        if (audioRecorderTimer != null) {
            audioRecorderTimer.cancel();
            audioRecorderTimer = null;
        }

        audioRecorderTimer = new Timer();
        audioTime = 1;
        audioRecorderTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (audioTime++ >= AUDIO_RECORD_LIMITED) {
                    if (stopAudioRecord()) {
                        pttService.getPttManager().sendAudioMessage(curCallId, mediaPath, audioTime);
                        DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                R.string.message_prompt_audio_record_too_long, 3);
                    }
                }
            }
        }, 1000, 1000);

        mediaRecorder = new MediaRecorder();
        mediaPath = CommonUtil.getAudioSavePath(PttLoginSp.instance().getUserId(), curCallId.hashCode());
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setMaxDuration(AUDIO_RECORD_LIMITED * 1000);
        mediaRecorder.setOutputFile(mediaPath);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                stopAudioRecord();
                DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                        R.string.message_prompt_audio_record_too_short, 2);
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        if (stopAudioRecord()) {
                            pttService.getPttManager().sendAudioMessage(curCallId, mediaPath, AUDIO_RECORD_LIMITED);
                            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                    R.string.message_prompt_audio_record_too_long, 3);
                        }
                        break;
                    default:
                        stopAudioRecord();
                        DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                R.string.message_prompt_audio_record_error, 3);
                        break;
                }
            }
        });

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            return true;
        } catch (Exception e) {
            mediaPath = null;
            stopAudioRecord();
            DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                    R.string.message_prompt_audio_record_error, 3);
        }

        return false;
    }

    private void stopRecord() {
        if (audioRecorderTimer != null) {
            audioRecorderTimer.cancel();
            audioRecorderTimer = null;
        }

        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            mediaRecorder = null;
            logger.w(e.getMessage());
        }
    }

    /**
     * Uses the "ImagePath" extra first. If that is missing, it resolves the intent's data Uri to a
     * file path. The image is sent only when that file exists.
     */
    private void onImageActivityResult(Intent data) {
        mediaPath = null != data ? data.getStringExtra("ImagePath") : null;
        if (null == mediaPath) {
            if (null != data && null != data.getData()) {
                Uri uri = data.getData();
                mediaPath = FileUtil.getPath(getContext(), uri);
            }
        }
        if (null != mediaPath && true == FileUtil.isFileExist(mediaPath)) {
            pttService.getPttManager().sendImageMessage(curCallId, mediaPath);
        }
    }

    /**
     * A MediaType of MEDIA_PHOTO is sent as an image. Any other value, including the default 0, is
     * sent as a video, and only when the file exists.
     */
    private void onCameraActivityResult(Intent data) {
        if (null != data) {
            mediaPath = data.getStringExtra("MediaPath");
            int mediaType = data.getIntExtra("MediaType", 0);
            if (null != mediaPath && true == FileUtil.isFileExist(mediaPath)) {
                if (CameraActivity.MEDIA_PHOTO == mediaType) {
                    pttService.getPttManager().sendImageMessage(curCallId, mediaPath);
                } else {
                    pttService.getPttManager().sendVideoMessage(curCallId, mediaPath);
                }
            }
        }
    }

    /**
     * A View gets no activity results from the framework. This method runs only when the host
     * activity passes them on. The camera and album request codes each go to their own handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Activity.RESULT_OK == resultCode) {
            // Results other than RESULT_OK are ignored.
            switch (requestCode) {
                case BaseActivity.CAMERA_MEDIA_WITH_DATA:
                    onCameraActivityResult(data);
                    break;
                case BaseActivity.LOCAL_ALBUM_WITH_DATA:
                    onImageActivityResult(data);
                    break;
            }
        }

    }

    /**
     * Without reference counting, repeated acquires from the 2-second request repeats or key
     * events do not pile up, and one release frees the lock. Each acquire sets a 60-second
     * timeout, so the screen is not held forever if the release never comes.
     */
    private void wakeLockAcquire() {
        try {
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60 * 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from release is printed and swallowed, so burstRelease and stopAudioRecord
     * carry on.
     */
    private void wakeLockRelease() {
        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
