/*
 * Routes push-to-talk floor events and PCM data to one BurstMode instance. It builds that instance
 * as a BurstModeCMCC and rebuilds it whenever the tip or no-disturb setting changes. The tip,
 * vibrator and no-disturb switches are read from PttSystemConfigSp when the object is built and
 * written back on each change; the hand-mic tone mute is derived from the tip and no-disturb
 * switches. A mediaLock flag, changed under burstLock, makes every floor and media event except
 * request, release and tone skip the mode. Subclasses receive recorded audio through
 * pcmDataNotify.
 */
package com.dalvelio.ptt.burst;

import android.content.Context;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;

import com.dalvelio.ptt.audio.AppXAudioManager;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.manager.AppXManager;
import com.dalvelio.ptt.pttservice.manager.PttAudioManager;
import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicManager;

public abstract class BurstManager {
	private Logger logger = Logger.getLogger(BurstManager.class);

	/**
	 * Upper bound for frameCount, and also the value setFrameNum falls back to for a negative
	 * input.
	 */
	protected static final int FRAME_NUM_MAX = 10;
	
	private Context context = null;
	
	private Object burstLock = new Object();
	/**
	 * While true, idle, grant, taken, deny, revoke, message and writePcm return without reaching
	 * the mode; only request clears it, through mediaUnlock.
	 */
	private boolean mediaLock;
	
	protected AppXManager manager = null;
	protected AppXAudioManager audioManager = null;
	protected int frameCount = FRAME_NUM_MAX;
	/**
	 * The single mode every event goes to. It is replaced by a new BurstModeCMCC, starting in
	 * IDLE, on each tip or no-disturb change.
	 */
	private BurstMode burst;
	private boolean tipSwitch = true;
	private boolean vibratorSwitch = true;
	private boolean nodisturbSwitch = false;
	private TelephonyManager telephonyManager;
	/**
	 * Read by the mode through isBluetoothSppConnect; while false, BurstModeCMCC plays no floor
	 * tones.
	 */
	private boolean bluetoothSppConnect = false;
	/**
	 * Passed to the audio manager when a mode starts recording on request; defaults to the
	 * microphone.
	 */
	private int audioSource = MediaRecorder.AudioSource.MIC;

