/*
 * Renders one chat message as a row, either as the local user's bubble or as a received bubble,
 * with separate layouts for text, photo, video, audio clip and push-to-talk recording. The adapter
 * must call initView once to bind the child views and supply the PttService and MessageAdapter,
 * then call one show*Msg method per bind, optionally followed by showTimeMsg. Each show*Msg method
 * resets the visibility of every content sub-view in its half before filling it, so nothing from
 * an earlier binding stays visible. Audio clicks go through playbackAudio, which toggles the
 * service's audio manager and asks the adapter to redraw when playback stops. Other clicks open
 * preview screens, or request resends and downloads through the service's PTT manager.
 */
package com.cmcc.poc.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.BaseActivity;
import com.cmcc.poc.ui.activity.PreviewActivity;
import com.cmcc.poc.ui.activity.VideoPreActivity;
import com.cmcc.poc.ui.adapter.MessageAdapter;
import com.cmcc.poc.utils.DialogUtil;
import com.cmcc.poc.utils.DisplayMetricsUtil;
import com.cmcc.poc.utils.DrawableUtil;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.audio.AppXAudioManager;
import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.pttservice.manager.PttAudioManager;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.Logger;

public class MessageView extends ConstraintLayout {

    private static final Logger logger = Logger.getLogger(MessageView.class);

    public static final int AUDIO_INTERVAL = 100;

    /**
     * Set only by initView and dereferenced by every show method (contact lookup, play path,
     * resend), so it must be non-null before any show call.
     */
    private PttService pttService;
    /**
     * Used only to call notifyDataSetChanged when a clip stops playing, so that every row redraws
     * its play icon.
     */
    private MessageAdapter messageAdapter;

    /**
     * Timestamp header above the bubble; showMineMsg and showOtherMsg hide it, so showTimeMsg has
     * to run after the show*Msg call for the header to appear.
     */
    private TextView txtTime;

    /**
     * Wrapper holding both the mine and the other halves; both helper methods make it visible.
     */
    private ConstraintLayout layoutMsg;

    /**
     * mine message
     */
    private ConstraintLayout layoutMsgMine;
    private TextView txtMsgNameMine;
    private ImageView imgMsgMine;
    private TextView txtMsgMine;
    private ConstraintLayout layoutVideoMsgMine;
    private ImageView videoMsgMine;
    private ImageView videoIconMine;
    /**
     * Shared by plain audio and push-to-talk messages; its width is recomputed from the clip
     * length on each bind.
     */
    private ConstraintLayout layoutAudioMsgMine;
    private ImageButton btnMsgAudioPlayMine;
    private TextView txtMsgAudioTimeMine;
    /**
     * Marker that tells a push-to-talk recording from a plain audio clip; only showMinePttMsg
     * makes it visible.
     */
    private TextView txtMsgAudioPttMine;
    /**
     * Visible only for MSG_SYNC_FAIL; its click listener is replaced on each bind so it resends
     * the message currently shown.
     */
    private ImageButton btnMsgResendMine;
    /**
     * Visible only while a message has status MSG_SYNCING.
     */
    private ImageView imgMsgSendingMine;

    /**
     * other message
     */
    private ConstraintLayout layoutMsgOther;
    private TextView txtMsgNameOther;
    private ImageView imgMsgOther;
    private TextView txtMsgOther;
    private ConstraintLayout layoutVideoMsgOther;
    private ImageView videoMsgOther;
    private ImageView videoIconOther;
    private ConstraintLayout layoutAudioMsgOther;
    private ImageButton btnMsgAudioPlayOther;
    private TextView txtMsgAudioTimeOther;
    private TextView txtMsgAudioPttOther;
    /**
     * Indicator for a received audio clip whose status is not MSG_READ; every other message type
     * hides it.
     */
    private ImageView imgMsgReadStatusOther;

