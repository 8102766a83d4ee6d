/*
 * Common superclass for the app's screens. onCreate sets up a per-class logger, hides the title
 * bar and tints the status bar. A SystemEvent.EXIT or a PTT hardware key press closes the screen,
 * and finish unregisters from the default EventBus. Each check method requests its permission
 * under its own code when it is missing. The result callback shows a warning on denial, or on a
 * grant re-runs the other checks so missing permissions are asked for in turn. The open methods
 * launch camera, album and video screens, and the first three are gated on permissions.
 */
package com.cmcc.poc.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DialogUtil;
import com.cmcc.poc.utils.StatusBarCompat;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.receiver.PttKeyEvent;
import com.dalvelio.ptt.pttservice.support.GpsController;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;

import static com.cmcc.poc.common.IntentConstant.PERMISSION_REQUEST_CALL;
import static com.cmcc.poc.common.IntentConstant.PERMISSION_REQUEST_CAMERA;
import static com.cmcc.poc.common.IntentConstant.PERMISSION_REQUEST_LOCATION;
import static com.cmcc.poc.common.IntentConstant.PERMISSION_REQUEST_PHONE;
import static com.cmcc.poc.common.IntentConstant.PERMISSION_REQUEST_RECORDER;
import static com.cmcc.poc.common.IntentConstant.PERMISSION_REQUEST_STORAGE;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate from the runtime class, so subclasses log under their own name; it is
     * null until super.onCreate runs.
     */
    protected Logger logger;

    protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        logger = Logger.getLogger(getClass());

        // requestWindowFeature must come before setContentView, which subclasses call after
        // super.onCreate, as AttachActivity does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarCompat.compat(this, ContextCompat.getColor(this, R.color.bg_statusbar));

        logger.v("onCreate");
    }


    public void finish() {

        // Unregistering right after super.finish stops event delivery as soon as finish is
        // requested rather than at onDestroy; exceptions are logged as warnings and not rethrown.
        try {
            super.finish();
            logger.v("finish");
            if (EventBus.getDefault().isRegistered(this)) {
                logger.v("finish eventbus unregister");
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
    }


    /**
     * EventBus delivers this on the main thread to registered subclasses; only EXIT is handled,
     * and other SystemEvent values are ignored.
     */
    public void onEventMainThread(SystemEvent event) {
        switch (event){
            case EXIT:
                finish();
                break;
        }
    }


    protected void triggerEvent(Object obj){
        EventBus.getDefault().post(obj);
    }

    /**
     * The result returns under request code 2000; unlike openAlbum, no storage check is made here.
     */
    protected void startAlbumSelectActivity(){
        Intent intent=new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("limit", 3);
        startActivityForResult(intent, 2000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // device-specific PTT hardware key codes
        if(event.getKeyCode() == PttConstant.PTT_BUTTON_CODE
                ||event.getKeyCode()==PttConstant.PTT_TL_BUTTON_CODE
                ||event.getKeyCode()==PttConstant.PTT_BUTTON_CODE_RT){
            // Only the first ACTION_DOWN of a press acts, so holding the key posts PTT_KEY_ENTRY
            // once and closes this screen; repeats and ACTION_UP do nothing.
            if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
                triggerEvent(PttKeyEvent.PTT_KEY_ENTRY);
                finish();
            }
            // Returning true for every action of these keys keeps them from reaching views or
            // default handling.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted, so no re-check chain is
        // started.
        if (grantResults.length == 0) {
            return;
        }

        // A denial shows that permission's warning dialog and returns, which stops the chain. A
        // grant falls through to the re-checks below. Codes not listed here skip the switch and
        // trigger all six re-checks.
        switch (permsRequestCode) {
            case PERMISSION_REQUEST_RECORDER:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.permission_recorder);
                    return;
                }
                break;
            case PERMISSION_REQUEST_CAMERA:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.permission_camera);
                    return;
                }
                break;
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.permission_storage);
                    return;
                }
                break;
            case PERMISSION_REQUEST_CALL:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.permission_call);
                    return;
                }
                break;
            case PERMISSION_REQUEST_LOCATION:
                // Location is asked for as two permissions and counts as granted when either is
                // granted, which starts GPS. With fewer than two results, neither the dialog nor
                // GPS runs, but the re-checks still follow.
                if(grantResults.length>=2){
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                         && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.permission_location);
                        return;
                    }else{
                        GpsController.instance().startGps(this);
                    }
                }
                break;
            case PERMISSION_REQUEST_PHONE:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.permission_phone);
                    return;
                }
                break;
        }

        // Every check except the one just answered is re-run. Example: a camera grant re-checks
        // storage, recorder, location, call and phone in that order, requesting only those still
        // missing.
        if (permsRequestCode != PERMISSION_REQUEST_STORAGE) {
            checkStoragePermission();
        }

        if (permsRequestCode != PERMISSION_REQUEST_RECORDER) {
            checkRecorderPermission();
        }

        if (permsRequestCode != PERMISSION_REQUEST_CAMERA) {
            checkCameraPermission();
        }

        if (permsRequestCode != PERMISSION_REQUEST_LOCATION) {
            checkLocationPermission();
        }

        if (permsRequestCode != PERMISSION_REQUEST_CALL) {
            checkCallPermission();
        }

        if (permsRequestCode != PERMISSION_REQUEST_PHONE) {
            checkPhonePermission();
        }
    }

    /**
     * Returns true when RECORD_AUDIO is already held. Otherwise it starts an asynchronous request
     * under PERMISSION_REQUEST_RECORDER and returns false, and the answer arrives in
     * onRequestPermissionsResult. The other check methods follow this pattern.
     */
    public boolean checkRecorderPermission() {
        boolean bPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_RECORDER);

            bPermission = false;
        }

        return bPermission;
    }

    public boolean checkCameraPermission() {
        boolean bPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_CAMERA);

            bPermission = false;
        }

        return bPermission;
    }

    public boolean checkStoragePermission() {
        boolean bPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_STORAGE);

            bPermission = false;
        }

        return bPermission;
    }

    public boolean checkCallPermission() {
        boolean bPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.CALL_PHONE};
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_CALL);

            bPermission = false;
        }

        return bPermission;
    }

    public boolean checkLocationPermission() {
        boolean bPermission = true;

        // Both location permissions are requested only when neither is held; holding either one
        // returns true, matching the either-granted rule in the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
           && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_LOCATION);

            bPermission = false;
        }

        return bPermission;
    }

    public boolean checkPhonePermission() {
        boolean bPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.READ_PHONE_STATE};
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_PHONE);

            bPermission = false;
        }

        return bPermission;
    }

    protected void onStart(){
        logger.v("onStart");
        super.onStart();
    }

    protected void onStop(){
        logger.v("onStop");
        super.onStop();
    }

    protected void onDestroy(){
        logger.v("onDestroy");
        super.onDestroy();
    }


    /**
     * Request codes under which the media launches below return their results.
     */
    public static final int CAMERA_MEDIA_WITH_DATA=33601;
    public static final int LOCAL_ALBUM_WITH_DATA=33602;
    public static final int LOCAL_VIDEO_WITH_DATA =33603;

    /**
     * False means a request was issued; the result callback only re-checks permissions and does
     * not reopen the camera, so the caller must call again after the grant.
     */
    public boolean openCamera(int mediaType){
        // stops at the first missing permission so only one request is issued at a time
        boolean bPermission = checkCameraPermission()
                && checkStoragePermission()
                && checkRecorderPermission();

        // The media type is passed to CameraActivity as the MediaType extra.
        if (bPermission) {
            Intent intent=new Intent(this, CameraActivity.class);
            intent.putExtra("MediaType", mediaType);
            startActivityForResult(intent, CAMERA_MEDIA_WITH_DATA);
        }

        return bPermission;
    }

    /**
     * Hands recording to the system video capture app, writing to mediaPath; unlike openCamera, no
     * audio permission is checked. Results share openCamera's request code.
     */
    public boolean openShoot(String mediaPath){
        boolean bPermission = checkCameraPermission()
                && checkStoragePermission();

        if (bPermission) {
            Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File media=new File(mediaPath);
            Uri mediaUri=Uri.fromFile(media);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            // Per MediaStore, quality 0 asks for low quality and the duration limit is in seconds,
            // so recording stops after 60 seconds.
            captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

            captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);

            startActivityForResult(captureIntent, CAMERA_MEDIA_WITH_DATA);
        }

        return bPermission;
    }

    /**
     * Uses the same check-then-launch pattern, with storage as the only gate; it returns false
     * after requesting that permission.
     */
    public boolean openAlbum(){
        boolean bPermission = true;

        if (!checkStoragePermission()) {
            bPermission = false;
        }

        if (bPermission) {
            Intent intent=new Intent(this, AlbumSelectActivity.class);
            startActivityForResult(intent, LOCAL_ALBUM_WITH_DATA);
        }

        return bPermission;
    }

    /**
     * No permission check is made; the untitled chooser lets the user pick any app that returns
     * video content, and the result arrives under LOCAL_VIDEO_WITH_DATA.
     */
    public void openVideo(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        Intent wrapperIntent = Intent.createChooser(intent,null);
        startActivityForResult(wrapperIntent, LOCAL_VIDEO_WITH_DATA);
    }

    /**
     * Starts PreviewActivity without waiting for a result, passing the path as the ImagePath
     * extra.
     */
    public void entryPreviewActivity(String path){
        Intent intent=new Intent(this, PreviewActivity.class);
        intent.putExtra("ImagePath", path);
        startActivity(intent);
    }

}
