/*
 * Styled confirmation dialog that shows a title, an optional description and detail, and either
 * two buttons (left/right) or a single cancel button. Text passed to the constructors and button
 * setters is stored as strings up front; int arguments are resolved from resources immediately.
 * The view is built in init, which onCreate calls the first time the dialog is shown, so the
 * setters and colour fields must be set before show(). Every button goes through one shared
 * listener that runs the registered callback, if there is one, and then dismisses.
 */
package com.cmcc.poc.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DisplayMetricsUtil;

public class CommonDialog extends Dialog {

	private Context								context;
	/**
	 * These default to empty so that text never supplied collapses the matching view in init.
	 */
	private String								strTitle								= "";
	private String								strDesc									= "";
	private String								strDetail								= "";
	private String								strLeftName								= "";
	private String								strRightName							= "";
	private String								strCancelName							= "";
	
	private View.OnClickListener				leftOnClickListener;
	private View.OnClickListener				rightOnClickListener;
	private View.OnClickListener				cancelOnClickListener;

	/**
	 * Field initializers run after the Dialog super constructor, so getContext() is already
	 * available here. The colours are public and are read once in init.
	 */
	public int									corBtnLeft								= getContext().getResources().getColor(R.color.dialog_btn_update_cancel);
	public int									corBtnRight								= getContext().getResources().getColor(R.color.dialog_btn_update_confirm);
	public int									corBtnCancel							= getContext().getResources().getColor(R.color.dialog_btn_common);

	public CommonDialog(Context context, int title, int desc) {
		super(context, R.style.CommonDialog);
		this.context = context;
		strTitle = getContext().getResources().getString(title);
		strDesc = getContext().getResources().getString(desc);
	}
	
	public CommonDialog(Context context, int title, int desc, int detail) {
		super(context, R.style.CommonDialog);
		this.context = context;
		strTitle = getContext().getResources().getString(title);
		strDesc = getContext().getResources().getString(desc);
		strDetail = getContext().getResources().getString(detail);
	}
	
	public CommonDialog(Context context, String title, String desc) {
		super(context, R.style.CommonDialog);
		this.context = context;
		strTitle = title;
		strDesc = desc;
	}
	
	public CommonDialog(Context context, String title, String desc, String detail) {
		super(context, R.style.CommonDialog);
		this.context = context;
		strTitle = title;
		strDesc = desc;
		strDetail = detail;
	}

	public void setLeftOnClickListener(int txt, android.view.View.OnClickListener onClickListener) {
		this.strLeftName = getContext().getResources().getString(txt);
		leftOnClickListener = onClickListener;
	}

	public void setRightOnClickListener(int txt, android.view.View.OnClickListener onClickListener) {
		this.strRightName = getContext().getResources().getString(txt);
		rightOnClickListener = onClickListener;
	}
	
	public void setCancelOnClickListener(int txt, android.view.View.OnClickListener onClickListener) {
		this.strCancelName = getContext().getResources().getString(txt);
		this.cancelOnClickListener = onClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	public void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
		setContentView(view);

		TextView txtTitle = (TextView) view.findViewById(R.id.dialog_txt_title);
		TextView txtDesc = (TextView) view.findViewById(R.id.dialog_txt_desc);
		TextView txtDetail = (TextView) view.findViewById(R.id.dialog_txt_detail);
		Button btnLeft = (Button) view.findViewById(R.id.dialog_btn_left);
		Button btnRight = (Button) view.findViewById(R.id.dialog_btn_right);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

		txtTitle.setText(strTitle);
		// An empty description keeps a 1-pixel invisible placeholder rather than being removed
		// from the layout.
		if (TextUtils.isEmpty(strDesc)) {
			txtDesc.setHeight(1);
			txtDesc.setVisibility(android.view.View.INVISIBLE);
		} else {
			txtDesc.setVisibility(android.view.View.VISIBLE);
			txtDesc.setText(strDesc);
		}
		
		if (TextUtils.isEmpty(strDetail)) {
			txtDetail.setHeight(1);
			txtDetail.setVisibility(android.view.View.INVISIBLE);
		} else {
			txtDetail.setVisibility(android.view.View.VISIBLE);
			txtDetail.setText(strDetail);
		}

		// a cancel listener switches to the single-button layout
		if (cancelOnClickListener != null) {
			btnLeft.setVisibility(android.view.View.GONE);
			btnRight.setVisibility(android.view.View.GONE);
			btnCancel.setVisibility(android.view.View.VISIBLE);
			btnCancel.setText(strCancelName);
		} else {
			btnLeft.setVisibility(android.view.View.VISIBLE);
			btnRight.setVisibility(android.view.View.VISIBLE);
			btnCancel.setVisibility(android.view.View.GONE);
			
			btnLeft.setText(strLeftName);
			btnRight.setText(strRightName);
		}

		// All three buttons get a listener and colour, including any that are hidden.
		ButtonClickListener clickListener = new ButtonClickListener();
		btnLeft.setOnClickListener(clickListener);
		btnLeft.setTextColor(corBtnLeft);
		btnRight.setOnClickListener(clickListener);
		btnRight.setTextColor(corBtnRight);
		btnCancel.setOnClickListener(clickListener);
		btnCancel.setTextColor(corBtnCancel);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Fixes the width at 260dp, converted to pixels for this display. The height is left as
		// the theme's default.
		lp.width = DisplayMetricsUtil.shareInstance(context).dip2px(260.0F);

		dialogWindow.setAttributes(lp);

		// Touches outside do not close the dialog, but the back key does.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}

	private class ButtonClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The callback is chosen by button id. A button with no callback registered still
			// closes the dialog.
			switch (id) {
			case R.id.dialog_btn_left:
				if (leftOnClickListener != null) {
					leftOnClickListener.onClick(v);
				}
				break;
			case R.id.dialog_btn_right:
				if (rightOnClickListener != null) {
					rightOnClickListener.onClick(v);
				}
				break;
			case R.id.dialog_btn_cancel:
				if (cancelOnClickListener != null) {
					cancelOnClickListener.onClick(v);
				}
				break;
			default:
				break;
			}
			// Runs after the callback, so a callback that reopens this same dialog is immediately
			// dismissed.
			dismiss();
		}

	}
}
