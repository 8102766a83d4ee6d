/*
 * A side-drawer panel that shows the user's name, its first character and phone number, plus the
 * app version, and offers two entries that close the drawer and open the upload or settings
 * screen. The constructors do no view lookup. initView must run after the children exist and
 * before setUserInfo, because the text fields stay null until then. initView also finds the drawer
 * through the hosting context, so the panel must live in MainActivity with a drawer_layout view.
 */
package com.cmcc.poc.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.MainActivity;
import com.cmcc.poc.ui.activity.SettingActivity;
import com.cmcc.poc.ui.activity.UploadActivity;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.Logger;

public class MainDrawerLayout extends ConstraintLayout {

    private TextView txtName, txtNameThumb, txtPhone;
    private ConstraintLayout layoutUpload, layoutSetting;
    private DrawerLayout layoutDrawer;

    private static final Logger logger = Logger.getLogger(MainDrawerLayout.class);

    public MainDrawerLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public MainDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MainDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Empty, so attributes and style passed to the constructors have no effect here.
     */
    private void init(AttributeSet attrs, int defStyle) {

    }

    /**
     * When name is null or empty, the phone is shown as the name. For example, ("Ann", p) shows
     * "A" as the thumb. If both are empty, substring(0, 1) throws, so at least one must be
     * non-empty.
     */
    public void setUserInfo(String name, String phone) {
        if (TextUtils.isEmpty(name)) {
            name = phone;
        }
        String nameThumb = name.substring(0, 1);

        this.txtNameThumb.setText(nameThumb);
        this.txtName.setText(name);
        this.txtPhone.setText(phone);
    }

    public void initView() {

        txtNameThumb = findViewById(R.id.drawer_txt_name_thumb);
        txtName = findViewById(R.id.drawer_txt_name);
        txtPhone = findViewById(R.id.drawer_txt_phone);
        layoutUpload = findViewById(R.id.drawer_upload);
        TextView txtVersion = findViewById(R.id.drawer_txt_version);
        // The version name fills the placeholder in the app_version format string.
        String version = String.format(getResources().getString(R.string.app_version), CommonUtil.getVersionName(getContext()));
        txtVersion.setText(version);
        layoutSetting = findViewById(R.id.drawer_setting);

        layoutUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // layoutDrawer is assigned at the end of initView, before any click can reach this
                // handler. The drawer is closed only if it is open on the start side.
                if (layoutDrawer.isDrawerOpen(Gravity.START)) {
                    layoutDrawer.closeDrawer(Gravity.START);
                }
                Intent intent = new Intent(getContext(), UploadActivity.class);
                getContext().startActivity(intent);
            }
        });


        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutDrawer.isDrawerOpen(Gravity.START)) {
                    layoutDrawer.closeDrawer(Gravity.START);
                }

                Intent intent = new Intent(getContext(), SettingActivity.class);
                getContext().startActivity(intent);
            }
        });

        // The cast throws ClassCastException if the context is not a MainActivity.
        layoutDrawer = ((MainActivity) getContext()).findViewById(R.id.drawer_layout);

    }

}