    /**
     * All three constructors forward to init, which does nothing; child views are looked up later
     * in initView.
     */
    public MessageView(Context context) {
        super(context);
        init(null, 0);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

    }

    /**
     * Must run after the row's children are inflated, because findViewById returns null for ids
     * not yet in the hierarchy, and before any show method, which all use these fields.
     */
    public void initView(PttService pttService, MessageAdapter messageAdapter) {
        this.pttService = pttService;
        this.messageAdapter = messageAdapter;
        txtTime = (TextView) findViewById(R.id.item_txt_msg_time);
        layoutMsg = (ConstraintLayout) findViewById(R.id.item_layout_message);

        // mine
        layoutMsgMine = (ConstraintLayout) findViewById(R.id.item_layout_message_mine);
        txtMsgNameMine = (TextView) findViewById(R.id.item_txt_mine_name);
        imgMsgMine = (ImageView) findViewById(R.id.item_img_msg_mine);
        txtMsgMine = (TextView) findViewById(R.id.item_txt_msg_mine);
        layoutVideoMsgMine = (ConstraintLayout) findViewById(R.id.item_layout_video_mine);
        videoMsgMine = (ImageView) findViewById(R.id.item_img_msg_video_mine);
        videoIconMine = (ImageView) findViewById(R.id.item_img_icon_video_mine);
        layoutAudioMsgMine = (ConstraintLayout) findViewById(R.id.item_layout_audio_mine);
        btnMsgAudioPlayMine = (ImageButton) findViewById(R.id.item_btn_msg_audio_play_mine);
        txtMsgAudioTimeMine = (TextView) findViewById(R.id.item_txt_msg_audio_time_mine);
        txtMsgAudioPttMine = (TextView) findViewById(R.id.item_icon_msg_audio_ptt_mine);
        btnMsgResendMine = (ImageButton) findViewById(R.id.item_btn_msg_resend_mine);
        imgMsgSendingMine = (ImageView) findViewById(R.id.item_img_msg_sending_mine);

        // other
        layoutMsgOther = (ConstraintLayout) findViewById(R.id.item_layout_message_other);
        txtMsgNameOther = (TextView) findViewById(R.id.item_txt_other_name);
        imgMsgOther = (ImageView) findViewById(R.id.item_img_msg_other);
        txtMsgOther = (TextView) findViewById(R.id.item_txt_msg_other);
        layoutVideoMsgOther = (ConstraintLayout) findViewById(R.id.item_layout_video_other);
        videoMsgOther = (ImageView) findViewById(R.id.item_img_msg_video_other);
        videoIconOther = (ImageView) findViewById(R.id.item_img_icon_video_other);
        layoutAudioMsgOther = (ConstraintLayout) findViewById(R.id.item_layout_audio_other);
        btnMsgAudioPlayOther = (ImageButton) findViewById(R.id.item_btn_msg_audio_play_other);
        txtMsgAudioTimeOther = (TextView) findViewById(R.id.item_txt_msg_audio_time_other);
        txtMsgAudioPttOther = (TextView) findViewById(R.id.item_icon_msg_audio_ptt_other);
        imgMsgReadStatusOther = (ImageView) findViewById(R.id.item_img_msg_read_status_other);
    }

    /**
     * Common setup for outgoing bubbles: hides the time header and the received half and shows the
     * local half with its name label.
     */
    private void showMineMsg() {
        // mine
        txtTime.setVisibility(GONE);
        layoutMsg.setVisibility(VISIBLE);
        layoutMsgMine.setVisibility(VISIBLE);
        layoutMsgOther.setVisibility(GONE);
        txtMsgNameMine.setVisibility(VISIBLE);
    }

