/*
 * Base floor-state machine (IDLE, TALK, LISTEN) shared by the concrete modes, plus the playback
 * path used while listening. writeVoice appends incoming PCM to a linear buffer, and a background
 * player thread pulls 320-byte frames with readVoice and hands them to AppXAudioManager every 20
 * ms, filling gaps with silence. The delayPlay flag links the two: while it is set, the thread
 * drains what is left and then calls onWriteDataNotification so the subclass can finish playback.
 * Vibration depends on a switch and on the phone having no call in progress. Each instance
 * registers itself as the audio manager's notification listener.
 */
package com.dalvelio.ptt.burst;

import android.content.Context;
import android.os.Process;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.dalvelio.ptt.audio.AppXAudioManager;
import com.dalvelio.ptt.audio.AppXAudioNotificationListener;
import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicManager;

import java.util.Arrays;

public abstract class BurstMode implements AppXAudioNotificationListener {
	private Logger logger = Logger.getLogger(BurstMode.class);

	protected enum BurstState {
		IDLE, TALK, LISTEN
	};
	
	/**
	 * Vibration lengths in milliseconds for each floor event; deny and revoke use the longer 500
	 * ms buzz.
	 */
	protected static final int VIBRATOR_IDLE = 100;
	protected static final int VIBRATOR_GRANT = 100;
	protected static final int VIBRATOR_DENY = 500;
	protected static final int VIBRATOR_TAKEN = 100;
	protected static final int VIBRATOR_RELEASE = 100;
	protected static final int VIBRATOR_MESSAGE = 100;
	protected static final int VIBRATOR_REVOKE = 500;

	protected BurstManager burstManager;
	protected AppXAudioManager audioManager = null;
	/**
	 * Session whose floor this mode tracks; idle and revoke act only when their session matches
	 * it.
	 */
	protected int ownSessionId = 0;
	/**
	 * When true, the player thread stops once the buffer runs dry instead of writing silence.
	 * startPlayer and stopPlayer clear it; clearPlayerVoice, and idle while listening, set it.
	 */
	protected boolean delayPlay = true;
	protected boolean vibratorSwitch = true;
	protected boolean nodisturbSwitch = false;

	public BurstMode(BurstManager burstManager, boolean vibratorSwitch) {
		this.burstManager = burstManager;
		this.audioManager = burstManager.getAudioManager();
		this.audioManager.setNotificationListener(this);
		this.vibratorSwitch = vibratorSwitch;
		// Holds zeroes, which the player thread writes as silence.
		Arrays.fill(silenceVoice, (byte)0);
	}

	protected BurstState burstState = BurstState.IDLE;

	public abstract void idle(int sessionId);
	public abstract void grant(int sessionId);
	public abstract void taken(int sessionId);
	public abstract void deny(int sessionId);
	public abstract void revoke(int sessionId);
	public abstract void request(int sessionId);
	public abstract void release(int sessionId);
	public abstract void message(int sessionId);
	public abstract void media(int sessionId, byte[] pcm,int len);
	
	public void tone(int toneType)
	{
		audioManager.startTonePlayer(toneType);
	}
	
	/**
	 * Ends whatever the mode is doing: a listening player is stopped, a talking recorder is
	 * stopped and the hand mic is told it is idle. The state becomes IDLE in every case.
	 */
	public void mediaLock() {
		logger.v("mediaLock burstState: "+burstState);
		if (BurstState.LISTEN == burstState) {
			stopPlayer();
		} else if (BurstState.TALK == burstState) {
			audioManager.stopVoiceRecorder();
			BtHandMicManager.burstIdle();
		}
		
		this.burstState = BurstState.IDLE;
	}
	
	public void mediaUnlock() {
		
	}

	private Vibrator vibrator;

	/**
	 * Nothing vibrates while the telephony call state is anything but idle; the Vibrator is kept
	 * so stopVibrate can cancel it.
	 */
	public synchronized void startVibrate(int milliseconds) {
		if (vibratorSwitch) {
			if(burstManager.getTelephonyManager().getCallState()!=TelephonyManager.CALL_STATE_IDLE)
			{
				logger.v("startVibrate calling");
			}
			else
			{
				vibrator = (Vibrator) burstManager.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(milliseconds);
			}
		}
	}

	public synchronized void startVibrate(long[] pattern, int repeat) {
		if (vibratorSwitch) {
			if(burstManager.getTelephonyManager().getCallState()!=TelephonyManager.CALL_STATE_IDLE)
			{
				logger.v("startVibrate calling");
			}
			else
			{
				vibrator = (Vibrator) burstManager.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(pattern, repeat);
			}
		}
	}

	/**
	 * Cancels only if a vibration was started earlier through this instance.
	 */
	public synchronized void stopVibrate() {
		if (vibrator != null)
			vibrator.cancel();
	}
	
	public void setVibratorSwitch(boolean openVibrator)
	{
		this.vibratorSwitch = openVibrator;
	}
	
	public void setNodisturbSwitch(boolean openNodisturb)
	{
		this.nodisturbSwitch = openNodisturb;
	}

	/**
	 * Linear buffer of 1,920,000 bytes, not a ring. Positions go back to zero when the player
	 * thread is replaced or stopped, or when a chunk comes after all that was written has been
	 * read; a chunk that does not fit is dropped whole.
	 */
	byte[] audioBuffer = new byte[640 * 3000];
	int writePos = 0;
	int readPos = 0;
	protected byte[] silenceVoice = new byte[1600];

