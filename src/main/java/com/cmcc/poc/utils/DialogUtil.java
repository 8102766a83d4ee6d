/*
 * Static helpers that build a dialog, attach its text and button listeners, show it and return it
 * so the caller can update or dismiss it later. Prompt dialogs are handled apart from the rest:
 * one static field holds the prompt currently shown, and showing a new prompt first dismisses the
 * previous one, so at most one prompt stays open through these helpers. The int and String
 * overloads of each helper differ only in taking resource ids or literal text. The other dialog
 * types are not tracked, so each call opens a new dialog alongside any still open.
 */
package com.cmcc.poc.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import com.cmcc.poc.ui.widget.CommonDialog;
import com.cmcc.poc.ui.widget.DownloadDialog;
import com.cmcc.poc.ui.widget.LogoutDialog;
import com.cmcc.poc.ui.widget.ProcessDialog;
import com.cmcc.poc.ui.widget.PromptDialog;
import com.cmcc.poc.ui.widget.PttkeyDialog;
import com.cmcc.poc.ui.widget.UploadDialog;

public class DialogUtil {

    /**
     * The most recent prompt shown through showPromptDialog, or null once it has been dismissed;
     * it lets the next prompt close this one.
     */
    private static Dialog sPromptDialog = null;

    /*
     * 显示prompt dialog
     */
    public static PromptDialog showPromptDialog(Context context, int resIcon, int resText) {
        // Forwards with a timeout of 0, which is handed unchanged to PromptDialog.startTimeout.
        return showPromptDialog(context, resIcon, resText, 0);
    }

    public static PromptDialog showPromptDialog(Context context, int resIcon, String resText) {
        return showPromptDialog(context, resIcon, resText, 0);
    }

    public static PromptDialog showPromptDialog(Context context, int resIcon, int resText, int timeout) {
        // Resolves the text resource with the given context, then shares the String path.
        return showPromptDialog(context, resIcon, context.getString(resText), timeout);
    }

