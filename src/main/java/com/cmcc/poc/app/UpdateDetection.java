/*
 * Checks a remote JSON descriptor for a newer build of the running app, downloads the package to
 * storage, and opens the system installer once its signatures match the installed app's.
 * checkUpdateInfo starts a background thread: getUpdateConfig fetches the text, parseJson fills
 * the shared fields and posts UPDATE or NEWEAST_VERSION, and the user's choice in the UPDATE
 * dialog starts the download thread. Worker threads report only by posting UpdateEvent values on
 * the default EventBus; handleUpdateEvent turns those values into dialogs. interceptFlag is shared
 * between cancel buttons and worker threads, and isStartCheck mutes every prompt except the update
 * offer.
 */
package com.cmcc.poc.app;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.cmcc.poc.R;
import com.cmcc.poc.event.UpdateEvent;
import com.cmcc.poc.ui.activity.BaseActivity;
import com.cmcc.poc.ui.widget.DownloadDialog;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.utils.Logger;
import com.dalvelio.ptt.utils.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDetection{
    Logger logger = Logger.getLogger(UpdateDetection.class);
    
	/**
	 * Null until init runs; getVersionCode, hasInstalledSignature, installApk and the check thread
	 * all dereference it, so init must come first.
	 */
	Application application = null;
	/**
	 * Holds the one common or prompt dialog on screen; each handler case dismisses it before
	 * showing another, so only one is tracked.
	 */
	private Dialog progressDialog;
	private DownloadDialog downloadDialog;
	
	private static final String UPDATE_URL = "http://updates.example/app.update";
	public static final String APK_NAME = "appName";
	public static final String APK_DOWNLOAD_URL = "url";
	public static final String APK_SIZE = "appSize";
	public static final String APK_VERSION_CODE = "versionCode";
	public static final String APK_VERSION_NAME = "versionName";
	public static final String APK_UPDATE_DESC = "updateDesc";
	public static final String APK_UPDATE_CONTENT = "updateMessage";
	/**
	 * Read as seconds; parseJson multiplies it by 1000 to get milliseconds.
	 */
	public static final String APK_INTERVAL = "interval";
	/**
	 * These defaults stay in use until parseJson overwrites them from the server reply.
	 */
	private String apkUrl = "";
	private int appSize = 0;
	private String appName = "cmccpoc.apk";
	private String versionName = "和对讲LITE V0.2";
	private String updateDesc = "";
	private String updateMsg = "";
	private String savePath;// 下载文件保存路径
	private String saveFileName;// 下载文件保存文件名称

	/**
	 * Written by the download thread and read when ON_DOWNLOADING is handled, as a percentage from
	 * 0 to 100.
	 */
	private int progress;
	/**
	 * Set true by the cancel buttons and reset to false at the start of both checkUpdates and
	 * downloadApk.
	 */
	private boolean interceptFlag = false;
	/**
	 * When true, only the UPDATE event is posted; checking, error and newest-version prompts are
	 * skipped.
	 */
	private boolean isStartCheck = false;
	/**
	 * True only after parseJson finds a higher remote version code; either button of the update
	 * dialog clears it.
	 */
	private boolean isNeedUpdate = false;

	/**
	 * Created eagerly when the class loads, so the storage path is chosen at that moment and never
	 * again.
	 */
	private static UpdateDetection inst = new UpdateDetection();
	private Thread downLoadThread;

	/**
	 * Picks the download folder by storage state, for example <external
	 * storage>/download/cmccpoc.apk when external storage is mounted.
	 */
	public UpdateDetection() {
		if (TextUtils.isEmpty(appName)) {
			appName = "cmccpoc.apk";
		}
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory() + "/download";
			saveFileName = savePath + "/" + appName;
		} else {
			savePath = Environment.getDataDirectory() + "/download";
			saveFileName = savePath + "/" + appName;
		}
	}

	public void handleUpdateEvent(final Context context, UpdateEvent event) {
		logger.v("context " + context + " event " + event);
		switch (event) {
		case UPDATE:
			dismissProgressDialog();
			progressDialog = DialogUtil
					.showCommonDialog(
							context,
							context.getResources().getString(R.string.update_version_update),
							updateDesc,
							updateMsg,
							R.string.update_later,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									isNeedUpdate = false;
									dismissProgressDialog();
								}
							},
							R.string.update_download_and_install,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									isNeedUpdate = false;
									// Throws ClassCastException if the Context is not a
									// BaseActivity; when checkStoragePermission returns false no
									// download starts.
									BaseActivity baseActivity = (BaseActivity)context;
									if(baseActivity.checkStoragePermission()){
										downloadDialog = DialogUtil.showDownloadDialog(context, R.string.download_downloading,
					    		    			versionName, appSize, R.string.cancel, new View.OnClickListener(){
												@Override
												public void onClick(View v) {
													// The download loop checks this flag after each
													// write, so it stops without posting DOWNLOAD_FINISH
													// and no install follows.
													interceptFlag = true;
													dismissProgressDialog();
												}});	
										downloadApk();
									}
								}
							});
			break;
		case UPDATE_CHECK:
			dismissProgressDialog();
			progressDialog = DialogUtil.showCommonDialog(context,
					R.string.update_version_update,
					R.string.update_version_checking, R.string.cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only raises the flag; the check thread notices it between lines of
							// the reply and then returns null.
							cancelCheck();
						}
					});
			break;
		case UPDATE_CHECK_ERROR:
			dismissProgressDialog();
			progressDialog = DialogUtil.showPromptDialog(context,
					R.drawable.common_icon_prompt_warn,
					R.string.update_prompt_check_error);
			break;
		case NEWEAST_VERSION:
			dismissProgressDialog();
			progressDialog = DialogUtil.showCommonDialog(context,
					R.string.update_version_update,
					R.string.update_version_newest, R.string.cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissProgressDialog();
						}
					});
			break;
		case ON_DOWNLOADING:
			// Unlike other cases this does not dismiss anything; it only moves the bar of the open
			// download dialog.
			if(downloadDialog!=null){
				downloadDialog.updateSchedule(progress);
			}
			break;
		case DOWNLOAD_FINISH:
			dismissProgressDialog();
			// The same Context is passed on so install failures can show their prompt there.
			installApk(context);
			break;
		case NETWORK_INVALID:
			dismissProgressDialog();
			progressDialog = DialogUtil.showPromptDialog(context,
					R.drawable.common_icon_prompt_warn,
					R.string.update_prompt_network_error);
			break;
		case DOWNLOAD_ERROR:
			dismissProgressDialog();
			progressDialog = DialogUtil.showPromptDialog(context,
					R.drawable.common_icon_prompt_warn,
					R.string.update_prompt_download_error);
			break;
		case ACTIVITY_FINISH:
			dismissProgressDialog();
			break;
		default:
			break;
		}

	}

	public void init(Application application) {
		// Writes to the shared instance whatever object receives the call.
		inst.application = application;
	}

	public static UpdateDetection instance() {
		return inst;
	}


	/**
	 * If the package lookup fails the fresh PackageInfo is returned with versionCode 0, so any
	 * positive remote code then counts as newer.
	 */
	private int getVersionCode() {
		PackageManager packageManager = application.getPackageManager();
		PackageInfo packInfo = new PackageInfo();
		try {
			packInfo = packageManager.getPackageInfo(
					application.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionCode;
	}

	public void checkUpdateInfo(boolean isStartCheck) {
		// Stored before the thread starts so every event decision in the check reads this value.
		this.isStartCheck = isStartCheck;
		checkUpdates(UPDATE_URL);
	}

	private void downloadApk() {
		interceptFlag = false;
		// A new thread is started on each call.
		downLoadThread = new Thread(downApkRunnable);
		downLoadThread.start();
	}

	private Runnable downApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {

				URL url = new URL(apkUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Charset", "UTF-8");
				// the package as it is: its length gives the progress, and no one unpacks it
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setUseCaches(false);
				conn.connect();

				// Returns -1 when the server sends no length. Example: length 2048000 and count
				// 1024000 give progress (1024000/2048000)*100 = 50.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				// 判断文件目录是否存在
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				// Ends either at end of stream, where read returns -1 and DOWNLOAD_FINISH is
				// posted, or after a write once cancel was pressed.
				for (;;) {
					int numread = is.read(buf);
					count += numread;
					// 计算进度条的当前位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					triggerEvent(UpdateEvent.ON_DOWNLOADING);
					// 下载完成
					if (numread <= 0) {
						triggerEvent(UpdateEvent.DOWNLOAD_FINISH);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);

					if (interceptFlag) {// 点击取消就停止下载.
						break;
					}

				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				triggerEvent(UpdateEvent.DOWNLOAD_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				triggerEvent(UpdateEvent.DOWNLOAD_ERROR);
			}
		}
	};

	/**
	 * Returns silently if no file is present; otherwise the signature check must pass before any
	 * install intent is built.
	 */
	private void installApk(Context context) {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!hasInstalledSignature(apkfile)) {
			dismissProgressDialog();
			progressDialog = DialogUtil.showPromptDialog(context,
					R.drawable.common_icon_prompt_warn,
					R.string.update_promot_install_error);
			return;
		}
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);

		// From Android N on, a content URI from FileProvider with authority "<package>.provider"
		// is used, which needs a provider with that authority declared; older versions use a file
		// URI and an extension-based MIME type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//对目标文件路径的转化，content://文件的共享方式
			Uri contentUri = FileProvider.getUriForFile(application, application.getPackageName()+".provider", apkfile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri, application.getContentResolver().getType(contentUri));
		}else {
			intent.setDataAndType(Uri.fromFile(apkfile),
					getMIMEType(apkfile));
		}

		// Any failure to start the installer gives the same prompt as a signature mismatch.
		try{
			application.startActivity(intent);
		}catch (Exception e){
			dismissProgressDialog();
			progressDialog = DialogUtil.showPromptDialog(context,
					R.drawable.common_icon_prompt_warn,
					R.string.update_promot_install_error);
		}
	}

	/**
	 * True only when the archive parses with at least one signature, names this same package, and
	 * its signature set equals the installed one; sets ignore order and duplicates.
	 */
	private boolean hasInstalledSignature(File apkFile) {
		PackageManager packageManager = application.getPackageManager();
		try {
			PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
					apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = packageManager.getPackageInfo(
					application.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0
					|| installedInfo.signatures == null) {
				return false;
			}
			if (!application.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Takes the text after the last dot, lower-cased, so "cmccpoc.apk" gives "apk"; with no dot
	 * the whole name is used, and an unknown extension yields null.
	 */
	public String getMIMEType(File file) {
		//根据目标文件获取文件名称
		String fileName = file.getName();
		//根据文件名称，获取文件的拓展名
		String end=fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase();
		//用来保存目标文件的mime类型
		String type = "";
		//获取系统的mimetypemap对象
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		//调用mimetypemap的getmimetypefromextension方法，根据目标文件的拓展名来获取对应文件的mime类型
		type = mime.getMimeTypeFromExtension(end);
	    return type;
	}
	private void checkUpdates(final String url) {
		interceptFlag = false;
		Thread thread = new Thread() {
			@Override
			public void run() {
				// With no network, only a check not flagged as start check shows NETWORK_INVALID;
				// no other event is posted.
				if (NetworkUtil.isNetWorkAvalible(application)) {
					String json = getUpdateConfig(url);
					// Null means a failed or cancelled fetch, whose error event, if any, was
					// already posted.
					if (json != null) {
						parseJson(json);
					}
				} else {
					if (!isStartCheck) {
						triggerEvent(UpdateEvent.NETWORK_INVALID);
					}
				}
			}
		};
		thread.start();
	}

	private void cancelCheck() {
		interceptFlag = true;
	}

	private String getUpdateConfig(String urlStr) {
		// 通过HttpURLConnection 与后台进行通讯
		String result = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedReader buffer = null;
		if (!isStartCheck) {
			// Posted before connecting so the checking dialog, with its cancel button, is up while
			// the request runs.
			triggerEvent(UpdateEvent.UPDATE_CHECK);
		}
		try {
			URL url = new URL(urlStr);
			// 使用HttpURLConnection打开连接
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.connect();

			is = conn.getInputStream();
			String content_encode = conn.getContentEncoding();
			if (null != content_encode && !"".equals(content_encode)) {
				// Only an exact "gzip" header is unwrapped; any other encoding is read as it
				// arrives.
				if (content_encode.equals("gzip")) {
					is = new GZIPInputStream(is);
				}
			}
			buffer = new BufferedReader(new InputStreamReader(is));
			StringBuilder strBuilder = new StringBuilder();
			String line;
			while ((line = buffer.readLine()) != null) {
				// Lines are joined with no separator, which leaves JSON text valid.
				strBuilder.append(line);
				if (interceptFlag) {
					result = null;
					break;
				}
			}
			// a check cancelled while it read gives no result
			result = interceptFlag ? null : strBuilder.toString();
		} catch (Exception e) {
			// Any failure leaves result null; the finally block still closes the reader, stream
			// and connection.
			if (!isStartCheck) {
				triggerEvent(UpdateEvent.UPDATE_CHECK_ERROR);
			}
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	private void parseJson(String json) {
		try {
			// Each getString or getInt throws JSONException on a missing or wrong key, so one bad
			// field stops parsing before the next check date is stored.
			JSONObject obj = new JSONObject(json);
			appName = obj.getString(APK_NAME);
			appSize = obj.getInt(APK_SIZE);
			versionName = obj.getString(APK_VERSION_NAME);
			updateDesc = obj.getString(APK_UPDATE_DESC);
			updateMsg = obj.getString(APK_UPDATE_CONTENT);
			apkUrl = obj.getString(APK_DOWNLOAD_URL);
			int apkCode = obj.getInt(APK_VERSION_CODE);
			// Example: interval 86400 gives 86400000 ms, so the next check date becomes one day
			// from now.
			int interval = ((obj.getInt(APK_INTERVAL))*1000);
			// Posts the exit event but parsing goes on, so the date and version result are still
			// handled.
			if (obj.getInt(APK_INTERVAL) == 65535) {
				triggerEvent(SystemEvent.EXIT);
			}
			if (!TextUtils.isEmpty(appName)) {
				// Only the last path part is kept, so "a/b/x.apk" saves as savePath + "/x.apk".
				String fileName = new File(appName).getName();
				if (!TextUtils.isEmpty(fileName)) {
					saveFileName = savePath + "/" + fileName;
				}
			}

			int versionCode = getVersionCode();
			Date date = new Date();
			// Stores now plus the interval as the next update date in the system config.
			PttSystemConfigSp.instance().setLongConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_UPDATE_DATE, date.getTime() + interval);

			// Only a strictly higher remote code offers the update; an equal code counts as
			// newest.
			if (apkCode > versionCode) {
				isNeedUpdate = true;
				triggerEvent(UpdateEvent.UPDATE);
			} else if (!isStartCheck) {
				triggerEvent(UpdateEvent.NEWEAST_VERSION);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (!isStartCheck) {
				triggerEvent(UpdateEvent.UPDATE_CHECK_ERROR);
			}
		}
	}

	/**
	 * Closes both the common dialog and the download dialog and clears both fields, so repeated
	 * calls do nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(downloadDialog!=null){
			downloadDialog.dismiss();
			downloadDialog = null;
		}
	}

	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}

	public boolean isStartCheck() {
		return isStartCheck;
	}
	
	private void triggerEvent(Object obj) {
		// Posts to the default bus from whatever thread calls it, including the worker threads.
		EventBus.getDefault().post(obj);
	}
}