	/**
	 * When every written byte has been read, both positions rewind to 0 so the whole buffer is
	 * free again. Example: writePos 1,919,800 plus a 320-byte chunk gives 1,920,120, which exceeds
	 * the length, so the chunk is dropped.
	 */
	protected synchronized void writeVoice(byte[] pcm, int len) {
		if (readPos == writePos) {
			writePos = 0;
			readPos = 0;
		}
		if (writePos + len > audioBuffer.length) {
			logger.w("BtAudioRecord writePcmaData overflow");
		} else {
			System.arraycopy(pcm, 0, audioBuffer, writePos, len);
			writePos += len;
		}
	}

	/**
	 * Copies 2 bytes per step while unread data remains, so it returns fewer than sizeInBytes when
	 * the buffer is short: 100 unread bytes and a size of 320 gives 100. With no-disturb on, the
	 * bytes are still consumed but 0 is returned, so the player treats them as missing.
	 */
	public synchronized int readVoice(byte[] pcm, int sizeInBytes) {
		int pos = 0;

		while (pos < sizeInBytes) {
			if (readPos < writePos) {
				pcm[pos] = audioBuffer[readPos];
				pcm[pos + 1] = audioBuffer[readPos + 1];
				pos += 2;
				readPos += 2;
			} else
				break;
		}

		if (nodisturbSwitch) {
			pos = 0;
		}

		return pos;
	}
	
	private Thread voicePlayerThread = null;
	/**
	 * Frame moved on each 20 ms tick. 320 bytes per 20 ms equals the 1600 silence bytes per 100
	 * ms, both 16,000 bytes per second.
	 */
	byte[] pcmFrame = new byte[320];

	/**
	 * Pushes every complete buffered frame to the audio manager at once, then interrupts the
	 * player thread and rewinds the buffer, so a trailing partial frame is discarded.
	 */
	protected void clearPlayerVoice() {
		try {
			logger.v("clearPlayerVoice readPos " + readPos + " writePos " + writePos);
			delayPlay = true;
			while (pcmFrame.length == readVoice(pcmFrame, pcmFrame.length)) {
				audioManager.writeVoice(pcmFrame, pcmFrame.length);
				logger.v("clearPlayerVoice writeVoice frame");
			}

			if (voicePlayerThread != null) {
				voicePlayerThread.interrupt();
				voicePlayerThread = null;
				readPos = 0;
				writePos = 0;
			}
		} catch (Exception e) {
			logger.w(e.getMessage());
		}
	}

	/**
	 * Sleeps toward a fixed schedule: the caller advances startTick by sleepTime each loop, so lag
	 * is made up. With sleepTime 20 and 5 ms elapsed it sleeps 15; with 12 elapsed the 8 ms left
	 * is skipped; any wait over 100 is cut to 100.
	 */
	private void voicePlaySleep(long sleepTime, long startTick) throws InterruptedException {
		long needSleepTime = sleepTime - (System.currentTimeMillis() - startTick);
		if (needSleepTime > 10) {
			if (needSleepTime > 100)
				needSleepTime = 100;
			Thread.sleep(needSleepTime);
		}
	}
	
	/**
	 * Restarts the voice player and clears delayPlay on every call, but builds a new thread and
	 * rewinds the buffer only when no thread is alive, so a running thread keeps its buffered
	 * data.
	 */
	protected void startPlayer() {
		logger.v("startPlayer");
		audioManager.startVoicePlayer();
		delayPlay = false;
		if (voicePlayerThread == null || !voicePlayerThread.isAlive()) {
			readPos = 0;
			writePos = 0;
			try {
				if (voicePlayerThread != null)
					voicePlayerThread.interrupt();
			} catch (Exception e) {

			}
			voicePlayerThread = new Thread() {
				@Override
				public void run() {
					try {
						Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
						long startTick = System.currentTimeMillis();
						// Exits once stopPlayer or clearPlayerVoice interrupts the thread.
						while (!isInterrupted()) {
							int len = readVoice(pcmFrame, pcmFrame.length);
							if (len == pcmFrame.length) {
								audioManager.writeVoice(pcmFrame, pcmFrame.length);
								voicePlaySleep(20, startTick);
								startTick += 20;
							} else if (delayPlay) {
								logger.v("AudioPlayerHandler startVoicePlayThread delayPlay exit");
								// In IDLE the subclass callback calls stopPlayer, which clears
								// delayPlay and interrupts this thread, so the loop ends on the
								// interrupt check rather than on the break.
								onWriteDataNotification();
								// a new talker taken meanwhile keeps this thread as its player
								if (delayPlay) {
									break;
								}
							} else {
								// no buffered voice yet: keep the player fed with silence
								logger.v("AudioPlayerHandler startVoicePlayThread set delayTimes "+ System.currentTimeMillis());
								audioManager.writeVoice(silenceVoice,silenceVoice.length);
								voicePlaySleep(100, startTick);
								startTick += 100;
							}
						}
					} catch (Exception e) {
						logger.w(e.getMessage());

						// An interrupted sleep lands here; the finish callback runs only if
						// playback was waiting to drain.
						if (delayPlay) {
							logger.v("AudioPlayerHandler startVoicePlayThread Exception exit");
							onWriteDataNotification();
						}
					}
				}
			};
			// If start fails, the reference is dropped so the next startPlayer builds a new
			// thread.
			try {
				voicePlayerThread.start();
			} catch (Exception e) {
				logger.v("AudioPlayerHandler startVoicePlayThread start err "+ e.getCause());
				voicePlayerThread = null;
			}
		}
	}

	/**
	 * Clearing delayPlay keeps the interrupted thread from calling onWriteDataNotification on its
	 * way out.
	 */
	protected void stopPlayer() {
		logger.v("stopPlayer");
		delayPlay = false;
		audioManager.stopVoicePlayer();
		if (voicePlayerThread != null) {
			voicePlayerThread.interrupt();
			voicePlayerThread = null;
			readPos = 0;
			writePos = 0;
		}
	}
}
