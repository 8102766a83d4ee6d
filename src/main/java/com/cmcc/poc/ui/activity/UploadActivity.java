/*
 * Shows the list of media uploads and lets the user start a new upload from the camera or the
 * album. Nothing loads at creation: the activity binds to PttService, and only once the connection
 * hands back a service does it build the overflow menu, fill UploadAdapter from the media upload
 * manager and subscribe to EventBus. After that, MediaUploadEvents feed items into the adapter. A
 * captured or picked file that exists on disk is passed to UploadCollectActivity, and a
 * pull-to-refresh posts a delayed message whose handler reloads recent history into the list.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.adapter.UploadAdapter;
import com.cmcc.poc.ui.widget.SlidePauseListView;
import com.cmcc.poc.utils.DialogUtil;
import com.cmcc.poc.utils.DisplayMetricsUtil;
import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.pttservice.event.MediaUploadEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Message code that onRefresh posts and uploadHandler matches on.
     */
    private static final int REFRESH_COMPLETE = 0x01;

    /**
     * Stays null until onServiceConnected gets a service; the refresh handler checks it and the
     * delete-all confirmation uses it.
     */
    private PttService pttService;

    private ImageButton btnBack;
    private ImageButton btnMenu;
    private SlidePauseListView listUpload;

    /**
     * btnUpload and layoutImage are toggled as a pair, so exactly one of them is visible after any
     * click handled below.
     */
    private Button btnUpload;
    private ConstraintLayout layoutImage;
    private Button btnUploadCamera;
    private Button btnUploadAlbum;
    private ImageButton btnCancel;

    private UploadAdapter uploadAdapter;
    private PopupWindow popupMenu;
    private Button btnDeleteAll;

    /**
     * Path of the last captured or picked file, written by both result handlers before the
     * existence check.
     */
    private String mediaPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // Binding is asynchronous, so the adapter, menu and event subscription are set up later in
        // onServiceConnected and the list stays empty until then.
        pttServiceConnector.connect(this);

        this.btnBack = (ImageButton) findViewById(R.id.upload_btn_back);
        this.btnMenu = (ImageButton) findViewById(R.id.upload_btn_menu);
        this.listUpload = (SlidePauseListView) findViewById(R.id.upload_list);

        this.btnUpload = (Button) findViewById(R.id.upload_btn_upload);
        this.layoutImage = (ConstraintLayout) findViewById(R.id.upload_layout_image);
        this.btnUploadCamera = (Button) findViewById(R.id.upload_btn_camera);
        this.btnUploadAlbum = (Button) findViewById(R.id.upload_btn_album);
        this.btnCancel = (ImageButton) findViewById(R.id.upload_btn_image_cancel);


        // Start collapsed, with the upload button shown and the camera/album chooser hidden.
        this.btnUpload.setVisibility(View.VISIBLE);
        this.layoutImage.setVisibility(View.GONE);

        this.btnBack.setOnClickListener(this);
        this.btnMenu.setOnClickListener(this);
        this.btnUpload.setOnClickListener(this);
        this.layoutImage.setOnClickListener(this);
        this.btnUploadCamera.setOnClickListener(this);
        this.btnUploadAlbum.setOnClickListener(this);
        this.btnCancel.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pttServiceConnector.disconnect(this);
        // Registration only happens after a service connected, so this check skips unregistering
        // when it never did.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {
        @Override
        public void onServiceDisconnected() {

        }

        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = pttServiceConnector.getPttService();
            // If no service is returned, none of the setup runs and the menu button keeps doing
            // nothing.
            if (pttService != null) {
                // Menu and adapter are built before registering so that onEventMainThread, which
                // uses uploadAdapter, never runs while it is still null.
                initPopMenu();
                initData();
                EventBus.getDefault().register(UploadActivity.this);
            }
        }
    };

    // 历史信息刷新处理函数
    private Handler uploadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Reloads only when the service is bound and the manager has a call for the
                    // burst attach call id; otherwise the message changes nothing.
                    if (pttService != null) {
                        String callId = pttService.getPttManager().getBurstAttachCallId();
                        PttCallEntity curCall = pttService.getPttManager().getCall(callId);
                        if (curCall != null) {
                            long time = DateUtil.getTime();
                            // Fetches at most 20 history entries relative to the current time,
                            // then sets the list selection to the number of entries fetched.
                            List<MediaUploadEntity> lstUpload = pttService.getMediaUploadManager().getHistoryMediaUpload(time, 20);
                            uploadAdapter.pullList(lstUpload);
                            listUpload.setSelection(lstUpload.size());
                            uploadAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    private void initData() {
        // The adapter also serves as the item click listener, set just below.
        uploadAdapter = new UploadAdapter(this, pttService, listUpload);
        listUpload.setAdapter(uploadAdapter);
        uploadAdapter.pullList(pttService.getMediaUploadManager().getMediaList());
        listUpload.setOnItemClickListener(uploadAdapter);

        // One-shot notify 100 ms after the initial fill; TimerTask runs on the timer's own thread,
        // so the adapter call is posted back to the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // its one task run, the timer's thread ends
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 100);
    }

    /**
     * EventBus calls this on the main thread for each MediaUploadEvent after registration.
     * Success, fail, create and schedule events all hand their entity to addItemData; any other
     * event kind is ignored.
     */
    public void onEventMainThread(MediaUploadEvent event) {
        switch (event.getEvent()) {
            case MEDIA_UPLOAD_SUCCESS:
            case MEDIA_UPLOAD_FAIL:
            case MEDIA_UPLOAD_CREATE:
            case MEDIA_UPLOAD_SCHEDULE:
                uploadAdapter.addItemData(event.getMediaUpload());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_btn_back:
                finish();
                break;
            case R.id.upload_btn_menu:
                // the popup is made once the service has connected
                if (popupMenu != null) {
                    showPopMenu(v);
                }
                break;
            // Swap the upload button for the chooser; the camera, album and cancel cases swap
            // back.
            case R.id.upload_btn_upload:
                btnUpload.setVisibility(View.GONE);
                layoutImage.setVisibility(View.VISIBLE);
                break;

            case R.id.upload_btn_camera:
                btnUpload.setVisibility(View.VISIBLE);
                layoutImage.setVisibility(View.GONE);
                entryCameraActivity();
                break;
            case R.id.upload_btn_album:
                btnUpload.setVisibility(View.VISIBLE);
                layoutImage.setVisibility(View.GONE);
                entryAlbumActivity();
                break;
            case R.id.upload_btn_image_cancel:
                btnUpload.setVisibility(View.VISIBLE);
                layoutImage.setVisibility(View.GONE);
                break;
        }
    }

    private void entryCameraActivity() {
        // MEDIA_ALL lets the camera screen return a photo or a video, which comes back under
        // CAMERA_MEDIA_WITH_DATA.
        openCamera(CameraActivity.MEDIA_ALL);
    }


    private void entryAlbumActivity() {
        openAlbum();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely, the super call included.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case CAMERA_MEDIA_WITH_DATA:
                    onCameraActivityResult(data);
                    break;
                case LOCAL_ALBUM_WITH_DATA:
                    onImageActivityResult(data);
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onImageActivityResult(final Intent data) {
        // The explicit "ImagePath" extra wins; only without it is the returned Uri resolved to a
        // file path through FileUtil.getPath.
        mediaPath = data != null ? data.getStringExtra("ImagePath") : null;
        if (mediaPath == null && data != null && data.getData() != null) {
            Uri uri = data.getData();
            mediaPath = FileUtil.getPath(UploadActivity.this, uri);
        }
        // Only an existing file opens UploadCollectActivity, always typed IMAGE and with mediaId
        // -1L, the same id the camera branch sends.
        if (mediaPath != null && FileUtil.isFileExist(mediaPath)) {
            Intent intent = new Intent(this, UploadCollectActivity.class);
            intent.putExtra("mediaType", MediaUploadConstant.IMAGE);
            intent.putExtra("mediaId", -1l);
            intent.putExtra("mediaPath", mediaPath);
            startActivity(intent);
        }
    }

    private void onCameraActivityResult(final Intent data) {
        if (data != null) {
            mediaPath = data.getStringExtra("MediaPath");
            // A missing "MediaType" extra reads as 0, and any value other than MEDIA_PHOTO is sent
            // on as VIDEO.
            int mediaType = data.getIntExtra("MediaType", 0);
            if (mediaPath != null && FileUtil.isFileExist(mediaPath)) {
                Intent intent = new Intent(this, UploadCollectActivity.class);
                if (mediaType == CameraActivity.MEDIA_PHOTO) {
                    intent.putExtra("mediaType", MediaUploadConstant.IMAGE);
                } else {
                    intent.putExtra("mediaType", MediaUploadConstant.VIDEO);
                }
                intent.putExtra("mediaId", -1l);
                intent.putExtra("mediaPath", mediaPath);
                startActivity(intent);
            }
        }
    }

    private void initPopMenu() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the PopupWindow created below takes this view as its
        // content.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.menu_upload, null);

        btnDeleteAll = (Button) viewGroup.findViewById(R.id.upload_menu_delete_all);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.dismiss();
                // The confirmation only appears when the adapter holds at least one item; an empty
                // list gets a warning prompt instead.
                if (uploadAdapter.getCount() > 0) {
                    DialogUtil.showCommonDialog(UploadActivity.this, R.string.upload_delete_title, R.string.upload_prompt_delte_all_confirm,
                            R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }, R.string.confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popupMenu.dismiss();
                                    // The manager's stored media is cleared first, then the
                                    // adapter's items, so the shown list matches what is stored.
                                    pttService.getMediaUploadManager().clearMedia();
                                    uploadAdapter.clearItemData();
                                }
                            });

                } else {
                    DialogUtil.showPromptDialog(UploadActivity.this, R.drawable.common_icon_prompt_warn, R.string.upload_prompt_no_record, 2);
                }
            }
        });

        // Built once with focusable true, so it takes key and touch focus while shown; showPopMenu
        // reuses this instance.
        popupMenu = new PopupWindow(viewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Giving the popup a background lets it react to outside touches and close; the
        // transparent color keeps that background invisible.
        popupMenu.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
    }

    private void showPopMenu(View v) {
        // A tap on the menu button while the popup is open closes it, so the button works as a
        // toggle.
        if (popupMenu.isShowing()) {
            popupMenu.dismiss();
        } else {
            popupMenu.setFocusable(true);
            popupMenu.setOutsideTouchable(true);
            popupMenu.update();

            // Touches outside the popup close it and are consumed; all other touches return false
            // and pass on.
            popupMenu.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupMenu.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // Both offsets are in dp, converted by dip2px: the popup is placed 120 dp left of and
            // 12 dp below the anchor's lower-left corner, so it opens under the button but reaches
            // leftward.
            int offsetX = -DisplayMetricsUtil.shareInstance(this).dip2px(120);
            int offsetY = DisplayMetricsUtil.shareInstance(this).dip2px(12);
            popupMenu.showAsDropDown(v, offsetX, offsetY);
        }
    }

    @Override
    public void onRefresh() {
        // The reload runs in uploadHandler after a 500 ms delay rather than inside this callback.
        uploadHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 500);
    }
}
