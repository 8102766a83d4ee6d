/*
 * Lets the user choose the PTT key code. The dialog shows the stored code and replaces it with the
 * code of any key pressed while it is open. The view is built in onCreate, so it exists only after
 * the first show(). Each button runs its optional caller listener and then dismisses the dialog.
 * The right button first writes the shown code to PttSystemConfigSp under SYSTEM_BURST_VALUE.
 */
package com.cmcc.poc.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;

public class PttkeyDialog extends Dialog {
	private Context context;
	private TextView txtPttkey;
	private View.OnClickListener leftOnClickListener;
	private View.OnClickListener rightOnClickListener;
	private String strLeftName = "";
	private String strRightName = "";

	public PttkeyDialog(Context context) {
		super(context, R.style.CommonDialog);
		this.context = context;
	}

	/**
	 * 
	 * @param txt
	 *            文本资源id
	 * @param onClickListener
	 */
	public void setLeftOnClickListener(int txt, View.OnClickListener onClickListener) {
		// The listener is read at click time, so it can be set before or after show().
		this.strLeftName = getContext().getResources().getString(txt);
		this.leftOnClickListener = onClickListener;
	}
	
	/**
	 * 
	 * @param txt
	 *            文本资源id
	 * @param onClickListener
	 */
	public void setRightOnClickListener(int txt, View.OnClickListener onClickListener) {
		this.strRightName = getContext().getResources().getString(txt);
		this.rightOnClickListener = onClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		// 将布局文件转换成View对象
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_pttkey, null);
		// 将View添加到Dialog中
		setContentView(view);
		
		txtPttkey = (TextView) view.findViewById(R.id.dialog_txt_pttkey);
		// Stored values 0, 24 and 25 are not shown, and the text view keeps whatever the layout
		// gives it. Any other stored code is shown as a decimal number.
		int keyValue = PttSystemConfigSp.instance().getIntConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_BURST_VALUE);
		if (keyValue != 0 && keyValue != 25 && keyValue != 24)
		{	
			txtPttkey.setText(String.valueOf(keyValue));
		}
		
		Button btnLeft = (Button) view.findViewById(R.id.dialog_btn_left);
		Button btnRight = (Button) view.findViewById(R.id.dialog_btn_right);
		ButtonClickListener clickListener = new ButtonClickListener();
		btnLeft.setOnClickListener(clickListener);
		btnRight.setOnClickListener(clickListener);
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		
		// Every key event that reaches the dialog, including Back and both key-down and key-up,
		// writes its key code into the field. Each is consumed by returning true, so a key press
		// does not cancel the dialog.
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				txtPttkey.setText(String.valueOf(keyCode));
				return true;
			}
		});
	}

	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.dialog_btn_left:
				if (leftOnClickListener != null) {
					leftOnClickListener.onClick(v);
				}
				break;
			// An empty field skips the save and leaves the stored code unchanged. Either way, the
			// right-hand listener still runs.
			case R.id.dialog_btn_right:
				//检查并保存系统设定
				if (!TextUtils.isEmpty(txtPttkey.getText())) {
					//保存PTT键码
					PttSystemConfigSp.instance().setIntConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_BURST_VALUE, Integer.valueOf(txtPttkey.getText().toString()));
				}
				if (rightOnClickListener != null) {
					rightOnClickListener.onClick(v);
				}
				break;
			default:
				break;
			}
			// This runs for every click, including ids outside the switch, so any button closes
			// the dialog after its listener has run.
			dismiss();
		}
	}
}
