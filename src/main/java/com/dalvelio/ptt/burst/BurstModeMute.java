/*
 * Uses the same floor state machine and playback handling as BurstModeCMCC, but floor events play
 * no tones, so every cue is a vibration. tone is not overridden, so an explicit tone request still
 * plays through the base class. Recorded frames go to BurstManager.pcmDataNotify in TALK whatever
 * the tone player's state, and the recorder is driven directly on the audio manager.
 */
package com.dalvelio.ptt.burst;

import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicManager;

public class BurstModeMute extends BurstMode {
	private Logger logger = Logger.getLogger(BurstModeMute.class);

	public BurstModeMute(BurstManager burstManager, boolean openVibrator) {
		super(burstManager, openVibrator);
	}

	@Override
	public synchronized void idle(int sessionId) {
		logger.v("idle burstState: " + burstState);
		// Ignored in IDLE or for another session.
		if (BurstState.IDLE != this.burstState && ownSessionId == sessionId) {
			if (BurstState.TALK == this.burstState) {
				audioManager.stopVoiceRecorder();
				
				startVibrate(VIBRATOR_IDLE);
				BtHandMicManager.burstIdle();
			} else {
				logger.v("BurstModeMute idle writeVoice silence");
				// Playback is not cut: the player drains its buffer and onWriteDataNotification
				// then stops it.
				delayPlay = true;
			}

			this.burstState = BurstState.IDLE;
		}
	}

	@Override
	public synchronized void grant(int sessionId) {
		logger.v("grant burstState: " + burstState);
		if (BurstState.LISTEN == this.burstState) {
			stopPlayer();
		}
		
		startVibrate(VIBRATOR_GRANT);

		this.burstState = BurstState.TALK;
		this.ownSessionId = sessionId;
	}

	@Override
	public synchronized void taken(int sessionId) {
		logger.v("taken burstState: " + burstState);
		// Ignored while talking, so a taken during our own turn keeps the recorder path.
		if (BurstState.TALK != this.burstState) {
			this.burstState = BurstState.LISTEN;
			
			startPlayer();
			startVibrate(VIBRATOR_TAKEN);
			
			this.ownSessionId = sessionId;
		}
	}

	@Override
	public synchronized void deny(int sessionId) {
		logger.v("deny burstState: " + burstState);
		// The state is left as it was; only the recording started by request is stopped.
		if (BurstState.LISTEN != this.burstState) {
			audioManager.stopVoiceRecorder();
			BtHandMicManager.burstIdle();
			
			startVibrate(VIBRATOR_DENY);
		}
	}

	@Override
	public synchronized void revoke(int sessionId) {
		logger.v("revoke burstState: " + burstState);
		if(ownSessionId==sessionId&&BurstState.TALK==this.burstState)
		{
			audioManager.stopVoiceRecorder();
			BtHandMicManager.burstIdle();
			
			startVibrate(VIBRATOR_REVOKE);
			this.burstState = BurstState.IDLE;
		}
	}

	@Override
	public synchronized void request(int sessionId) {
		logger.v("request burstState: " + burstState);
		audioManager.startVoiceRecorder(burstManager.getAudioSource());
	}

	@Override
	public synchronized void release(int sessionId) {
		logger.v("release burstState: " + burstState);
		audioManager.stopVoiceRecorder();
		// Recording stops in any state; the release vibration and the move to IDLE happen only
		// from TALK.
		if (BurstState.TALK == this.burstState) {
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
			startVibrate(VIBRATOR_MESSAGE);
		}
	}

	@Override
	public synchronized void media(int sessionId, byte[] pcm,int len) {
		if (BurstState.LISTEN == this.burstState) {
			if (ownSessionId != sessionId) {///会场会话 组呼中存在上一用户还没停止播放，下一用户已背景语音
				startPlayer();
				startVibrate(VIBRATOR_TAKEN);
				this.ownSessionId = sessionId;
			}
			writeVoice(pcm,len);
		} else if (BurstState.IDLE == this.burstState) {
			audioManager.stopVoiceRecorder();
			startPlayer();
			
			startVibrate(VIBRATOR_TAKEN);
			this.ownSessionId = sessionId;
			this.burstState = BurstState.LISTEN;
			audioManager.writeVoice(pcm, len);
		}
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
				startVibrate(VIBRATOR_RELEASE);
				BtHandMicManager.burstIdle();
			}
		} else if (BurstState.TALK == this.burstState) {
			stopPlayer();
		}
	}
	
	@Override
	public synchronized void onReadDataNotification(byte[] pcm, int frameNum) {
		// Unlike BurstModeCMCC, there is no tone player check, since this mode plays no floor
		// tones.
		if (burstState == BurstState.TALK) {
			burstManager.pcmDataNotify(ownSessionId, pcm, frameNum);
		}
	}
}
