/*
 * A horizontal list row that shows one media upload: an icon or video thumbnail, its name,
 * creation time, size in MB and upload status. After the row is inflated, initView must be called
 * to look up the child views and store the PttService. showUpload then fills those views from a
 * MediaUploadEntity, and it needs the service for uploads still in progress. Measuring and layout
 * are overridden so that children sit side by side at their own measured widths, starting from the
 * left edge. Children beyond the parent's width end up past its right edge.
 */
package com.cmcc.poc.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DrawableUtil;
import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.Logger;

public class SlideListItem extends LinearLayout  {
	private static final Logger logger = Logger.getLogger(SlideListItem.class);
    private PttService pttService;

	private SlideListItem itemLayout;
	private ImageView imgIcon;
	private ImageView imgVideo;
	private TextView txtName;
	private TextView txtStatus;
	private TextView txtSize;
	private TextView txtTime;
	private Button btnDelete;
	
	private MediaUploadEntity uploadEntity;

    public SlideListItem(Context context) {
        super(context);
        init(null, 0);
    }

    public SlideListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SlideListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * An empty hook called by every constructor; attrs and defStyle are not read.
     */
    private void init(AttributeSet attrs, int defStyle) {

    }

	public Button getBtnDelete() {
		return btnDelete;
	}

	public SlideListItem getItemLayout() {
		return itemLayout;
	}

	public void initView(PttService pttService){
        this.pttService = pttService;
		// Looks up a descendant with id item_upload and casts it to SlideListItem. The cast throws
		// if that view is of another type.
		itemLayout = (SlideListItem) findViewById(R.id.item_upload);

		imgIcon = (ImageView) findViewById(R.id.item_icon_img);
		imgVideo = (ImageView) findViewById(R.id.item_icon_video);
		txtName = (TextView) findViewById(R.id.item_txt_name);
		txtTime = (TextView) findViewById(R.id.item_txt_time);
		txtStatus = (TextView) findViewById(R.id.item_txt_status);
		txtSize = (TextView) findViewById(R.id.item_txt_size);
		btnDelete = (Button) findViewById(R.id.item_btn_delete);

        // The play overlay starts hidden, and showUpload shows it again for videos.
        imgVideo.setVisibility(View.GONE);
	}

    private void showPhotoMsg(ImageView imageView, final String url){
        DrawableUtil.displayImage(imageView, url);
    }

	public void showUpload(MediaUploadEntity entity) {
		this.uploadEntity = entity;
        // Media types other than IMAGE and VIDEO leave both icon views as an earlier call set
        // them.
        if (entity.getMediaType() == MediaUploadConstant.IMAGE) {
            imgVideo.setVisibility(View.GONE);
			showPhotoMsg(imgIcon, FileUtil.getImageContentUriPath(getContext(), entity.getPath()));
        } else if (entity.getMediaType() == MediaUploadConstant.VIDEO) {
            imgVideo.setVisibility(View.VISIBLE);
            // If the file is missing or no thumbnail can be made, the icon falls back to the app
            // background color.
            if (FileUtil.isFileExist(entity.getPath())){
                Bitmap bm = FileUtil.getVideoThumbnail(entity.getPath(), 1);
                if (bm == null){
                    imgIcon.setImageResource(R.color.bg_app);
                }else{
                    imgIcon.setImageBitmap(bm);
                }
            }else{
                imgIcon.setImageResource(R.color.bg_app);
            }
        }
        
        txtName.setText(entity.getMediaDesc());
        txtTime.setText(DateUtil.getUTCTime(entity.getCreated()));
        // Size is in bytes divided by 1048576, so 3145728 bytes shows as 3.00MB.
        txtSize.setText(String.format("%1.2fMB", entity.getSize()/1048576f));
        // A status matching no case leaves the status text and background from any earlier call.
        switch (entity.getStatus()) {
            case MediaUploadConstant.UPLOAD_PROCESSING:
				// A result of -1 shows the failure text on the uploading background. Any other
				// value, such as 42, shows as 42%.
				int schedult = pttService.getMediaUploadManager().getMediaSchedule(entity.getId());
            	if (-1 == schedult) {
					txtStatus.setText(R.string.failure);
				} else {
					txtStatus.setText(schedult + "%");
				}
                txtStatus.setBackgroundResource(R.drawable.upload_bg_status_uploading);
                break;
            case MediaUploadConstant.UPLOAD_FAIL:
                txtStatus.setText(R.string.failure);
                txtStatus.setBackgroundResource(R.drawable.upload_bg_status_failure);
                break;
            case MediaUploadConstant.UPLOAD_SUCCESS:
                txtStatus.setText(R.string.success);
                txtStatus.setBackgroundResource(R.drawable.upload_bg_status_success);
                break;
        }
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            // Each child is measured again against the parent's own specs, so its measured width
            // comes from its own layout params. onLayout places children using these widths.
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	
    	// Logs every touch event, then dispatches it as usual; nothing is consumed here.
    	logger.d("test","event : "+  event);
    	return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Visible children are placed left to right at the top, ignoring orientation, gravity and
        // padding. For example, widths 480 and 120 give spans 0-480 and 480-600. GONE children
        // take no space.
        int childleft = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                final int childWidth = childView.getMeasuredWidth();
                childView.layout(childleft, 0, childleft + childWidth,
                        childView.getMeasuredHeight());
                childleft += childWidth;
            }
        }
    }
}
