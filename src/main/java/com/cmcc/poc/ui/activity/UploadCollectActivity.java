/*
 * Lets the user review a captured image or video, add a description, choose original or compressed
 * image quality, and upload it through the PTT service, or reopen a stored upload record. onCreate
 * reads the intent extras and lays out the screen, but data loading waits for the service
 * connection: onServiceConnected calls initData, registers on EventBus and, for a new capture,
 * starts GPS. Location events fill in the place that is shown and sent. MediaUploadEvent events
 * drive the progress dialog that uploadMedia opens, until success closes the screen or failure
 * offers a resend. mediaId ties the stored record, the event filter and the read-only state
 * together.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.widget.UploadDialog;
import com.cmcc.poc.ui.widget.VideoPreView;
import com.cmcc.poc.utils.DialogUtil;
import com.cmcc.poc.utils.DisplayMetricsUtil;
import com.cmcc.poc.utils.DrawableUtil;
import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.pttservice.event.MediaUploadEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.GpsController;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.ImageCompress;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class UploadCollectActivity extends BaseActivity{

    /**
     * Intent extra keys read in onCreate. A missing MEDIAID yields -1, which the screen treats as
     * a new capture, and a missing MEDIATYPE yields 0.
     */
    public final static String MEDIAID = "mediaId";
    public final static String MEDIATYPE = "mediaType";
    public final static String MEDIAPATH = "mediaPath";

    private EditText editDesc;
    private ConstraintLayout layoutImgQuality;
    private ConstraintLayout layoutVideoQuality;
    private ImageView viewImg;
    private VideoPreView viewVideo;
    private ImageView btnImgHigh;
    private ImageView btnImgCompress;
    private TextView txtImgHighSize;
    private TextView txtImgCompressSize;
    private TextView txtVideoHighSize;
    private TextView txtLocation;
    private Button btnUpload;

    private ImageButton btnBack;
    private TextView txtTitle;
    Logger logger = Logger.getLogger(UploadCollectActivity.class);
    private UploadDialog uploadDialog;
    private MediaController mediaController;

    private PttService pttService;
    /**
     * Path of the original file. It starts from the intent extra and is replaced by the stored
     * record's path in initData; getStringExtra gives null when the extra is absent.
     */
    private String mediaPath = "";
    /**
     * Path sent for a compressed upload. Only initImageView sets it, so it stays empty for videos,
     * which initVideoView forces to high quality.
     */
    private String compressPath = "";
    /**
     * -1 means there is no stored record: the title offers upload, GPS is started and Location
     * events are accepted. uploadMedia replaces it with the new record's id, so the
     * MediaUploadEvent filter matches that record and later Location events are ignored.
     */
    private long mediaId = -1;
    private int mediaType = 0;//0:图片；1.视频
    /**
     * true uploads mediaPath and false uploads compressPath; the dialog's total size follows the
     * same choice.
     */
    private boolean isHighQuality = false;
    /**
     * First fix from the "MediaUpload" provider. It stays null until one arrives, and in that case
     * uploadMedia sends "0.0" coordinates.
     */
    private Location location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_collect);
        mediaId = getIntent().getLongExtra(MEDIAID, -1);
        mediaType = getIntent().getIntExtra(MEDIATYPE, 0);
        mediaPath = getIntent().getStringExtra(MEDIAPATH);
        initView();
        // Connecting is what eventually runs initData, so the views are found first and initData
        // can fill them.
        pttServiceConnector.connect(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        pttServiceConnector.disconnect(this);
        // Registration happens only after the service connects with a non-null PttService, so it
        // may never have happened and is checked before unregistering.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }

        // GPS is started only for new captures with permission, but it is stopped here in every
        // case.
        GpsController.instance().stopGps();
    }

    /**
     * Finds the views and sets up everything that depends only on the intent: the image or video
     * panes, and the title and button text, chosen by whether mediaId names a stored record. A
     * mediaType that matches neither constant leaves the layout's default visibility.
     */
    private void initView() {
        btnBack = findViewById(R.id.upload_btn_back);
        txtTitle = findViewById(R.id.upload_txt_title);
        viewImg = findViewById(R.id.upload_img);
        viewVideo = findViewById(R.id.upload_video);
        editDesc = findViewById(R.id.upload_edit_desc);
        layoutImgQuality = findViewById(R.id.layout_img_quality);
        layoutVideoQuality = findViewById(R.id.layout_video_quality);
        btnImgHigh = findViewById(R.id.upload_img_quality_high);
        btnImgCompress = findViewById(R.id.upload_img_quality_compress);
        txtImgHighSize = findViewById(R.id.upload_txt_img_quality_high_size);
        txtImgCompressSize = findViewById(R.id.upload_txt_img_quality_compress_size);
        txtVideoHighSize = findViewById(R.id.upload_txt_video_quality_high_size);
        txtLocation = findViewById(R.id.upload_txt_location);
        btnUpload = findViewById(R.id.upload_btn_upload);

        if (mediaType == MediaUploadConstant.IMAGE) {
            viewImg.setVisibility(View.VISIBLE);
            viewVideo.setVisibility(View.GONE);
            layoutImgQuality.setVisibility(View.VISIBLE);
            layoutVideoQuality.setVisibility(View.GONE);
        } else if (mediaType == MediaUploadConstant.VIDEO) {
            viewVideo.setVisibility(View.VISIBLE);
            viewImg.setVisibility(View.GONE);
            layoutImgQuality.setVisibility(View.GONE);
            layoutVideoQuality.setVisibility(View.VISIBLE);
        }

        if (-1 != mediaId) {
            txtTitle.setText(R.string.upload_collect_title_confirm);
            btnUpload.setText(R.string.upload_collect_reupload);
        } else {
            txtTitle.setText(R.string.upload_collect_title);
            btnUpload.setText(R.string.upload_collect_upload);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpload(view);
            }
        });
    }

    /**
     * Runs after the service connects because it reads the stored record through the media upload
     * manager. For a stored record it loads the path, description, coordinates and quality, and
     * locks editing unless the last upload failed. If the file is gone, it shows a prompt and
     * returns before the preview, the quality toggle or its listeners are set up.
     */
    private void initData(){
        if(-1 != mediaId){
            MediaUploadEntity uploadEntity =
                    pttService.getMediaUploadManager().getMedia(mediaId);
            if(!FileUtil.isFileExist(uploadEntity.getPath())){
                DialogUtil.showPromptDialog(this,
                        R.drawable.common_icon_prompt_warn,
                        R.string.upload_collect_prompt_file_is_not_exist);
                return;
            }
            mediaPath = uploadEntity.getPath();
            editDesc.setText(uploadEntity.getMediaDesc());
            // The format receives longitude first and then latitude, both converted with
            // Double.valueOf.
            String txtLocal = String.format(getResources().getString(R.string.upload_collect_location_format),
                    Double.valueOf(uploadEntity.getLongitude()), Double.valueOf(uploadEntity.getLatitude()));
            txtLocation.setText(txtLocal);
            isHighQuality = uploadEntity.getQuality();
            // Only a failed record stays editable so it can be sent again. Any other status hides
            // the upload button and disables the description and both quality toggles.
            if(uploadEntity.getStatus() != MediaUploadConstant.UPLOAD_FAIL) {
                btnUpload.setVisibility(View.GONE);
                editDesc.setEnabled(false);
                btnImgHigh.setEnabled(false);
                btnImgCompress.setEnabled(false);
            }
        }

        // Any type other than IMAGE takes the video path.
        if(mediaType == MediaUploadConstant.IMAGE){
            initImageView();
        }else {
            initVideoView();
        }

        if(isHighQuality){
            btnImgHigh.setBackgroundResource(R.drawable.upload_collect_icon_select);
            btnImgCompress.setBackgroundResource(R.drawable.upload_collect_icon_unselect);
        }else {
            btnImgHigh.setBackgroundResource(R.drawable.upload_collect_icon_unselect);
            btnImgCompress.setBackgroundResource(R.drawable.upload_collect_icon_select);
        }
        // The two listeners keep the toggle exclusive: each one sets isHighQuality and swaps both
        // backgrounds.
        btnImgHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isHighQuality = true;
                btnImgHigh.setBackgroundResource(R.drawable.upload_collect_icon_select);
                btnImgCompress.setBackgroundResource(R.drawable.upload_collect_icon_unselect);
            }
        });
        btnImgCompress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isHighQuality = false;
                btnImgHigh.setBackgroundResource(R.drawable.upload_collect_icon_unselect);
                btnImgCompress.setBackgroundResource(R.drawable.upload_collect_icon_select);
            }
        });
    }

    /**
     * Shows both candidate sizes in megabytes and produces compressPath. Sizes are bytes divided
     * by 1024*1024 and printed with two decimals, so 3,670,016 bytes shows as "3.50m". Any
     * exception is only logged, which can leave compressPath empty and the preview unset.
     */
    private void initImageView(){
        try {     
            // 原图Size
            File fileOrigin = new File(mediaPath);
            txtImgHighSize.setText(String.format("%1.2fm",
                    FileUtil.getFileLen(fileOrigin)/(float)(1024*1024)));

            // 压缩图Size
            compressPath = ImageCompress.compressImage(mediaPath, 80);
            File fileCompress = new File(compressPath);
            
            // When the compressed file is not smaller, for example a 400 KB original against a 450
            // KB result, the original serves both options, so the compressed choice is never
            // larger than the original.
            boolean useOriginal = FileUtil.getFileLen(fileOrigin) <= FileUtil.getFileLen(fileCompress);
            if(useOriginal){
                compressPath = mediaPath;
                fileCompress = fileOrigin;
            }
            
            txtImgCompressSize.setText(String.format("%1.2fm",
                    FileUtil.getFileLen(fileCompress) / (float)(1024 * 1024)));
            
            // The preview loads through a content URI for mediaPath, and tapping it opens the full
            // preview of the original.
            DrawableUtil.displayImage(viewImg, FileUtil.getImageContentUriPath(this, mediaPath));
            viewImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    entryPreviewActivity(mediaPath);
                }
            });
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
    }

    /**
     * Sets up the video preview and its size label. isHighQuality is set after the try block, so
     * it is true even when setup throws, and the upload then uses mediaPath because compressPath
     * is empty for videos.
     */
    private void initVideoView(){
        try {
            viewVideo.initView(this, mediaPath);
            txtVideoHighSize.setText(String.format("%1.2fm",
                    FileUtil.getFileLen(new File(mediaPath)) / (float)(1024 * 1024)));
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
        isHighQuality = true;
    }

    public void onUpload(View view) {
        uploadMedia();
    }

    /**
     * Writes a thumbnail named from mediaPath's hash code, with a size derived from 88 and 64 dp
     * converted to pixels, unless that file already exists. An IOException is printed and
     * otherwise ignored.
     */
    private void saveThumb(){
        String thumbPath = CommonUtil.getThumbSavePath(mediaPath.hashCode());
        if(!FileUtil.isFileExist(thumbPath)){
            Bitmap mediaBitmap = FileUtil.
                    getBitmap(mediaPath, DisplayMetricsUtil.shareInstance(this).dip2px(88.0f),
                            DisplayMetricsUtil.shareInstance(this).dip2px(64.0f));
            try {
                FileUtil.saveFile(mediaBitmap, thumbPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates or reuses the upload record through the media upload manager and keeps its id in
     * mediaId so progress events match. It then opens a progress dialog sized by the file that
     * will be sent. When getMedia finds no record for mediaId, a new upload starts; otherwise the
     * found record is sent again with the current description and quality.
     */
    private void uploadMedia() {
        // 保存文件名至数据库
        MediaUploadEntity entity = pttService.getMediaUploadManager().getMedia(mediaId);
        if(entity == null) {
            // An empty path means there is nothing to send, so the user gets a prompt instead of a
            // new record.
            if(mediaPath.equals("")) {
                DialogUtil.showPromptDialog(this,
                        R.drawable.common_icon_prompt_warn,
                        R.string.upload_collect_prompt_file_is_not_exist);
                return;
            }
            // Without a fix, the record is created with "0.0" for both coordinates.
            if(location == null){
                MediaUploadEntity media = pttService.getMediaUploadManager().uploadMedia(null,
                        mediaPath, compressPath, isHighQuality, mediaType, editDesc.getText().toString(),
                        "0.0", "0.0");
                if(media != null){
                    mediaId = media.getId();
                }
            }else {
                // entity is null in this branch, so this is a new upload like the one above, here
                // with latitude and then longitude from the first fix.
                entity = pttService.getMediaUploadManager().uploadMedia(entity,
                        mediaPath, compressPath, isHighQuality, mediaType, editDesc.getText().toString(),
                        String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                if(entity != null) {
                    mediaId = entity.getId();
                }
            }
        }else {
            // The description is trimmed here for a resend, but it is sent untrimmed for a new
            // upload.
            entity.setMediaDesc(editDesc.getText().toString().trim());
            MediaUploadEntity media = pttService.getMediaUploadManager().reUploadMedia(entity,
                    compressPath, isHighQuality);
            if(media != null) {
                mediaId = media.getId();
            }
        }

        // The dialog total is the size of the file being sent: the original for high quality,
        // compressPath otherwise. The dialog's background button only closes this screen.
        if (isHighQuality) {
            uploadDialog = DialogUtil.showUploadDialog(this,
                    R.string.upload_collect_uploading,
                    FileUtil.getFileLen(new File(mediaPath)),
                    R.string.upload_collect_upload_background,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
        }else{
            uploadDialog = DialogUtil.showUploadDialog(this,
                    R.string.upload_collect_uploading,
                    FileUtil.getFileLen(new File(compressPath)),
                    R.string.upload_collect_upload_background,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
        }
    }
    
    /**
     * Ignores progress for any record but the one this screen uploaded. A record opened while it
     * still uploads in the background has no dialog until the user uploads it here.
     */
    public void onEventMainThread(MediaUploadEvent event){
        logger.v("onEventMainThread " + event.getEvent());
        if(event.getMediaUpload().getId() != mediaId) {
            logger.v("onEventMainThread id %d is not cur mediaId %d", event.getMediaUpload().getId(), mediaId);
            return;
        }
        switch (event.getEvent()){
            // Progress is read from the manager by mediaId rather than from the event, and it is
            // dropped when no dialog is open.
            case MEDIA_UPLOAD_SCHEDULE:
                if (uploadDialog != null) {
                    uploadDialog.updateSchedule(pttService.getMediaUploadManager().getMediaSchedule(mediaId));
                }
                break;
            // Success closes both the dialog and the screen.
            case MEDIA_UPLOAD_SUCCESS:
                dismissUploadDialog();
                finish();
                break;
            case MEDIA_UPLOAD_FAIL:
                // Failure replaces the progress dialog with a notice whose body is the app name
                // and version string. Confirming it switches the title and button to their resend
                // text, and the next tap resends because getMedia now finds the record under the
                // stored mediaId.
                dismissUploadDialog();
                // 显示重传确认框
                String version = String.format(getResources().getString(R.string.app_name_version), CommonUtil.getVersionName(this));
                DialogUtil.showCommonDialog(this,
                        getResources().getString(R.string.upload_collect_upload_failure),
                        version,
                        R.string.upload_collect_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                txtTitle.setText(R.string.upload_collect_title_confirm);
                                btnUpload.setText(R.string.upload_collect_reupload);
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the field makes later progress events skip the dialog, and a second call does
     * nothing more.
     */
    private void dismissUploadDialog(){
        if(uploadDialog != null) {
            uploadDialog.dismiss();
        }
        uploadDialog = null;
    }

    /**
     * Accepts only fixes tagged with the "MediaUpload" provider, and only while no record exists,
     * so a stored or already sent record keeps its coordinates. The label shows longitude and then
     * latitude of every accepted fix, while location keeps the first one, so the label can show a
     * later fix than the one uploaded.
     */
    public void onEventMainThread(Location loc){
        logger.v("onEventMainThread location provider " + loc.getProvider());
        if(!loc.getProvider().equals("MediaUpload")) {
            return;
        }

        if(mediaId != -1) {
            return;
        }

        String txtLocal = String.format(getResources().getString(R.string.upload_collect_location_format),
                loc.getLongitude(), loc.getLatitude());

        // Keep the first fix for the upload
        if(location == null) {
            location = loc;
        }
        txtLocation.setText(txtLocal);
    }

    /**
     * Connected in onCreate and disconnected in onDestroy. pttService stays null until
     * onServiceConnected runs, and uploadMedia and the event handlers depend on it.
     */
    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {
        @Override
        public void onServiceDisconnected() {
        
        }

        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = pttServiceConnector.getPttService();
            // If the service is unavailable, nothing is loaded and the screen keeps only its
            // intent-based layout.
            if(null != pttService){
                initData();
                // Registering after initData means no upload or location events arrive before the
                // views hold their data.
                EventBus.getDefault().register(UploadCollectActivity.this);

                // Location is gathered only for new captures; a stored record shows its saved
                // coordinates.
                if(-1 == mediaId) {
                    // Gps主动功能
                    LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    // With both the GPS and network providers off, the user is offered the system
                    // location settings, and cancel does nothing. GPS is still started below if
                    // permission allows.
                    if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        DialogUtil.showCommonDialog(UploadCollectActivity.this,
                                R.string.upload_collect_dialog_location_title,
                                R.string.upload_collect_dialog_location_desc,
                                R.string.confirm,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                },
                                R.string.cancel,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                    }

                    // Without permission, GPS is not started here, and uploadMedia falls back to
                    // "0.0" coordinates if no fix arrives.
                    if (checkLocationPermission()) {
                        GpsController.instance().startGps(UploadCollectActivity.this);
                    }
                }
            }
        }
    };
}