    /**
     * Common setup for received bubbles; it also fills the sender label, so it needs pttService to
     * be set.
     */
    private void showOtherMsg(String fromId) {
        txtTime.setVisibility(GONE);
        layoutMsg.setVisibility(VISIBLE);
        layoutMsgMine.setVisibility(GONE);
        layoutMsgOther.setVisibility(VISIBLE);
        txtMsgNameOther.setVisibility(VISIBLE);

        // The sender is looked up by fromId through getXdmManager; a found contact with name A and
        // phone 100 is labelled "A(100)".
        PttContactEntity contactEntity = pttService.getXdmManager().getContact(fromId);
        if (contactEntity != null) {
            String name = contactEntity.getContactName() + "(" + contactEntity.getPhone() + ")";
            txtMsgNameOther.setText(name);
        } else {
            // When no contact matches, the value from CommonUtil.ExtractPhone fills both parts of
            // the label, giving "100(100)" for the same example.
            String phone = CommonUtil.ExtractPhone(fromId);
            txtMsgNameOther.setText(phone + "(" + phone + ")");
        }
    }

    /**
     * A null or empty time hides the header, so a row without a timestamp shows none left over
     * from an earlier binding.
     */
    public void showTimeMsg(String time) {
        if (!TextUtils.isEmpty(time)) {
            txtTime.setVisibility(VISIBLE);
            txtTime.setText(time);
        } else {
            txtTime.setVisibility(GONE);
        }
    }