    public static PromptDialog showPromptDialog(Context context, int resIcon, String resText, int timeout) {
        // A failed dismiss of the old prompt is swallowed and the field cleared anyway, so a stale
        // dialog never blocks the new prompt.
        try {
            if (null != sPromptDialog) {
                sPromptDialog.dismiss();
                sPromptDialog = null;
            }
        } catch (Exception e) {
            sPromptDialog = null;
        }

        PromptDialog promptDialog = new PromptDialog(context, resIcon, resText);
        promptDialog.startTimeout(timeout);

        // The new dialog is stored before its dismiss listener is attached, so the identity check
        // below compares against this instance.
        sPromptDialog = promptDialog;
        sPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only clears the field if it still points to this dialog; an older prompt's
                // dismiss callback may arrive after a newer prompt was stored, and without this
                // check it would erase the reference to the newer one.
                if (dialog == sPromptDialog) {
                    try {
                        sPromptDialog = null;
                    } catch (Exception e) {
                        sPromptDialog = null;
                    }
                }
            }
        });
        // Shown only after the listener is set, so a dismiss at any point after showing clears the
        // field.
        promptDialog.show();
        return promptDialog;
    }


    /*
     * 显示Common dialog
     */

    public static CommonDialog showCommonDialog(Context context, int resTitle, int resDesc, int resDetail, int resLeftName, View.OnClickListener leftOnClickListener, int rightName, View.OnClickListener rightOnClickListener) {
        // Two-button form with title, description and an extra detail line; button labels are
        // always resource ids, whichever overload supplies the text.
        CommonDialog commonDialog = new CommonDialog(context, resTitle, resDesc, resDetail);
        commonDialog.setLeftOnClickListener(resLeftName, leftOnClickListener);
        commonDialog.setRightOnClickListener(rightName, rightOnClickListener);
        commonDialog.show();
        return commonDialog;
    }

    public static CommonDialog showCommonDialog(Context context, String title, String desc, String detail, int resLeftName, View.OnClickListener leftOnClickListener, int rightName, View.OnClickListener rightOnClickListener) {
        CommonDialog commonDialog = new CommonDialog(context, title, desc, detail);
        commonDialog.setLeftOnClickListener(resLeftName, leftOnClickListener);
        commonDialog.setRightOnClickListener(rightName, rightOnClickListener);
        commonDialog.show();
        return commonDialog;
    }

    /**
     * Same two-button dialog without the detail line.
     */
    public static CommonDialog showCommonDialog(Context context, int resTitle, int resDesc, int resLeftName, View.OnClickListener leftOnClickListener, int rightName, View.OnClickListener rightOnClickListener) {
        CommonDialog commonDialog = new CommonDialog(context, resTitle, resDesc);
        commonDialog.setLeftOnClickListener(resLeftName, leftOnClickListener);
        commonDialog.setRightOnClickListener(rightName, rightOnClickListener);
        commonDialog.show();
        return commonDialog;
    }

    public static CommonDialog showCommonDialog(Context context, String title, String desc, int resLeftName, View.OnClickListener leftOnClickListener, int rightName, View.OnClickListener rightOnClickListener) {
        CommonDialog commonDialog = new CommonDialog(context, title, desc);
        commonDialog.setLeftOnClickListener(resLeftName, leftOnClickListener);
        commonDialog.setRightOnClickListener(rightName, rightOnClickListener);
        commonDialog.show();
        return commonDialog;
    }

    /**
     * Single-button form: only a cancel button, wired to the given label resource and listener.
     */
    public static CommonDialog showCommonDialog(Context context, int resTitle, int resDesc, int resCancelName, View.OnClickListener cancelOnClickListener) {
        CommonDialog commonDialog = new CommonDialog(context, resTitle, resDesc);
        commonDialog.setCancelOnClickListener(resCancelName, cancelOnClickListener);
        commonDialog.show();
        return commonDialog;
    }

    public static CommonDialog showCommonDialog(Context context, String title, String desc, int resCancelName, View.OnClickListener cancelOnClickListener) {
        CommonDialog commonDialog = new CommonDialog(context, title, desc);
        commonDialog.setCancelOnClickListener(resCancelName, cancelOnClickListener);
        commonDialog.show();
        return commonDialog;
    }

    /*
     * 显示Download dialog
     */
    public static DownloadDialog showDownloadDialog(Context context, int title, String desc, int size, int cancelName, View.OnClickListener cancelOnClickListener) {
        // The title and size go to the constructor; the description is set afterwards as literal
        // text.
        DownloadDialog downloadDialog = new DownloadDialog(context, title, size);
        downloadDialog.setDesc(desc);
        downloadDialog.setCancelOnClickListener(cancelName, cancelOnClickListener);
        downloadDialog.show();
        return downloadDialog;
    }

    /*
     * 显示Upload dialog
     */
    public static UploadDialog showUploadDialog(Context context, int desc, int size, int backName, View.OnClickListener backOnClickListener) {
        // The back button label and listener go through the dialog's cancel-button setter.
        UploadDialog uploadDialog = new UploadDialog(context, desc, size);
        uploadDialog.setCancelOnClickListener(backName, backOnClickListener);
        uploadDialog.show();
        return uploadDialog;
    }

    /*
     * 显示Pttkey dialog
     */
    public static PttkeyDialog showPttkeyDialog(Context context, int resLeftName, View.OnClickListener leftOnClickListener, int rightName, View.OnClickListener rightOnClickListener) {
        // Takes only its two button labels and listeners; the dialog supplies its own content.
        PttkeyDialog pttkeyDialog = new PttkeyDialog(context);
        pttkeyDialog.setLeftOnClickListener(resLeftName, leftOnClickListener);
        pttkeyDialog.setRightOnClickListener(rightName, rightOnClickListener);
        pttkeyDialog.show();
        return pttkeyDialog;
    }

    /*
     * 显示Process dialog
     */
    public static ProcessDialog showProcessDialog(Context context, int resTxt) {
        // The caller must keep the returned dialog to close it, because this helper keeps no
        // reference to it.
        ProcessDialog processDialog = new ProcessDialog(context, resTxt);
        processDialog.show();
        return processDialog;
    }

    /*
     * 显示Logout dialog
     */
    public static LogoutDialog showLogoutDialog(Context context, View.OnClickListener leftOnClickListener, View.OnClickListener rightOnClickListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // Button labels come from the dialog itself; only the two click listeners and the checkbox
        // listener are supplied here.
        LogoutDialog logoutDialog = new LogoutDialog(context);
        logoutDialog.setLeftOnClickListener(leftOnClickListener);
        logoutDialog.setRightOnClickListener(rightOnClickListener);
        logoutDialog.setCheckedChangeListener(checkedChangeListener);
        logoutDialog.show();
        return logoutDialog;
    }
}
