/*
 * Progress dialog for a download that shows a title resource, a description, the total size in
 * megabytes, and a percentage with a bar whose width grows with it. Set the description and
 * optional cancel button before the first show, because init reads them then, from onCreate.
 * updateSchedule reports progress and works only after init has looked up the progress views. The
 * cancel button forwards to its callback and then always dismisses.
 */
package com.cmcc.poc.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DisplayMetricsUtil;

public class DownloadDialog extends Dialog {

	private Context								context;
	private int									title;
	private String								desc;
	private int									size;

	private TextView							txtSchedule;
	private ImageView							imgSchedule;

	private View.OnClickListener				cancelOnClickListener;
	/**
	 * Holds a string resource id. Zero means no cancel button is shown.
	 */
	private int									cancelName;

	public void setCancelOnClickListener(int txt, android.view.View.OnClickListener onClickListener) {
		this.cancelName = txt;
		this.cancelOnClickListener = onClickListener;
	}

	public DownloadDialog(Context context, int title, int size) {
		super(context, R.style.CommonDialog);
		this.context = context;
		this.title = title;
		this.size = size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * The bar width is 200dp scaled by the percentage, plus one pixel. If 200dp is 400px, 50 gives
	 * 400*50/100+1 = 201px and 0 gives 1px. Multiplying before dividing keeps integer precision.
	 * Both views are null until init runs.
	 */
	public void updateSchedule(int schedule) {
		int width = DisplayMetricsUtil.shareInstance(context).dip2px(200.0F);
		txtSchedule.setText(schedule + "%");
		ViewGroup.LayoutParams layoutParams = imgSchedule.getLayoutParams();
		layoutParams.width = width * schedule / 100 + 1;
		imgSchedule.setLayoutParams(layoutParams);
	}

	public void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
		setContentView(view);

		TextView txtTitle = (TextView) view.findViewById(R.id.dialog_txt_title);
		TextView txtDesc = (TextView) view.findViewById(R.id.dialog_txt_desc);
		TextView txtSize = (TextView) view.findViewById(R.id.dialog_txt_size);
		txtSchedule = (TextView) view.findViewById(R.id.dialog_txt_schedule);
		imgSchedule = (ImageView) view.findViewById(R.id.dialog_img_schedule);
		TextView btnCancel = (TextView) view.findViewById(R.id.dialog_btn_cancel);

		// Without a cancel label the button is removed entirely, leaving only back-key
		// cancellation.
		if (cancelName != 0) {
			btnCancel.setText(cancelName);
		} else {
			btnCancel.setVisibility(View.GONE);
		}

		updateSchedule(0);

		txtTitle.setText(title);
		txtDesc.setText(desc);
		// size is in bytes, and 1048576 is 1024*1024. For example, 3145728 bytes shows as
		// "3.00MB".
		txtSize.setText(String.format("%1.2fMB", size / 1048576.0f));
		txtSchedule.setText("0%");

		ButtonClickListener clickListener = new ButtonClickListener();
		btnCancel.setOnClickListener(clickListener);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = DisplayMetricsUtil.shareInstance(context).dip2px(260.0F);
		// Both dimensions are fixed, at 260dp by 218dp.
		lp.height = DisplayMetricsUtil.shareInstance(context).dip2px(218.0F);

		dialogWindow.setAttributes(lp);

		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	private class ButtonClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the cancel button id forwards to the callback. The dialog closes on every
			// click, with or without a callback.
			if (cancelOnClickListener != null) {
				int id = v.getId();
				switch (id) {
				case R.id.dialog_btn_cancel:
					cancelOnClickListener.onClick(v);
					break;
				default:
					break;
				}
			}
			dismiss();
		}

	}
}