	public BurstManager(AppXManager manager) {
		this.manager = manager;
		this.context = manager.getContext();
		this.audioManager = new AppXAudioManager(context);
		this.tipSwitch = PttSystemConfigSp.instance().getBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_TIP_SWITCH);
		this.vibratorSwitch = PttSystemConfigSp.instance().getBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_VIBRATOR_SWITCH);
		this.nodisturbSwitch = PttSystemConfigSp.instance().getBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_NO_DISTURB_SWITCH);
		// Mutes hand-mic tones when tips are off or no-disturb is on, e.g. tip true and no-disturb
		// false gives setToneMute(false).
		BtHandMicManager.setToneMute(!tipSwitch||nodisturbSwitch);
		// The mode constructor registers itself as the audio manager's notification listener, so
		// the mode must be built after audioManager.
		this.burst = new BurstModeCMCC(this, vibratorSwitch);
		this.burst.setNodisturbSwitch(nodisturbSwitch);
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void changeTipSwitch(boolean openTip) {
		BtHandMicManager.setToneMute(!openTip||nodisturbSwitch);
		// A fresh mode replaces the old one, so the floor state returns to IDLE and the new
		// instance takes over audio callbacks; tipSwitch is not passed to the mode, and only the
		// hand-mic mute depends on it.
		this.burst = new BurstModeCMCC(this, vibratorSwitch);
		this.burst.setNodisturbSwitch(nodisturbSwitch);
		this.tipSwitch = openTip;
		PttSystemConfigSp.instance().setBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_TIP_SWITCH, openTip);
	}
	
	public void changeNodisturbSwitch(boolean openNodisturb)
	{
		BtHandMicManager.setToneMute(!tipSwitch||openNodisturb);
		this.burst = new BurstModeCMCC(this, vibratorSwitch);
		// The field is set before setNodisturbSwitch so the new mode gets the new value, which
		// makes readVoice report no data while it is on.
		this.nodisturbSwitch = openNodisturb;
		this.burst.setNodisturbSwitch(nodisturbSwitch);
		PttSystemConfigSp.instance().setBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_NO_DISTURB_SWITCH, openNodisturb);
	}
	
	public void changeVibratorSwitch(boolean openVibrator)
	{
		// Unlike the other switches, this updates the current mode in place and keeps its floor
		// state.
		this.burst.setVibratorSwitch(openVibrator);
		this.vibratorSwitch = openVibrator;
		PttSystemConfigSp.instance().setBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_VIBRATOR_SWITCH, openVibrator);
	}

	/**
	 * Clamps frameCount to 0..10, and an out-of-range value maps to the maximum: 15 gives 10, -1
	 * gives 10, 5 stays 5.
	 */
	public void setFrameNum(int frameNum) {
		this.frameCount = frameNum;

		if (frameCount > FRAME_NUM_MAX) {
			frameCount = FRAME_NUM_MAX;
		} else if (frameCount < 0) {
			frameCount = FRAME_NUM_MAX;
		}
	}

	public abstract void pcmDataNotify(int sessionId, byte[] pcm,int len);
	
	public void idle(int sessionId) {
		if(!mediaLock)
			burst.idle(sessionId);
	}

	public void grant(int sessionId) {
		if(!mediaLock)
			burst.grant(sessionId);
	}

	public void taken(int sessionId) {
		if(!mediaLock)
			burst.taken(sessionId);
	}

	public void deny(int sessionId) {
		if(!mediaLock)
			burst.deny(sessionId);
	}

	public void revoke(int sessionId) {
		if(!mediaLock)
			burst.revoke(sessionId);
	}

	/**
	 * Clears any media lock first so the floor answers to this request are not skipped, stops
	 * playback via PttAudioManager, then lets the mode start recording.
	 */
	public void request(int sessionId) {
		mediaUnlock();
		PttAudioManager.instance().stopPlay(1);
		burst.request(sessionId);
	}

	/**
	 * Not gated by mediaLock; PttAudioManager playback handling resumes after the mode has stopped
	 * recording.
	 */
	public void release(int sessionId) {
		burst.release(sessionId);
		PttAudioManager.instance().resumePlayerHandler();
	}

	public void message(int sessionId) {
		if(!mediaLock)
			burst.message(sessionId);
	}
	
	/**
	 * Not gated by mediaLock either.
	 */
	public void tone(int toneType)
	{
		burst.tone(toneType);
	}

	public void mediaLock() {
		// Holding burstLock keeps the mode's teardown and the flag change together when an unlock
		// runs at the same time.
		synchronized (burstLock) {
			burst.mediaLock();
			mediaLock = true;
		}
	}

	public void mediaUnlock() {
		synchronized (burstLock) {
			burst.mediaUnlock();
			mediaLock = false;
		}
	}

	public void writePcm(int sessionId, byte[] pcm,int len) {
		if(!mediaLock)
			burst.media(sessionId, pcm, len);
	}

	public Context getContext() {
		return context;
	}

	public AppXAudioManager getAudioManager() {
		return audioManager;
	}
	
	public TelephonyManager getTelephonyManager()
	{
		return telephonyManager;
	}
	
	public void setBluetoothSppConnect(boolean isConnected)
	{
		this.bluetoothSppConnect = isConnected;
	}
	
	public boolean isBluetoothSppConnect()
	{
		return bluetoothSppConnect;
	}
	
	public void setAudioSource(int audioSource)
	{
		this.audioSource = audioSource;
	}
	
	public int getAudioSource()
	{
		return audioSource;
	}
}
