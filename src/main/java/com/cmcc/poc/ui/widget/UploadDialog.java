/*
 * A dialog showing an upload's title, its size in MB, and a percentage with a bar that grows with
 * it, plus one button. The caller passes a string resource for the title and the size in bytes.
 * The view is built in onCreate, so updateSchedule works only after the first show(). The button
 * runs the optional listener and then dismisses the dialog. Tapping outside does not close the
 * dialog, but Back does.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DisplayMetricsUtil;

public class UploadDialog extends Dialog {

    private TextView txtSchedule;
    private ImageView imgSchedule;
    private Button btnBackgroupnd;
    private Context context;
    private int desc;
    private int size;
    private int buttonname = 0;

    private View.OnClickListener backOnClickListener;

    public UploadDialog(Context context, int desc, int size) {
        super(context, R.style.CommonDialog);
        this.context = context;
        this.desc = desc;
        this.size = size;
    }


    /**
     * This must be called before the first show() for txt to become the button label, because init
     * applies the label only when a listener is already set. The listener itself is read at click
     * time.
     */
    public void setCancelOnClickListener(int txt, View.OnClickListener onClickListener) {
        this.buttonname = txt;
        this.backOnClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void updateSchedule(int schedule){
        // The bar width maps 0-100 onto 200 dp. If 200 dp is 400 px, schedule 50 gives
        // 400*50/100+1 = 201 px, and schedule 0 gives 1 px. Values outside 0-100 are not clamped.
        int maxWidth = DisplayMetricsUtil.shareInstance(context).dip2px(200);
        txtSchedule.setText(schedule+"%");
        ViewGroup.LayoutParams layoutParams = imgSchedule.getLayoutParams();
        layoutParams.width = maxWidth*schedule/100+1;
        imgSchedule.setLayoutParams(layoutParams);
    }

    public void init() {

        // 将布局文件转换成View对象
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_upload, null);

        // 将View添加到Dialog中
        setContentView(view);

        TextView txtDesc = (TextView) view.findViewById(R.id.dialog_txt_title);
        TextView txtSize = (TextView) view.findViewById(R.id.dialog_txt_size);
        
        txtSchedule = (TextView) view.findViewById(R.id.dialog_txt_schedule);
        imgSchedule = (ImageView) view.findViewById(R.id.dialog_img_schedule);
        btnBackgroupnd = (Button) view.findViewById(R.id.dialog_btn_background);
        if (backOnClickListener != null){
            btnBackgroupnd.setText(buttonname);
        }

        updateSchedule(0);
        txtDesc.setText(desc);
        // size is in bytes, so 5242880 shows as 5.00MB.
        txtSize.setText(String.format("%1.2fMB", size/1048576f));
        txtSchedule.setText(0+"%");

        ButtonClickListener clickListener = new ButtonClickListener();
        btnBackgroupnd.setOnClickListener(clickListener);

        Window dialogWindow = getWindow();
        // 设置对话框窗口尺寸
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Fixes the window at 260 x 185 dp, converted to pixels for the screen density.
        lp.width =DisplayMetricsUtil.shareInstance(context).dip2px(260);
        lp.height = DisplayMetricsUtil.shareInstance(context).dip2px(185);
        dialogWindow.setAttributes(lp);

        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (backOnClickListener != null) {
                int id = v.getId();
                switch (id) {
                    case R.id.dialog_btn_background:
                        backOnClickListener.onClick(v);
                        break;
                    default:
                        break;
                }
            }
            // This is reached for any click, with or without a listener, so the button always
            // closes the dialog.
            dismiss();
        }
    }
}