    /**
     * Text bubble: hides the photo, video and audio sub-views and shows only the text, then sets
     * the send-state icons from the status.
     */
    public void showMineTxtMsg(PttMessageEntity messageEntity) {
        showMineMsg();
        // init view visibility
        imgMsgMine.setVisibility(GONE);
        txtMsgMine.setVisibility(VISIBLE);
        layoutVideoMsgMine.setVisibility(GONE);
        layoutAudioMsgMine.setVisibility(GONE);

        // Syncing shows the sending indicator, a failed sync shows the resend button, and any other
        // status hides both.
        switch (messageEntity.getStatus()) {
            case PttConstant.MSG_SYNCING:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(VISIBLE);
                break;
            case PttConstant.MSG_SYNC_FAIL:
                btnMsgResendMine.setVisibility(VISIBLE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
            default:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
        }

        // set view content
        txtMsgMine.setText(messageEntity.getContent());

        // click
        btnMsgResendMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pttService.getPttManager().resendMessage(messageEntity);
            }
        });
    }

    /**
     * Audio bubble: same send-state handling as text, plus the duration label, the play icon and a
     * width that grows with the clip length.
     */
    public void showMineAudioMsg(PttMessageEntity messageEntity) {
        showMineMsg();
        // init view visibility
        imgMsgMine.setVisibility(GONE);
        txtMsgMine.setVisibility(GONE);
        layoutVideoMsgMine.setVisibility(GONE);
        layoutAudioMsgMine.setVisibility(VISIBLE);

        switch (messageEntity.getStatus()) {
            case PttConstant.MSG_SYNCING:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(VISIBLE);
                break;
            case PttConstant.MSG_SYNC_FAIL:
                btnMsgResendMine.setVisibility(VISIBLE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
            default:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
        }

        // Duration in seconds followed by a double quote, so 5 becomes 5".
        txtMsgAudioTimeMine.setText(messageEntity.getDuringTime() + "\"");
        // Hidden here so that a plain clip does not show the push-to-talk marker.
        txtMsgAudioPttMine.setVisibility(GONE);
        // The playing icon is shown only when this clip's path equals the path the audio manager
        // is playing; a clip not yet downloaded (null path) always shows the idle icon.
        if (messageEntity.getPath() != null && messageEntity.getPath().equals(pttService.getAudioManager().getPlayPath())) {
            btnMsgAudioPlayMine.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_playing);
        } else {
            btnMsgAudioPlayMine.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_play);
        }
        // A 10 second clip gets 130dp; see getAudioWidth for the clamping.
        setViewWidth(layoutAudioMsgMine, getAudioWidth(messageEntity.getDuringTime()));

        btnMsgAudioPlayMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackAudio(btnMsgAudioPlayMine, messageEntity);
            }
        });

        btnMsgResendMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pttService.getPttManager().resendMessage(messageEntity);
            }
        });
    }

    /**
     * Push-to-talk bubble: no status switch, so the resend button and sending indicator stay
     * hidden whatever the status, and only the play listener is registered.
     */
    public void showMinePttMsg(PttMessageEntity messageEntity) {
        showMineMsg();
        // init view visibility
        imgMsgMine.setVisibility(GONE);
        txtMsgMine.setVisibility(GONE);
        layoutVideoMsgMine.setVisibility(GONE);
        layoutAudioMsgMine.setVisibility(VISIBLE);

        btnMsgResendMine.setVisibility(GONE);
        imgMsgSendingMine.setVisibility(GONE);

        txtMsgAudioTimeMine.setText(messageEntity.getDuringTime() + "\"");
        txtMsgAudioPttMine.setVisibility(VISIBLE);
        if (messageEntity.getPath() != null && messageEntity.getPath().equals(pttService.getAudioManager().getPlayPath())) {
            btnMsgAudioPlayMine.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_playing);
        } else {
            btnMsgAudioPlayMine.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_play);
        }
        setViewWidth(layoutAudioMsgMine, getAudioWidth(messageEntity.getDuringTime()));

        btnMsgAudioPlayMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackAudio(btnMsgAudioPlayMine, messageEntity);
            }
        });
    }

    /**
     * Photo bubble: the image loads from the message url, and a click opens the full preview of
     * that url.
     */
    public void showMinePhotoMsg(PttMessageEntity messageEntity) {
        showMineMsg();
        // init view visibility
        imgMsgMine.setVisibility(VISIBLE);
        txtMsgMine.setVisibility(GONE);
        layoutVideoMsgMine.setVisibility(GONE);
        layoutAudioMsgMine.setVisibility(GONE);

        switch (messageEntity.getStatus()) {
            case PttConstant.MSG_SYNCING:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(VISIBLE);
                break;
            case PttConstant.MSG_SYNC_FAIL:
                btnMsgResendMine.setVisibility(VISIBLE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
            default:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
        }

        // image view
        showPhotoMsg(imgMsgMine, messageEntity.getUrl());

        // click
        imgMsgMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                entryPreviewActivity(messageEntity.getUrl());
            }
        });

        // click
        btnMsgResendMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pttService.getPttManager().resendMessage(messageEntity);

            }
        });
    }

    /**
     * Video bubble: shows a thumbnail from the local file when one exists, and a click opens the
     * video player.
     */
    public void showMineVideoMsg(final PttMessageEntity messageEntity) {
        showMineMsg();
        // init view visibility
        imgMsgMine.setVisibility(GONE);
        txtMsgMine.setVisibility(GONE);
        layoutVideoMsgMine.setVisibility(VISIBLE);
        layoutAudioMsgMine.setVisibility(GONE);

        switch (messageEntity.getStatus()) {
            case PttConstant.MSG_SYNCING:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(VISIBLE);
                break;
            case PttConstant.MSG_SYNC_FAIL:
                btnMsgResendMine.setVisibility(VISIBLE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
            default:
                btnMsgResendMine.setVisibility(GONE);
                imgMsgSendingMine.setVisibility(GONE);
                break;
        }

        // click
        btnMsgResendMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pttService.getPttManager().resendMessage(messageEntity);

            }
        });

        // Reset to the plain app color first, so that a row rebound from another video does not
        // keep its thumbnail when this file is missing or no thumbnail can be made.
        videoMsgMine.setBackgroundResource(R.color.bg_app);
        // if file exist, image view for preview
        if (messageEntity.getPath() != null && FileUtil.isFileExist(messageEntity.getPath())) {
            // The thumbnail is built only when the path is non-null and the file exists; a null
            // bitmap leaves the plain background.
            Bitmap bm = FileUtil.getVideoThumbnail(messageEntity.getPath(), 1);
            if (bm != null) {
                Drawable drawable = new BitmapDrawable(getContext().getResources(), bm);
                videoMsgMine.setBackground(drawable);
            }
        }

        videoIconMine.setPivotX(videoMsgMine.getPivotX());
        videoIconMine.setPivotY(videoMsgMine.getPivotY());

        layoutVideoMsgMine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage, a prompt is shown. With storage but no local path, this
                // outgoing case only warns that the video does not exist and, unlike the received
                // case, requests no download.
                if (CommonUtil.checkSDCard()) {

                    if (messageEntity.getPath() != null) {
                        entryVideoPreActivity(messageEntity.getPath());
                    } else {
                        DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                R.string.message_prompt_video_not_exist);
                    }
                } else {
                    DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn, R.string.sdcard_check);
                }
            }
        });
    }

    /**
     * Received text: also hides the read-status indicator, which is only used for audio.
     */
    public void showOtherTxtMsg(PttMessageEntity messageEntity) {
        showOtherMsg(messageEntity.getFromId());
        // init view visibility
        imgMsgOther.setVisibility(GONE);
        txtMsgOther.setVisibility(VISIBLE);
        layoutVideoMsgOther.setVisibility(GONE);
        layoutAudioMsgOther.setVisibility(GONE);
        imgMsgReadStatusOther.setVisibility(GONE);

        // set view content
        txtMsgOther.setText(messageEntity.getContent());
    }

    /**
     * Received audio: the unread indicator follows the status, and the play icon follows the audio
     * manager's current path.
     */
    public void showOtherAudioMsg(final PttMessageEntity messageEntity) {
        showOtherMsg(messageEntity.getFromId());
        // init view visibility
        imgMsgOther.setVisibility(GONE);
        txtMsgOther.setVisibility(GONE);
        layoutVideoMsgOther.setVisibility(GONE);
        layoutAudioMsgOther.setVisibility(VISIBLE);

        // MSG_READ is the played state that playbackAudio sets.
        switch (messageEntity.getStatus()) {
            case PttConstant.MSG_READ:
                imgMsgReadStatusOther.setVisibility(GONE);
                break;
            default:
                imgMsgReadStatusOther.setVisibility(VISIBLE);
                break;
        }

        txtMsgAudioTimeOther.setText(messageEntity.getDuringTime() + "\"");
        txtMsgAudioPttOther.setVisibility(GONE);
        // Same path match as the outgoing case, but with the received-side playing drawable.
        if (messageEntity.getPath() != null && messageEntity.getPath().equals(pttService.getAudioManager().getPlayPath())) {
            btnMsgAudioPlayOther.setBackgroundResource(R.drawable.main_btn_msg_other_audio_playing);
        } else {
            btnMsgAudioPlayOther.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_play);
        }
        setViewWidth(layoutAudioMsgOther, getAudioWidth(messageEntity.getDuringTime()));

        // The indicator is hidden right away only when playbackAudio reports that playback
        // started, which is the path that writes MSG_READ. A stop, a download request or an error
        // leaves it as it is.
        btnMsgAudioPlayOther.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackAudio(btnMsgAudioPlayOther, messageEntity)) {
                    imgMsgReadStatusOther.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Received push-to-talk: the read indicator is always hidden and the result of playbackAudio
     * is ignored.
     */
    public void showOtherPttMsg(PttMessageEntity messageEntity) {
        showOtherMsg(messageEntity.getFromId());
        // init view visibility
        imgMsgOther.setVisibility(GONE);
        txtMsgOther.setVisibility(GONE);
        layoutVideoMsgOther.setVisibility(GONE);
        layoutAudioMsgOther.setVisibility(VISIBLE);

        imgMsgReadStatusOther.setVisibility(GONE);
        txtMsgAudioTimeOther.setText(messageEntity.getDuringTime() + "\"");
        txtMsgAudioPttOther.setVisibility(VISIBLE);
        if (messageEntity.getPath() != null && messageEntity.getPath().equals(pttService.getAudioManager().getPlayPath())) {
            btnMsgAudioPlayOther.setBackgroundResource(R.drawable.main_btn_msg_other_audio_playing);
        } else {
            btnMsgAudioPlayOther.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_play);
        }
        setViewWidth(layoutAudioMsgOther, getAudioWidth(messageEntity.getDuringTime()));

        btnMsgAudioPlayOther.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackAudio(btnMsgAudioPlayOther, messageEntity);
            }
        });
    }

    /**
     * Received photo: same url-based loading and preview as the outgoing photo.
     */
    public void showOtherPhotoMsg(PttMessageEntity messageEntity) {
        showOtherMsg(messageEntity.getFromId());
        // init view visibility
        imgMsgOther.setVisibility(VISIBLE);
        txtMsgOther.setVisibility(GONE);
        layoutVideoMsgOther.setVisibility(GONE);
        layoutAudioMsgOther.setVisibility(GONE);
        imgMsgReadStatusOther.setVisibility(GONE);

        // image view
        showPhotoMsg(imgMsgOther, messageEntity.getUrl());
        // click
        imgMsgOther.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                entryPreviewActivity(messageEntity.getUrl());
            }
        });

    }

    /**
     * Received video: thumbnail handling as for the outgoing side, but a click on a clip without a
     * local path starts a download instead of warning.
     */
    public void showOtherVideoMsg(final PttMessageEntity messageEntity) {
        showOtherMsg(messageEntity.getFromId());
        // init view visibility
        imgMsgOther.setVisibility(GONE);
        txtMsgOther.setVisibility(GONE);
        layoutAudioMsgOther.setVisibility(GONE);
        layoutVideoMsgOther.setVisibility(VISIBLE);

        // read state
        imgMsgReadStatusOther.setVisibility(GONE);

        // image view
        videoMsgOther.setBackgroundResource(R.color.bg_app);
        // if file exist, image view for preview
        if (messageEntity.getPath() != null && FileUtil.isFileExist(messageEntity.getPath())) {
            Bitmap bm = FileUtil.getVideoThumbnail(messageEntity.getPath(), 1);
            if (bm != null) {
                Drawable drawable = new BitmapDrawable(getContext().getResources(), bm);
                videoMsgOther.setBackground(drawable);
            }
        }

        videoIconOther.setPivotX(videoMsgOther.getPivotX());
        videoIconOther.setPivotY(videoMsgOther.getPivotY());

        layoutVideoMsgOther.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtil.checkSDCard()) {

                    if (messageEntity.getPath() != null) {
                        entryVideoPreActivity(messageEntity.getPath());
                    } else {
                        // downMsg requests the file; until the path is set on the entity, each
                        // further click requests again and shows the downloading prompt.
                        pttService.getPttManager().downMsg(messageEntity);
                        DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                R.string.message_prompt_video_downloading);
                    }
                } else {
                    DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn, R.string.sdcard_check);
                }
            }
        });
    }

    /**
     * Fallback for message types without a dedicated layout: a fixed "unknown" text in the
     * received text bubble.
     */
    public void showOtherUnkownMsg(PttMessageEntity messageEntity) {
        showOtherMsg(messageEntity.getFromId());
        // init view visibility
        imgMsgOther.setVisibility(GONE);
        txtMsgOther.setVisibility(VISIBLE);
        layoutVideoMsgOther.setVisibility(GONE);
        layoutAudioMsgOther.setVisibility(GONE);
        imgMsgReadStatusOther.setVisibility(GONE);

        txtMsgOther.setText(R.string.message_unkown);
    }

    /**
     * show photo
     */
    private void showPhotoMsg(ImageView imageView, String url) {
        DrawableUtil.displayImage(imageView, url);
    }

    /**
     * The image url is passed under the extra key "ImageUrl".
     */
    private void entryPreviewActivity(String url) {
        Intent intent = new Intent(getContext(), PreviewActivity.class);
        intent.putExtra("ImageUrl", url);
        getContext().startActivity(intent);
    }

    /**
     * The local file path is passed under the extra key "videoPath".
     */
    private void entryVideoPreActivity(String videoPath) {
        Intent intent = new Intent(getContext(), VideoPreActivity.class);
        intent.putExtra("videoPath", videoPath);
        getContext().startActivity(intent);
    }

    /**
     * play audio, or stop it if it is already playing
     *
     * @return true if playback was started
     */
    private boolean playbackAudio(final View view, final PttMessageEntity messageEntity) {
        // Three outcomes: no local file leads to a download request and false, a different clip
        // starts playback and returns true, and the clip already playing is stopped and returns
        // false. Any exception, such as a failed BaseActivity cast of the context, is printed and
        // gives false.
        try {
            // A null path means the clip is not on the device yet. With storage present and
            // permission granted, the error tone plays, a download is requested and a prompt is
            // shown; the method returns false in every case.
            if (messageEntity.getPath() == null) {
                if (CommonUtil.checkSDCard()) {
                    if (((BaseActivity) getContext()).checkStoragePermission()) {
                        pttService.getPttManager().startTonePlayer(AppXAudioManager.TONE_ERR);
                        pttService.getPttManager().downMsg(messageEntity);
                        DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn,
                                R.string.message_prompt_audio_downloading);
                    }
                } else {
                    DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn, R.string.sdcard_check);
                }
                return false;
            }

            // Comparing with the currently playing path makes a second tap on the same clip act as
            // stop, while a tap on any other clip switches playback to it.
            if (!pttService.getAudioManager().getPlayPath().equals(messageEntity.getPath())) {
                // set status
                if (messageEntity.getDirectory() == PttConstant.RECV && messageEntity.getStatus() != PttConstant.MSG_READ) {
                    // MSG_READ is the value showOtherAudioMsg treats as played. It is persisted
                    // only on the first play of a received clip, to avoid repeated database
                    // updates; an own clip keeps its send status.
                    messageEntity.setStatus(PttConstant.MSG_READ);
                    pttService.getPttManager().updateMessage(messageEntity);
                }

                // Stops whatever is playing before starting this clip, so at most one clip plays
                // through this manager at a time.
                pttService.getAudioManager().stopPlay(1);
                // start play
                pttService.getAudioManager().startPlay(messageEntity.getPath(), 1, new PttAudioManager.AudioListener() {
                    @Override
                    public void onStop() {
                        messageAdapter.notifyDataSetChanged();
                    }
                });

                // view status
                switch (view.getId()) {
                    case R.id.item_btn_msg_audio_play_mine:
                        view.setBackgroundResource(R.drawable.main_btn_msg_mine_audio_playing);
                        break;
                    case R.id.item_btn_msg_audio_play_other:
                        view.setBackgroundResource(R.drawable.main_btn_msg_other_audio_playing);
                        break;
                }
                return true;
            } else {
                // Same clip: stop only. The false result keeps showOtherAudioMsg from touching the
                // read indicator.
                pttService.getAudioManager().stopPlay(1);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Width in dp is 100 plus 3 per second, with the seconds capped at 30, then clamped between
     * 120 and 220 before dp-to-px conversion. For example, 0s gives 100 and is raised to 120, 10s
     * gives 130, and 45s uses 30 and gives 190. A negative time also ends at 120.
     */
    private int getAudioWidth(int time) {
        int width = 100 + (time > 30 ? 30 : time) * 3;

        if (width < 120) {
            width = 120;
        }

        if (width > 220) {
            width = 220;
        }

        return DisplayMetricsUtil.shareInstance(getContext()).dip2px(width);
    }

    /**
     * Changes the view's existing layout params in place, so the view must already have params
     * from its parent. Passing them back through setLayoutParams makes the new width take effect
     * in the next layout.
     */
    private void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

}
