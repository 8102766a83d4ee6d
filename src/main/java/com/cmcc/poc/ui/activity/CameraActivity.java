/*
 * Runs one camera screen that takes either a still photo or a video of at most VADIO_INTERVAL
 * seconds and hands the saved file path back to the caller. onResume opens camera 0 and configures
 * it, and onPause and onStop release it. The record button sends control through record(): photo
 * mode goes to takePicture and pictureCallback, and video mode toggles a MediaRecorder that shares
 * the camera with the preview. showConfirm and openCameraRecord switch the screen between its
 * shooting and confirm layouts. The fields isShooMode and mediaPath carry the current mode and
 * file between these paths, and confirmMedia returns them as the activity result.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.widget.CommonDialog;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    /* 拍照 */
    public static final int MEDIA_PHOTO = 0;
    /* 录像 */
    public static final int MEDIA_VIDEO = 1;
    /* 照片 +录像*/
    public static final int MEDIA_ALL = 2;
    /* Media类型 */
    public static final String MEDIA_TYPE = "MediaType";
    /* Media路径  */
    public static final String MEDIA_PATH = "MediaPath";

    /**
     * Used in three places: the recorder's maximum duration in milliseconds, the count of timer
     * ticks after which recording stops, and the divisor that turns elapsed seconds into the
     * progress bar width.
     */
    private static final int VADIO_INTERVAL = 20; 			//视频最长的录像时间,单位秒

    private ConstraintLayout layoutHead;
    private ImageButton btnBack;
    private TextView txtTime;
    private ImageView imgShooting;
    private SurfaceView surfaceView;
    private ImageView imgVideo;
    private ImageView imgSchedule;
    private ConstraintLayout layoutTail;
    private ConstraintLayout layoutRecord;
    private ImageButton btnRecord;
    private ImageButton btnForce;
    private ConstraintLayout layoutConfirm;
    private ImageButton btnOk;
    private ImageButton btnCancel;

    private OrientationEventListener orientationEventListener;
    private Camera camera;
    private Timer timerShooting;
    /**
     * False means photo mode and true means video mode; only the mode button flips it, and it
     * selects the branch in record(), the result type and the cancel prompt.
     */
    private boolean isShooMode = false; //用于判断当前录音的模式，image 或者viedio
    private int shootTime = 0;
    /**
     * Filled when a photo is written or a recording starts, and reset to "" when a photo save
     * fails or the recorder reports an error; confirmMedia returns whatever it holds.
     */
    private String mediaPath = "";

    private MediaRecorder mediaRecorder = null;
    /**
     * Rotation in degrees that pictureCallback applies to a captured JPEG. The listener only ever
     * sets 0, 90 or 180, and onResume resets it to 90.
     */
    private int cameraOrientation = 0;
    /**
     * Picked only once per activity instance, then applied again to each camera opened.
     */
    private Camera.Size cameraSize = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        this.initView();
        this.surfaceView.getHolder().addCallback(this);
        this.surfaceView.getHolder().setKeepScreenOn(true);

        // Without the extra the screen is photo only. Hiding the mode button keeps isShooMode
        // false, so video can't be chosen; any other type still opens in photo mode with the
        // button shown.
        int mediaType = this.getIntent().getIntExtra(MEDIA_TYPE, MEDIA_PHOTO);
        if (mediaType == MEDIA_PHOTO) {
            btnForce.setVisibility(View.GONE);
        }

        createOrientationEventListener();
    }

    private void initView() {
        layoutHead = (ConstraintLayout) this.findViewById(R.id.camera_head);
        btnBack = (ImageButton) this.findViewById(R.id.camera_btn_back);
        txtTime = (TextView) this.findViewById(R.id.camera_txt_time);
        imgShooting = (ImageView) this.findViewById(R.id.camera_img_shooting);
        surfaceView = (SurfaceView) this.findViewById(R.id.camera_surface);
        imgVideo = (ImageView) this.findViewById(R.id.camera_icon_video);
        imgSchedule = (ImageView) this.findViewById(R.id.camera_img_schedule);
        layoutTail = (ConstraintLayout) this.findViewById(R.id.camera_tail);
        layoutRecord = (ConstraintLayout) this.findViewById(R.id.camera_record);
        btnRecord = (ImageButton) this.findViewById(R.id.camera_btn_record);
        btnForce = (ImageButton) this.findViewById(R.id.camera_btn_force);
        layoutConfirm = (ConstraintLayout) this.findViewById(R.id.camera_confirm);
        btnOk = (ImageButton) this.findViewById(R.id.camera_btn_ok);
        btnCancel = (ImageButton) this.findViewById(R.id.camera_btn_cancel);

        txtTime.setVisibility(View.GONE);
        imgShooting.setVisibility(View.GONE);
        layoutConfirm.setVisibility(View.GONE);

        btnBack.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnForce.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void createOrientationEventListener() {
        // Ignores events while no camera is open, so nothing changes between onPause and the next
        // onResume.
        orientationEventListener = new OrientationEventListener(CameraActivity.this) {
            public void onOrientationChanged(int rotation) {
                if (camera == null) {
                    return;
                }
                // Device rotation 0–45 or 316–360 maps to 90, 46–135 maps to 180 and 226–315 maps
                // to 0. For example, a reading of 300 gives 0, and the next photo is saved
                // unrotated.
                if (((rotation >= 0) && (rotation <= 45)) || ((rotation > 315) && (rotation <= 360))) {
                    if (cameraOrientation != 90) {
                        cameraOrientation = 90;
                        logger.v("startOrientationChangeListener 90");
                    }
                } else if (rotation > 45 && (rotation <= 135)) {
                    if (cameraOrientation != 180) {
                        cameraOrientation = 180;
                        logger.v("startOrientationChangeListener 180");
                    }
                } else if ((rotation > 225) && (rotation <= 315)) {
                    if (cameraOrientation != 0) {
                        cameraOrientation = 0;
                        logger.v("startOrientationChangeListener 180");
                    }
                } else {
                    // Readings from 136 to 225, and any value outside 0–360, leave the previous
                    // orientation in place.
                    logger.v("startOrientationChangeListener rotation " + rotation);
                }
            }
        };
    }

    private void showConfirm() {
        layoutHead.setVisibility(View.GONE);
        layoutRecord.setVisibility(View.GONE);
        layoutConfirm.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview on every surface change. It assumes the camera is open, so a
        // failure is only printed.
        logger.v("surfaceChanged");
        try {
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logger.v("surfaceCreated");
        // Gives the camera the holder as its preview target. The preview itself is started by
        // openCameraRecord and again by surfaceChanged.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logger.v("surfaceDestroyed");
        if (camera != null) {
            camera.stopPreview();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (camera == null) {
            // The camera may still be open after onStop has been skipped, so it is only opened
            // when the field is null.
            camera = Camera.open(0);
        }
        // The preview is always turned 90 degrees and cameraOrientation starts at 90 to match,
        // until the listener reports another rotation.
        camera.setDisplayOrientation(90);
        cameraOrientation = 90;
        orientationEventListener.enable();

        initCameraParametrs();
        // Must come after initCameraParametrs so that the preview starts with the chosen focus
        // mode and picture size.
        openCameraRecord();

    }

    @Override
    public void onPause() {
        super.onPause();
        logger.v("onPause");
        // The camera is released before closeCameraRecord runs, so releaseMediaRecorder finds
        // camera null and skips relocking it. Any running recording is stopped here.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        orientationEventListener.disable();
        closeCameraRecord();
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.v("onStop");
        // Repeats the release from onPause. It acts only if the camera is still held, and
        // closeCameraRecord again stops any recording.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        closeCameraRecord();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_btn_back://返回
                finish();
                break;
            case R.id.camera_btn_record://photo, viedio
                record();
                break;
            case R.id.camera_btn_force://拍照/录像模式切换
                // Switching mode only rebuilds the shooting screen; a recording in progress is not
                // stopped here.
                isShooMode = !isShooMode;
                openCameraRecord();
                break;
            case R.id.camera_btn_ok://ok
                confirmMedia();
                break;
            case R.id.camera_btn_cancel://cancel
                // In video mode a confirmation dialog comes first. Its left button does nothing
                // and its right button returns to shooting. In photo mode the screen goes straight
                // back to shooting.
                if (isShooMode) {
                    CommonDialog prompt = new CommonDialog(this, getResources().getString(R.string.camera_prompt_drop_video), "");
                    prompt.setLeftOnClickListener(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    prompt.corBtnLeft = getResources().getColor(R.color.dialog_btn_common);
                    prompt.setRightOnClickListener(R.string.drop, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCameraRecord();
                        }
                    });
                    prompt.corBtnRight = getResources().getColor(R.color.dialog_btn_read);
                    prompt.show();
                } else {
                    openCameraRecord();
                }
                break;
            default:
                break;
        }
    }

    private void confirmMedia() {
        Intent data = new Intent();
        data.putExtra(MEDIA_PATH, mediaPath);
        // The type sent back follows the mode at the time of confirming, which is the mode the
        // file was made in, because the confirm layout hides the mode button.
        data.putExtra(MEDIA_TYPE, isShooMode ? MEDIA_VIDEO : MEDIA_PHOTO);
        CameraActivity.this.setResult(RESULT_OK, data);
        finish();
    }

    private void openCameraRecord() {
        imgVideo.setVisibility(View.GONE);
        layoutHead.setVisibility(View.VISIBLE);
        layoutRecord.setVisibility(View.VISIBLE);
        layoutConfirm.setVisibility(View.GONE);
        // Resets both layouts and shows the button icons for the current mode, then restarts the
        // preview, which takePicture and a finished recording leave stopped.
        if (isShooMode) {
            btnForce.setBackgroundResource(R.drawable.camera_btn_photo_force);
            btnRecord.setBackgroundResource(R.drawable.camera_btn_shoot);
            txtTime.setVisibility(View.VISIBLE);
            txtTime.setText("00:00");
        } else {
            btnForce.setBackgroundResource(R.drawable.camera_btn_shoot_force);
            btnRecord.setBackgroundResource(R.drawable.camera_btn_photo);
            txtTime.setVisibility(View.GONE);
        }
        //启动预览画面
        camera.startPreview();
    }

    /**
     * Sets the same icons as openCameraRecord without touching the layouts or the preview, then
     * stops any recording and the timer.
     */
    private void closeCameraRecord() {
        if (isShooMode) {
            btnForce.setBackgroundResource(R.drawable.camera_btn_photo_force);
            btnRecord.setBackgroundResource(R.drawable.camera_btn_shoot);
            txtTime.setVisibility(View.VISIBLE);
        } else {
            btnForce.setBackgroundResource(R.drawable.camera_btn_shoot_force);
            btnRecord.setBackgroundResource(R.drawable.camera_btn_photo);
            txtTime.setVisibility(View.GONE);
        }
        //释放录像资源
        releaseMediaRecorder();
    }

    private void startShootTimer() {
        shootTime = 0;
        imgShooting.setVisibility(View.VISIBLE);
        imgSchedule.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = imgSchedule.getLayoutParams();
        // The progress bar restarts at 1 px wide; each timer tick then widens it.
        params.width = 1;
        imgSchedule.setLayoutParams(params);

        txtTime.setText("00:00");
        timerShooting = new Timer();
        // The first tick comes 1 s after the start and then one every second. shootTime is
        // incremented on the timer thread, and the views are changed only inside runOnUiThread.
        timerShooting.schedule(new TimerTask() {
            @Override
            public void run() {
                shootTime++;
                CameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager wm = CameraActivity.this.getWindowManager();
                        int width = wm.getDefaultDisplay().getWidth(); //屏幕宽度
                        ViewGroup.LayoutParams params = imgSchedule.getLayoutParams();
                        // Width grows linearly to the full screen at VADIO_INTERVAL. For example,
                        // a 1080 px screen after 5 s gives 1 + 1080*5/20 = 271 px, and after 20 s
                        // 1081 px.
                        params.width = 1 + width * shootTime / VADIO_INTERVAL; //最短要有1px
                        imgSchedule.setLayoutParams(params);

                        txtTime.setText(String.format("00:%02d", shootTime));
                        //超出视频最大限制之后自动跳到保存页面
                        if (shootTime >= VADIO_INTERVAL) {
                            // At the time limit the screen handles it the same way as a stop
                            // pressed by the user in record(): it releases the recorder, shows the
                            // video icon and the confirm layout, and stops the preview.
                            releaseMediaRecorder();
                            imgVideo.setVisibility(View.VISIBLE);
                            showConfirm();
                            camera.stopPreview();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /*停止计时器*/
    private void stopShootTimer() {
        // Safe to call with no timer running; it still hides the recording indicators and zeroes
        // the count.
        imgShooting.setVisibility(View.GONE);
        imgSchedule.setVisibility(View.GONE);
        shootTime = 0;
        if (timerShooting != null) {
            timerShooting.cancel();
            timerShooting = null;
        }
    }

    /**
     * Picks the widest preview size while cameraSize is null, then sets the focus mode and the
     * picture size on the camera. For example, 640x480, 1920x1080 and 1280x720 give 1920x1080.
     */
    private void initCameraParametrs() {
        Camera.Parameters parameters;
        CameraSizeComparator sizeComparator = new CameraSizeComparator();

        parameters = camera.getParameters();

        // Only the first call searches, so after a pause and resume the size chosen for the first
        // camera is reused.
        if (cameraSize == null) {
            List<Camera.Size> vSizeList = parameters.getSupportedPreviewSizes();
            Collections.sort(vSizeList, sizeComparator);
            Camera.Size size = null;
            //取宽度最大的预览尺寸
            for (int num = 0; num < vSizeList.size(); num++) {
                size = vSizeList.get(num);

                // Because the strict > comparison is used, the first of several sizes with the
                // same width is kept. After the ascending sort, that is the first one in sorted
                // order.
                if (null == cameraSize) {
                    cameraSize = size;
                } else if (size.width > cameraSize.width) {
                    cameraSize = size;
                }
            }
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous video focus is preferred and auto focus is the fallback. If neither is
        // supported, the camera's current mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // a size the camera cannot take pictures in is refused by setParameters
        if (parameters.getSupportedPictureSizes().contains(cameraSize)) {
            parameters.setPictureSize(cameraSize.width, cameraSize.height); //拍照使用最大的预览尺寸
        }
        camera.setParameters(parameters);
    }

    /**
     * Orders sizes by width only, ascending, so sizes with equal width compare as equal whatever
     * their heights.
     */
    private class CameraSizeComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }

        }
    }

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            //do nothing
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            FileOutputStream fileOutputStream = null;
            // Every photo gets a fresh UUID file name, so earlier captures are never overwritten;
            // the path is stored before writing so that confirmMedia can return it.
            mediaPath = CommonUtil.getImageSavePath(UUID.randomUUID().toString() + ".jpg");
            try {

                fileOutputStream = new FileOutputStream(new File(mediaPath));
                //拍照时部分手机会自动向左旋转90度，在位图这里修正回摄像头方向
                if (cameraOrientation > 0) {
                    // For 90 or 180 the JPEG is decoded, rotated and re-encoded at quality 100.
                    // With 0 the camera's bytes are written unchanged.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); //得到数据源的bitmap
                    Matrix matrix = new Matrix();
                    matrix.setRotate(cameraOrientation);    //turn picture
                    //调用此方法，即可得到新的图片。
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    fileOutputStream.write(byteArray);
                } else {
                    fileOutputStream.write(data); //往文件中写入数据 将原始的data直接写入文件中
                }

                // Shows the confirm layout only after the file has been written; a write failure
                // keeps the shooting layout.
                showConfirm();
            } catch (IOException e) {
                // The path is cleared so that a failed photo is not returned. The message is
                // chosen by the current mode.
                mediaPath = "";
                if (isShooMode) {
                    DialogUtil.showPromptDialog(CameraActivity.this, R.drawable.common_icon_prompt_warn, R.string.camera_prompt_shoot_save_fail);
                } else {
                    DialogUtil.showPromptDialog(CameraActivity.this, R.drawable.common_icon_prompt_warn, R.string.camera_prompt_photo_save_fail);
                }
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    private void record() {
        if (isShooMode) {
            try {
                if (mediaRecorder == null) {
                    //开始录像

                    mediaRecorder = new MediaRecorder();

                    // The recorder takes the camera that is already previewing, so the camera is
                    // unlocked just before prepare, and releaseMediaRecorder locks it again
                    // afterwards.
                    mediaRecorder.setCamera(camera);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 	// 设置录制音频源为麦克风
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); 	// 设置录制视频源为Camera(相机)

                    // The 480p profile is changed before use: 16 kHz audio, 20 fps, and a bit rate
                    // of three per pixel. For example, a 720x480 frame gives 720*3*480 = 1,036,800
                    // bit/s.
                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

                    profile.audioSampleRate = 16000; //设置采样率
                    profile.videoBitRate = profile.videoFrameWidth * 3 * profile.videoFrameHeight; //设置视频码率
                    profile.videoFrameRate = 20;

                    mediaRecorder.setProfile(profile);
                    // The recorder's own limit matches the timer's, so the recording also ends at
                    // VADIO_INTERVAL seconds.
                    mediaRecorder.setMaxDuration(VADIO_INTERVAL * 1000);
                    mediaPath = CommonUtil.getVideoSavePath(UUID.randomUUID().toString() + ".mp4");
                    mediaRecorder.setOutputFile(mediaPath);    // 设置视频文件输出的路径
                    mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

                    mediaRecorder.setOnErrorListener(errorListener);

                    camera.unlock();
                    mediaRecorder.prepare();
                    mediaRecorder.start();	// 录制

                    // Started only after start() succeeds, so a failed start never leaves the
                    // timer running. The catch block still calls releaseMediaRecorder to stop any
                    // recorder already created.
                    startShootTimer();
                    btnRecord.setBackgroundResource(R.drawable.camera_btn_shooting);

                } else {
                    //停止录像
                    this.releaseMediaRecorder();
                    // The same ending as the timer's time limit: the video icon, the confirm
                    // layout and a stopped preview.
                    imgVideo.setVisibility(View.VISIBLE);
                    showConfirm();
                    camera.stopPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.releaseMediaRecorder();
                DialogUtil.showPromptDialog(CameraActivity.this, R.drawable.common_icon_prompt_warn, R.string.camera_prompt_shoot_fail);
            }

        } else {
            //拍照
            try {
                // Saving, and switching to the confirm layout, happen in pictureCallback once the
                // JPEG data arrives.
                camera.takePicture(shutterCallback, null, pictureCallback); //拍摄照片
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the recorder, clears the path and returns to the shooting screen.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            releaseMediaRecorder();
            mediaPath = "";
            DialogUtil.showPromptDialog(CameraActivity.this, R.drawable.common_icon_prompt_warn, R.string.camera_prompt_shoot_fail);
            // After the error dialog the shooting layout comes back with a restarted preview.
            openCameraRecord();
        }
    };

    /**
     * 释放录像资源，类似与关闭录像
     */
    private void releaseMediaRecorder() {
        // The timer is stopped first, so the progress display ends even when no recorder exists.
        try {
            //计时器停止计时
            stopShootTimer();
			/* 停止录像并释放资源 */
            if (mediaRecorder != null) {
                // stop, reset, then release; the camera is only relocked when a recorder was
                // actually released.
                mediaRecorder.stop(); 			// 停止录制视频
                mediaRecorder.reset();   		//停止后重置MediaRecorder
                mediaRecorder.release(); 		// 停止后释放MediaRecorder
                mediaRecorder = null;

                if (camera != null) {
                    camera.lock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a recorder whose stop failed is still released, and the camera taken back
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
                if (camera != null) {
                    camera.lock();
                }
            }
            DialogUtil.showPromptDialog(CameraActivity.this, R.drawable.common_icon_prompt_warn, R.string.camera_prompt_error);
        }
    }

}
