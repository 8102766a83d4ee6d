/*
 * A video player widget: it inflates its own layout with a video view, play and pause buttons,
 * time labels, a seek bar and a full-screen button, plays the file at the given path, and keeps
 * the controls in step with playback. The host must call initView before anything else, since
 * every child view and listener is created there. Playback starts once the media is prepared.
 * While the video plays, a handler redraws the time labels and seek bar every 200 ms. Completion
 * and error callbacks pause playback and mark the video as finished, so the next start rewinds it
 * to the beginning.
 */
package com.cmcc.poc.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.BaseActivity;
import com.cmcc.poc.ui.activity.VideoPreActivity;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.utils.Logger;

public class VideoPreView extends ConstraintLayout implements View.OnClickListener {

    private Logger logger = Logger.getLogger(VideoPreView.class);

    /**
     * Message code that the handler turns into a progress refresh; updateProgress posts it again
     * to keep the refresh loop going.
     */
    private static final int PROGRESS = 0x1000;

    private VideoView videoView;
    private ImageButton btnPlay;
    private ImageButton btnControll;
    private TextView txtCurTime;
    private ImageButton btnFullScreen;
    private TextView txtTime;
    private SeekBar seekBar;

    private BaseActivity baseActivity;

    private String videoPath = "";

    private View.OnClickListener fullScreenOnClickListener;

    /**
     * Set when playback ends or fails, so that the next startVideo seeks to 0 instead of resuming
     * at the end; cleared by that rewind or by a user seek.
     */
    private boolean isCompleted = false;

    public VideoPreView(Context context) {
        super(context);
        init(null, 0);
    }

    public VideoPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public VideoPreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
    }

    /**
     * Child views exist only after this inflate, so every other method here depends on this call
     * having happened first.
     */
    public void initView(BaseActivity baseActivity, String path) {
        this.baseActivity = baseActivity;

        LayoutInflater.from(baseActivity).inflate(R.layout.video_pre_view, this, true);
        this.videoView = (VideoView) findViewById(R.id.video_view);
        this.btnPlay = (ImageButton) findViewById(R.id.video_btn_play);
        this.btnControll = (ImageButton) findViewById(R.id.video_btn_controll);
        this.txtCurTime = (TextView) findViewById(R.id.video_txt_curtime);
        this.btnFullScreen = (ImageButton) findViewById(R.id.video_btn_fullscreen);
        this.txtTime = (TextView) findViewById(R.id.video_txt_time);
        this.seekBar = (SeekBar) findViewById(R.id.video_seekbar);

        // Kept so the default full-screen action can pass the same file to VideoPreActivity.
        this.videoPath = path;
        setVideoPath(path);

        this.btnPlay.setOnClickListener(this);
        this.btnControll.setOnClickListener(this);
        this.btnFullScreen.setOnClickListener(this);

        initListener();
    }

    /**
     * In full-screen mode the full-screen button is hidden, so it cannot open another full-screen
     * screen.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            this.btnFullScreen.setVisibility(GONE);
        } else {
            this.btnFullScreen.setVisibility(VISIBLE);
        }
    }

    private void setVideoPath(String path) {
        videoView.setVideoPath(path);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_btn_play: {
                startVideo();
                break;
            }
            case R.id.video_btn_controll: {
                if (videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    startVideo();
                }
                break;
            }

            case R.id.video_btn_fullscreen: {
                // A listener set by the host replaces the default action, which launches
                // VideoPreActivity with the path under the "videoPath" extra.
                if (fullScreenOnClickListener != null) {
                    fullScreenOnClickListener.onClick(view);
                    return;
                }

                Intent intent = new Intent(getContext(), VideoPreActivity.class);
                intent.putExtra("videoPath", videoPath);
                baseActivity.startActivity(intent);
                break;
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so progress
     * refreshes run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PROGRESS:
                    updateProgress();
                    break;
            }
        }
    };

    private void updateProgress() {
        // Times are rounded up to whole seconds: a duration of 61500 ms gives (61500 + 999) / 1000
        // = 62, shown as "01:02".
        int displayVideoLen = (videoView.getDuration() + 999) / 1000;
        int displayCurLen = (videoView.getCurrentPosition() + 999) / 1000;
        int videoLen = videoView.getDuration();
        int curPosition = videoView.getCurrentPosition();

        txtCurTime.setText(String.format("%02d:%02d", displayCurLen / 60, displayCurLen % 60));
        txtTime.setText(String.format("%02d:%02d", displayVideoLen / 60, displayVideoLen % 60));

        // Percentage of the seek bar, capped at 100: 30000 ms played of 120000 ms gives 0.25, so
        // progress 25.
        double percent = ((double) curPosition / videoLen);
        int progress = (int) (percent * 100 >= 100 ? 100 : percent * 100);
        logger.v("updateProgress curPosition " + curPosition + " videoLen " + videoLen + " progress " + progress);
        seekBar.setProgress(progress);

        // The loop only reposts itself while playing, so pausing or completion ends it; startVideo
        // restarts it.
        if (videoView.isPlaying()) {
            handler.sendEmptyMessageDelayed(PROGRESS, 200);
        }
    }

    private void initListener() {

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                logger.v("OnPreparedListener onPrepared");
                // Playback starts as soon as the media is ready, with no tap needed.
                startVideo();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isCompleted = true;
                // Refreshing before the pause shows the final position, because after the pause
                // the loop no longer runs.
                updateProgress();
                pauseVideo();
                logger.v("OnCompletionListener onCompletion");
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logger.v("OnErrorListener onError");
                isCompleted = true;
                pauseVideo();
                DialogUtil.showPromptDialog(getContext(), R.drawable.common_icon_prompt_warn, R.string.videopre_prompt_play_error);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; the dialog shown here is the only error report.
                return true;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                logger.v("OnSeekBarChangeListener progress " + progress + " fromUser " + fromUser);
                // Only user drags seek; the calls to setProgress from updateProgress also fire
                // this callback, and seeking on them would feed back into playback.
                if (fromUser) {
                    // Maps the 0–100 bar onto milliseconds: progress 40 of a 120000 ms video seeks
                    // to 48000 ms. isCompleted is cleared so startVideo does not rewind over this
                    // seek.
                    int curPosition = videoView.getDuration() * progress / 100;
                    videoView.seekTo(curPosition);
                    isCompleted = false;
                    startVideo();
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void startVideo() {
        // After completion or an error, a play request restarts from the beginning instead of at
        // the end position.
        if (isCompleted) {
            videoView.seekTo(0);
            isCompleted = false;
        }
        videoView.start();
        btnPlay.setVisibility(GONE);
        btnControll.setBackgroundResource(R.drawable.video_btn_pause);
        // Sends the first refresh right away; updateProgress then keeps rescheduling while the
        // video plays.
        handler.sendEmptyMessage(PROGRESS);
    }

    /**
     * Does not cancel queued refreshes; the next refresh sees that the video is not playing and
     * stops the loop.
     */
    private void pauseVideo() {
        videoView.pause();
        btnPlay.setVisibility(VISIBLE);
        btnControll.setBackgroundResource(R.drawable.video_btn_start);
    }

    public void setFullScreenOnClickListener(View.OnClickListener onClickListener) {
        this.fullScreenOnClickListener = onClickListener;
    }
}
