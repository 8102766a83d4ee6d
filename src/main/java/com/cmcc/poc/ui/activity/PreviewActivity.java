/*
 * Shows a single image full-screen with pinch zoom, optionally with a confirm button that returns
 * the choice to the caller. The image source is taken from intent extras in priority order: a
 * MediaStore image ID first, then a file path converted to a content URI, then a raw URL.
 * Confirming finishes with RESULT_OK and hands back the ID, path and select flag it received.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.cmcc.poc.R;
import com.cmcc.poc.utils.DrawableUtil;
import com.dalvelio.ptt.utils.FileUtil;

public class PreviewActivity extends BaseActivity {

	public static final String IMAGE_PATH = "ImagePath";
	public static final String IMAGE_URL = "ImageUrl";
	public static final String IMAGE_ID = "ImageId";
	public static final String IMAGE_SELECT = "ImageSelect";

	private String imagePath = "";
	private String imageUrl = "";
	/**
	 * Zero means no MediaStore ID was supplied, and the ID lookup below depends on that sentinel.
	 */
	private long imageId = 0;
	private boolean imageSelect = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		ImageButton btnBack = (ImageButton) findViewById(R.id.preview_btn_back);
		GestureImageView gestureImageView = (GestureImageView) findViewById(R.id.preview_img);
		Button btnConfirm = (Button) findViewById(R.id.preview_btn_confirm);

		// Allows zoom up to six times, with the image initially fitted inside the view.
		Settings settings = gestureImageView.getController().getSettings();
		settings.setMaxZoom(6f)//设置最大
				.setFitMethod(Settings.Fit.INSIDE)//full inside inside_centerInside 初始大小
				.setFillViewport(true);

		imageSelect = getIntent().getBooleanExtra(IMAGE_SELECT, false);
		if (imageSelect)
			btnConfirm.setVisibility(View.VISIBLE);
		else
			btnConfirm.setVisibility(View.GONE);

		imageId = getIntent().getLongExtra(IMAGE_ID, 0);
		// For example, ID 42 becomes the external-images content URI with "42" appended, and that
		// URI takes priority over the path and URL extras.
		if (0 != imageId)
			imageUrl = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId + "").toString();

		imagePath = getIntent().getStringExtra(IMAGE_PATH);
		// imageUrl is still empty only when no nonzero ID was given. In that case a non-empty path
		// is resolved through FileUtil; otherwise the raw URL extra is used, which may be null if
		// the caller sent none.
		if (TextUtils.isEmpty(imageUrl)) {
			if (TextUtils.isEmpty(imagePath))
				imageUrl = getIntent().getStringExtra(IMAGE_URL);
			else
				imageUrl = FileUtil.getImageContentUriPath(this, imagePath);
		}

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent();
				intent.putExtra(IMAGE_ID, imageId);
				// imagePath is returned as received, so it is null when the caller omitted that
				// extra.
				intent.putExtra(IMAGE_PATH, imagePath);
				intent.putExtra(IMAGE_SELECT, imageSelect);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		DrawableUtil.displayImage(gestureImageView, imageUrl);
	}
}
