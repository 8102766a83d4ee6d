/*
 * A ConstraintLayout row that fills its views from a MediaUploadEntity. The image area's
 * background gets a decoded picture or video thumbnail, videos get a play icon, and the row also
 * shows the name, creation time, size and status. initView must run after inflation to look up the
 * children and to keep the PttService, which showUpload queries for uploads still processing. The
 * delete view is not looked up here. Instead, the owner hands it in through setTxtDelete and reads
 * it back with getTxtDelete.
 */
package com.cmcc.poc.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DisplayMetricsUtil;
import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.Logger;

public class UploadView extends ConstraintLayout {
    private static final Logger logger = Logger.getLogger(UploadView.class);
    private PttService pttService;

    private ConstraintLayout layoutImage;
    private ImageView imgVideo;
    private TextView txtName;
    private TextView txtStatus;
    private TextView txtSize;
    private TextView txtTime;
    private View txtDelete;

    public UploadView(Context context) {
        super(context);
        init(null, 0);
    }

    public UploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public UploadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

    }

    public void initView(PttService pttService) {
        this.pttService = pttService;

        layoutImage = (ConstraintLayout) findViewById(R.id.item_layout_image);

        imgVideo = (ImageView) findViewById(R.id.item_icon_video);
        txtName = (TextView) findViewById(R.id.item_txt_name);
        txtTime = (TextView) findViewById(R.id.item_txt_time);
        txtStatus = (TextView) findViewById(R.id.item_txt_status);
        txtSize = (TextView) findViewById(R.id.item_txt_size);
    }

    public void showUpload(MediaUploadEntity entity) {
        if (entity.getMediaType() == MediaUploadConstant.IMAGE) {
            imgVideo.setVisibility(View.GONE);
            // A missing image file leaves the image area's background as it was. A file that
            // cannot be decoded gets common_image_default. Decoding is bounded by 88 x 64 dp in
            // pixels.
            if (FileUtil.isFileExist(entity.getPath())) {
                Bitmap bm = FileUtil.getBitmap(entity.getPath(), DisplayMetricsUtil.shareInstance(getContext()).dip2px(88), DisplayMetricsUtil.shareInstance(getContext()).dip2px(64));
                if (bm == null) {
                    layoutImage.setBackgroundResource(R.drawable.common_image_default);
                } else {
                    Drawable drawable = new BitmapDrawable(getContext().getResources(), bm);
                    layoutImage.setBackground(drawable);
                }
            }
        } else if (entity.getMediaType() == MediaUploadConstant.VIDEO) {
            imgVideo.setVisibility(View.VISIBLE);
            if (FileUtil.isFileExist(entity.getPath())) {
                // The thumbnail is requested at layoutImage's current pixel size, which is 0 x 0
                // until the view has been laid out. If no thumbnail is made, the play icon is
                // hidden and the default image is used instead.
                Bitmap bm = FileUtil.getVideoThumbnail(entity.getPath(), layoutImage.getWidth(), layoutImage.getHeight(), 3);
                if (bm == null) {
                    imgVideo.setVisibility(View.GONE);
                    layoutImage.setBackgroundResource(R.drawable.common_image_default);
                } else {
                    Drawable drawable = new BitmapDrawable(getContext().getResources(), bm);
                    layoutImage.setBackground(drawable);
                    imgVideo.setImageResource(R.drawable.upload_btn_video_play);
                }
            }
        }

        txtName.setText(entity.getMediaDesc());
        txtTime.setText(DateUtil.getUTCTime(entity.getCreated()));
        // The %f format prints six decimals, so 1048576 bytes shows as 1.000000MB.
        txtSize.setText(String.format("%fMB", entity.getSize() / 1048576f));
        switch (entity.getStatus()) {
            case MediaUploadConstant.UPLOAD_PROCESSING:
                // A result of -1 shows as failure and other values show as a percentage. The
                // status background is never changed here, and statuses matching no case keep the
                // earlier text.
                int schedult = pttService.getMediaUploadManager().getMediaSchedule(entity.getId());
                if (-1 == schedult) {
                    txtStatus.setText(R.string.failure);
                } else {
                    txtStatus.setText(schedult + "%");
                }
                break;
            case MediaUploadConstant.UPLOAD_FAIL:
                txtStatus.setText(R.string.failure);
                break;
            case MediaUploadConstant.UPLOAD_SUCCESS:
                txtStatus.setText(R.string.success);
                break;
        }
    }

    /**
     * Lets the owner attach the row's delete control, which initView does not look up.
     */
    public void setTxtDelete(View txtDelete) {
        this.txtDelete = txtDelete;
    }
    
    public View getTxtDelete() {
    	return this.txtDelete;
    }

}
