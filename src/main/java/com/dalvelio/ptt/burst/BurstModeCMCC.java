/*
 * Concrete mode whose floor cues are a tone, played only while the Bluetooth SPP link is up, plus
 * a vibration. grant moves to TALK; taken, or the first media in IDLE, moves to LISTEN and starts
 * the player; idle, revoke and release return to IDLE. request only starts recording, so recorded
 * frames reach BurstManager.pcmDataNotify once grant has set TALK. Leaving LISTEN through idle
 * does not stop playback at once: delayPlay lets the buffered voice finish, and
 * onWriteDataNotification then plays the idle cue.
 */
package com.dalvelio.ptt.burst;

import com.dalvelio.ptt.audio.AppXAudioManager;
import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicManager;

public class BurstModeCMCC extends BurstMode {
	private Logger logger = Logger.getLogger(BurstModeCMCC.class);

	public BurstModeCMCC(BurstManager burstManager, boolean openVibrator) {
		super(burstManager, openVibrator);
	}

	@Override
	public synchronized void idle(int sessionId) {
		logger.v("idle burstState: " + burstState);
		// Ignored in IDLE or for another session.
		if (BurstState.IDLE != this.burstState && ownSessionId == sessionId) {
			if (BurstState.TALK == this.burstState) {
				stopVoiceRecorder();
				if(burstManager.isBluetoothSppConnect())
					audioManager.startTonePlayer(AppXAudioManager.TONE_IDLE);
				startVibrate(VIBRATOR_IDLE);
				BtHandMicManager.burstIdle();
			} else {
				// Listening ends gradually: the player drains its buffer, then
				// onWriteDataNotification ends playback.
				delayPlay = true;
			}

			this.burstState = BurstState.IDLE;
		}
	}

	@Override
	public synchronized void grant(int sessionId) {
		logger.v("grant burstState: " + burstState);
		// The player is stopped before switching to TALK so listening playback does not continue
		// while talking.
		if (BurstState.LISTEN == this.burstState) {
			stopPlayer();
		}
		
		if(burstManager.isBluetoothSppConnect()) {
		}
		
		startVibrate(VIBRATOR_GRANT);

		this.burstState = BurstState.TALK;
		this.ownSessionId = sessionId;
	}

	@Override
	public synchronized void taken(int sessionId) {
		logger.v("taken burstState: " + burstState);
		// Ignored while talking; called again in LISTEN, it repeats the cues and takes the new
		// session.
		if (BurstState.TALK != this.burstState) {
			this.burstState = BurstState.LISTEN;
			
			startPlayer();
			startVibrate(VIBRATOR_TAKEN);
			
			if(burstManager.isBluetoothSppConnect())
				audioManager.startTonePlayer(AppXAudioManager.TONE_TAKEN);
			
			this.ownSessionId = sessionId;
		}
	}

	@Override
	public synchronized void deny(int sessionId) {
		logger.v("deny burstState: " + burstState);
		// In IDLE or TALK the pending recording is stopped; the state itself is left unchanged.
		if (BurstState.LISTEN != this.burstState) {
			stopVoiceRecorder();
			BtHandMicManager.burstIdle();
			
			if(burstManager.isBluetoothSppConnect())
				audioManager.startTonePlayer(AppXAudioManager.TONE_DENY);
			
			startVibrate(VIBRATOR_DENY);
		}
	}

	@Override
	public synchronized void revoke(int sessionId) {
		logger.v("revoke burstState: " + burstState);
		if(ownSessionId==sessionId&&BurstState.TALK==this.burstState)
		{
			stopVoiceRecorder();
			BtHandMicManager.burstIdle();
			
			if(burstManager.isBluetoothSppConnect())
				audioManager.startTonePlayer(AppXAudioManager.TONE_REVOKE);
			
			startVibrate(VIBRATOR_REVOKE);
			this.burstState = BurstState.IDLE;
		}
	}

	@Override
	public synchronized void request(int sessionId) {
		logger.v("request burstState: " + burstState);
		startVoiceRecorder();
	}

	@Override
	public synchronized void release(int sessionId) {
		logger.v("release burstState: " + burstState);
		// Recording stops in any state, but the release cue and the move to IDLE happen only from
		// TALK.
		stopVoiceRecorder();
		if (BurstState.TALK == this.burstState) {
			if(burstManager.isBluetoothSppConnect())
				audioManager.startTonePlayer(AppXAudioManager.TONE_RELEASE);
			startVibrate(VIBRATOR_RELEASE);
			this.burstState = BurstState.IDLE;
		}
		else if(BurstState.IDLE==this.burstState)
		{
		}
	}

	@Override
	public void message(int sessionId) {
		if (BurstState.IDLE == this.burstState) {
			if(burstManager.isBluetoothSppConnect())
				audioManager.startTonePlayer(AppXAudioManager.TONE_MESSAGE);
			startVibrate(VIBRATOR_MESSAGE);
		}
	}

	@Override
	public synchronized void media(int sessionId, byte[] pcm,int len) {
		if (BurstState.LISTEN == this.burstState) {
			// A new session while listening is treated as a new talker: cues replay and its voice
			// goes into the same buffer.
			if (ownSessionId != sessionId) {///会场会话 组呼中存在上一用户还没停止播放，下一用户已背景语音
				startPlayer();
				
				if(burstManager.isBluetoothSppConnect())
					audioManager.startTonePlayer(AppXAudioManager.TONE_TAKEN);
				
				startVibrate(VIBRATOR_TAKEN);
				this.ownSessionId = sessionId;
			}
			writeVoice(pcm,len);
		} else if (BurstState.IDLE == this.burstState) {
			stopVoiceRecorder();
			startPlayer();
			
			if(burstManager.isBluetoothSppConnect())
				audioManager.startTonePlayer(AppXAudioManager.TONE_TAKEN);
			
			startVibrate(VIBRATOR_TAKEN);
			this.ownSessionId = sessionId;
			this.burstState = BurstState.LISTEN;
			audioManager.writeVoice(pcm, len);
		}
	}
	
	@Override
	public void tone(int toneType) {
		if(burstManager.isBluetoothSppConnect())
			audioManager.startTonePlayer(toneType);
	}

	@Override
	public void onTonePlayerCompletion() {
	}

	@Override
	public void onRingPlayerCompletion() {
	}

	@Override
	public synchronized void onWriteDataNotification() {
		if (BurstState.IDLE == this.burstState) {
			if (delayPlay) {
				stopPlayer();
				
				if(burstManager.isBluetoothSppConnect())
					audioManager.startTonePlayer(AppXAudioManager.TONE_IDLE);
				
				startVibrate(VIBRATOR_RELEASE);
				BtHandMicManager.burstIdle();
			}
		} else if (BurstState.TALK == this.burstState) {
			stopPlayer();
		}
	}

	@Override
	public synchronized void onReadDataNotification(byte[] pcm, int frameNum) {
		// recorded frames are dropped while the tone player is in state 1
		if (burstState == BurstState.TALK && 1 != audioManager.getTonePlayerState()) {
			burstManager.pcmDataNotify(ownSessionId, pcm, frameNum);
		}
	}
	
	private void startVoiceRecorder()
	{
		audioManager.startVoiceRecorder(burstManager.getAudioSource());
	}
	
	private void stopVoiceRecorder()
	{
		audioManager.stopVoiceRecorder();
	}
}
