/*
 * Plays a video file full screen, or lets the user confirm it as a selection, depending on the
 * VIDEO_SELECT extra. In select mode the screen starts in portrait with a confirm button that
 * returns the path as RESULT_OK. The full-screen control switches to landscape and hides confirm,
 * and back returns to portrait before it finishes. Otherwise the screen opens in landscape, and
 * back or confirm just closes it.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.widget.VideoPreView;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.utils.FileUtil;

public class VideoPreActivity extends BaseActivity {

    public final static String VIDEO_PATH = "videoPath";
    public final static  String VIDEO_SELECT = "VideoSelect";

    private VideoPreView videoView;
    private ImageButton btnBack;
    private Button btnConfirm;

    private String videoPath = "";
    private boolean videoSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_pre);
        videoView = findViewById(R.id.videopre_video_view);
        btnBack = findViewById(R.id.videopre_btn_back);
        btnConfirm = findViewById(R.id.videopre_btn_confirm);
        // Listeners are attached before the file check, so back still closes the screen when the
        // file is missing and the method returns early.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoSelect && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setScreenPortrait();
                } else {
                    finish();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside select mode no result is set, so the caller gets RESULT_CANCELED.
                if (videoSelect) {
                    Intent intent = new Intent();
                    intent.putExtra(VIDEO_PATH, videoPath);
                    setResult(RESULT_OK, intent);
                }

                finish();
            }
        });

        videoPath = getIntent().getStringExtra(VIDEO_PATH);
        // On a missing file, videoSelect stays false and no orientation or full-screen handler is
        // set.
        if (!FileUtil.isFileExist(videoPath)) {
            DialogUtil.showPromptDialog(this,
                    R.drawable.common_icon_prompt_warn,
                    R.string.videopre_prompt_file_not_exist);
            return;
        } else {
            videoView.initView(this, videoPath);
        }

        videoSelect = getIntent().getBooleanExtra(VIDEO_SELECT, false);
        if (videoSelect) {
            setScreenPortrait();
        } else {
            setScreenLandscape();
        }

        videoView.setFullScreenOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenLandscape();
            }
        });
    }

    /**
     * Each mode changes the view's full-screen state, the confirm button and the requested
     * orientation together.
     */
    private void setScreenPortrait(){
        videoView.setFullScreen(false);
        btnConfirm.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setScreenLandscape(){
        videoView.setFullScreen(true);
        btnConfirm.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
