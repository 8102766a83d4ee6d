/*
 * Wraps Android audio for push-to-talk. Short tone clips and a ring clip play through MediaPlayer,
 * received voice plays as 8 kHz mono 16-bit PCM through a streaming AudioTrack, and captured audio
 * is read from a BtHandMicAudioRecord on a RecordThread. A LoopThread owns a Looper and Handler.
 * Player completions, captured frames and every post method become Bundle messages keyed by MSGID,
 * and that one thread handles them, so listener callbacks and posted player starts and stops run
 * there. The constructor blocks until the handler exists. Each player has its own lock, and
 * starting tones, starting rings and writing voice are skipped while the phone call state is not
 * idle.
 */
package com.dalvelio.ptt.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.dalvelio.ptt.service.R;
import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicAudioRecord;
import com.melvabex.bthandmic.BtHandMicManager;

/**
 * <b>
 * Class provided to define interface that append some AppX related methods for current platform.
 * </b>
 */

public class AppXAudioManager {
	private Logger logger = Logger.getLogger(AppXAudioManager.class);
	/**
	 * Sent as numOfFrames with every captured buffer, so each read counts as one frame.
	 */
	private static final int RECORD_FRAME_NUM = 1;
	/**
	 * Message ids stored under MSGID. Ids 0 to 3 are events that the loop thread passes to the
	 * listener, and ids 4 to 7 below are commands that it carries out.
	 */
	private static final int WRITEDATA_NOTIFICATION = 0;
	private static final int READDATA_NOTIFICATION = 1;
	private static final int TONEPLAYER_COMPLATION_NOTIFICATION = 2;
	private static final int RINGPLAYER_COMPLATION_NOTIFICATION = 3;

	private static final int START_TONE_PLAYER = 4;
	private static final int STOP_TONE_PLAYER = 5;
	private static final int START_RING_PLAYER = 6;
	private static final int STOP_RING_PLAYER = 7;

	/**
	 * The voice track uses the music stream, which is also the stream named when startVoicePlayer
	 * requests audio focus.
	 */
	private static final int VOICE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	
	/**
	 * Bundle keys shared by the send and post methods and by handleMessage; both sides must use
	 * the same key names.
	 */
	private static final String MSGID = "msgId";
	private static final String RECORDDATA = "recordData";
	private static final String LOOP = "loop";
	private static final String SOUNDID = "soundId";
	private static final String SOUNDPATH = "soundPath";
	
	public final static int START = 1;
	public final static int STOP = 0;
	
	/**
	 * Raw resource ids passed to MediaPlayer.create. TONE_REVOKE and TONE_RELEASE refer to the
	 * same clip.
	 */
	public static final int TONE_IDLE = R.raw.burst_idle;
	public static final int TONE_GRANT = R.raw.burst_talk;
	public static final int TONE_TAKEN = R.raw.burst_listen;
	public static final int TONE_REVOKE = R.raw.burst_release;
	public static final int TONE_DENY = R.raw.burst_error;
	public static final int TONE_RELEASE = R.raw.burst_release;
	public static final int TONE_ERR = R.raw.media_error;

	public static final int TONE_MESSAGE = R.raw.new_message;
	
	public static final int TONE_CALL_ESTABLISH = R.raw.call_establish;
	public static final int TONE_CALL_CLOSE = R.raw.call_close;
	public static final int TONE_CALL_ERROR = R.raw.call_error;
	public static final int TONE_CALL_OFFLINE = R.raw.call_offline;

    public static final int RING_INCOMING = R.raw.incomingcall;
    public static final int RING_OUTGOING = R.raw.outgoingcall;

	/**
	 * Computed once at class load for 8000 Hz mono 16-bit; minTrackBufferSize sizes every voice
	 * AudioTrack.
	 */
	private static final int minTrackBufferSize = AudioTrack.getMinBufferSize(
			8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	private static final int minRecordBufferSize = AudioRecord.getMinBufferSize(
			8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Zero-filled, so writing it primes the track with 1600 samples of silence, which is 200 ms at
	 * 8000 Hz, before play starts.
	 */
	private short[] silenceVoice = new short[1600];
	private AudioTrack audioTrack = null;
	/**
	 * Guards audioTrack across the voice methods and the focus listener. toneLock and ringLock do
	 * the same for their players, including inside completion callbacks.
	 */
	private Object trackLock = new Object();
	
	private MediaPlayer tonePlayer = null;
	private Object toneLock = new Object();
	
	private MediaPlayer ringPlayer = null;
	private Object ringLock = new Object();
	
	private BtHandMicAudioRecord audioRecord = null;
	Thread recordThread = null;
	/**
	 * Reused for every read; sendReadDataMsg clones it so that the next read cannot overwrite a
	 * frame still waiting in the queue.
	 */
	byte[] recordBuf = new byte[320];

	private Object listenerLock = new Object();
	private AppXAudioNotificationListener notificationListener = null;
	/**
	 * Volatile so that the constructor's wait loop sees the value assigned on LoopThread.
	 */
	private volatile android.os.Handler handler;
	private LoopThread loopThread;
	private Context context = null;
	private TelephonyManager telephonyManager;

	/**
	 * Swaps the listener under listenerLock. Passing null silences all four callbacks, because
	 * each notifier checks for null while holding the same lock.
	 */
	public void setNotificationListener(AppXAudioNotificationListener listener) {
		synchronized (listenerLock) {
			notificationListener = listener;
		}
	}

	/**
	 * Runs on the loop thread. Holding listenerLock during the call keeps setNotificationListener
	 * from swapping the listener mid-callback.
	 */
	private void onReadDataNotification(byte[] data) {
		synchronized (listenerLock) {
			if (notificationListener != null) {
				notificationListener.onReadDataNotification(data,
						RECORD_FRAME_NUM);
			}
		}
	}
	/**
	 * Called from RecordThread. The clone copies the shared recordBuf into the message.
	 */
	private void sendReadDataMsg(byte[] data){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,READDATA_NOTIFICATION);
		bundle.putByteArray(RECORDDATA,data.clone());
		message.setData(bundle);
		handler.sendMessage(message);
	}
	private void onWriteDataNotification() {
		synchronized (listenerLock) {
			if (notificationListener != null) {
				notificationListener.onWriteDataNotification();
			}
		}
	}
	private void sendWriteDataMsg(){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,WRITEDATA_NOTIFICATION);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	/**
	 * Called from the tone completion callback while toneLock is held; passing the event to the
	 * loop thread lets the listener run without that lock.
	 */
	private void sendTonePlayerCompletionMsg(){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,TONEPLAYER_COMPLATION_NOTIFICATION);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	private void onTonePlayerCompletionNotification() {
		synchronized (listenerLock) {
			if (notificationListener != null) {
				notificationListener.onTonePlayerCompletion();
			}
		}
	}
	private void sendRingPlayerCompletionMsg(){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,RINGPLAYER_COMPLATION_NOTIFICATION);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	private void onRingPlayerCompletionNotification() {
		synchronized (listenerLock) {
			if (notificationListener != null) {
				notificationListener.onRingPlayerCompletion();
			}
		}
	}
	/**
	 * The post methods queue commands, so callers don't wait for MediaPlayer creation. The handler
	 * processes messages in the order sent, so a posted start followed by a posted stop runs in
	 * that order.
	 */
	public void postStartTonePlayer(int soundId){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,START_TONE_PLAYER);
		bundle.putInt(SOUNDID,soundId);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	public void postStopTonePlayer(){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,STOP_TONE_PLAYER);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	/**
	 * No SOUNDPATH is stored, so handleMessage reads a null path and picks the resource-id
	 * overload.
	 */
	public void postStartRingPlayer(int soundId, boolean loop){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,START_RING_PLAYER);
		bundle.putInt(SOUNDID,soundId);
		bundle.putBoolean(LOOP,loop);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * A non-null path selects the path overload. A null path falls to the resource-id branch,
	 * where the absent SOUNDID reads as 0.
	 */
	public void postStartRingPlayer(String path, boolean loop){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,START_RING_PLAYER);
		bundle.putString(SOUNDPATH,path);
		bundle.putBoolean(LOOP,loop);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	public void postStopRingPlayer(){
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(MSGID,STOP_RING_PLAYER);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	/**
	 * Starts the loop thread, then yields until LoopThread has assigned the handler. After that,
	 * the post methods can send messages as soon as construction returns.
	 */
	public AppXAudioManager(Context context){
		this.context = context;
		loopThread = new LoopThread();
		loopThread.start();
		// every post method sends to the loop thread's handler
		while (handler == null) {
			Thread.yield();
		}
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
    
    /**
     * Focus gain resumes the track. Permanent loss stops it and abandons focus. Transient loss
     * pauses only while a phone call is active, and ducking is ignored.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener =new AudioManager.OnAudioFocusChangeListener(){
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange){
			case AudioManager.AUDIOFOCUS_GAIN: 
				logger.v("onAudioFocusChange AUDIOFOCUS_GAIN");
				resumeVoicePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				logger.v("onAudioFocusChange AUDIOFOCUS_LOSS");
				stopVoicePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				logger.v("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
				// A transient loss with no phone call active leaves voice playing.
				if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					pauseVoicePlayer();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:			
				logger.v("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
				default:
					logger.v("onAudioFocusChange unknown");
			 		break;
			}
		}
    };

	/**
	 * Returns early during a phone call. Any current tone is released before the new one is
	 * created, so at most one tone player is held. Failures such as create returning null for a
	 * bad id are caught and printed, and no completion is sent.
	 */
	public void startTonePlayer(int soundId) {
		try{
			if(telephonyManager.getCallState()!= TelephonyManager.CALL_STATE_IDLE){
				logger.v("startTonePlayer calling");
				return;
			}
			
			synchronized (toneLock) {
				if(tonePlayer!=null){
					tonePlayer.release();
				}
				tonePlayer = MediaPlayer.create(context, soundId);
				tonePlayer.start();
				// The null check under toneLock covers a tone that stopTonePlayer has already
				// released and cleared; only a live player posts completion and is then released.
				tonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						synchronized (toneLock) {
							if(tonePlayer == null){
								logger.w("startTonePlayer#startTonePlayer mediaPlayer is release");
								return;
							}
							sendTonePlayerCompletionMsg();
							mp.release();
							tonePlayer = null;
						}
					}
				});
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void stopTonePlayer() {
			synchronized (toneLock) {
			if(tonePlayer!=null){
				logger.v("stopTonePlayer");
				tonePlayer.release();
				tonePlayer=null;
			}
		}
	}
	/**
	 * Same pattern as the tone player. With loop true, MediaPlayer restarts the clip and reports
	 * no completion, so stopRingPlayer is what ends it.
	 */
	public void startRingPlayer(int soundId, boolean loop) {
		try{
			if(telephonyManager.getCallState()!= TelephonyManager.CALL_STATE_IDLE){
				logger.v("startRingPlayer calling");
				return;
			}
			synchronized (ringLock) {
				if(ringPlayer!=null){
					ringPlayer.release();
				}
				ringPlayer = MediaPlayer.create(context, soundId);
				ringPlayer.setLooping(loop);
				ringPlayer.start();
				ringPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						synchronized (ringLock) {
							if(ringPlayer==null){
								logger.w("startTonePlayer#startRingPlayer mediaPlayer is release");
								return;
							}
							sendRingPlayerCompletionMsg();
							mp.release();
							ringPlayer = null;
						}
					}
				});
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void startRingPlayer(String path, boolean loop) {
		try{
			if(telephonyManager.getCallState()!= TelephonyManager.CALL_STATE_IDLE){
				logger.v("startRingPlayer calling");
				return;
			}
			synchronized (ringLock) {
				if(ringPlayer!=null){
					ringPlayer.release();
				}
				// setDataSource and prepare run synchronously here; a bad path or format throws,
				// is caught below, and no completion is sent.
				ringPlayer = new MediaPlayer();
				ringPlayer.setDataSource(path);
				ringPlayer.prepare();
				ringPlayer.setLooping(loop);
				ringPlayer.start();
				ringPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						synchronized (ringLock) {
							if(ringPlayer==null){
								logger.w("startTonePlayer#startRingPlayer mediaPlayer is release");
								return;
							}
							sendRingPlayerCompletionMsg();
							mp.release();
							ringPlayer = null;
						}
					}
				});
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void stopRingPlayer() {
		synchronized (ringLock) {
			if(ringPlayer!=null){
				logger.v("stopRingPlayer");
				ringPlayer.release();
				ringPlayer=null;
			}
		}
	}
	/**
	 * Releases any earlier track and requests transient focus. It then builds a streaming track,
	 * writes silence and starts play, so playback is already running when the first writeVoice
	 * data arrives.
	 */
	public void startVoicePlayer() {
		logger.v("startVoicePlayer");
		synchronized (trackLock) {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
			}
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			am.requestAudioFocus(onAudioFocusChangeListener
					, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			audioTrack = new AudioTrack(VOICE_STREAM_TYPE, 8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minTrackBufferSize, AudioTrack.MODE_STREAM);
			// Marker at frame 320, which is 40 ms at 8000 Hz. writeVoice sets it again after each
			// write. The callback only checks under trackLock whether the track still exists.
			audioTrack.setNotificationMarkerPosition(320);
			audioTrack.write(silenceVoice, 0, silenceVoice.length);
			
			audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			    public void onMarkerReached(AudioTrack track) {
			    	synchronized (trackLock) {
			    		if (audioTrack == null) {
			    			logger.v("onMarkerReached track is null");
			    			return;
						}
					}
			    }
			    public void onPeriodicNotification(AudioTrack track) {}
			});
			audioTrack.play();
		}
	}

	/**
	 * len counts bytes. Data is dropped during a phone call or when no track exists. In stream
	 * mode write waits until the data fits, and trackLock stays held for that time, so pause,
	 * resume and stop wait behind it.
	 */
	public void writeVoice(byte[] data, int len) {
		synchronized (trackLock) {
			if(telephonyManager.getCallState()!= TelephonyManager.CALL_STATE_IDLE){
				logger.v("writeVoice calling");
				return;
			}
			if (audioTrack != null) {
				audioTrack.write(data, 0, len);
				audioTrack.setNotificationMarkerPosition(320);
			}
		}
	}	

	/**
	 * Keeps the track and the focus request. Exceptions, for example from a track in the wrong
	 * state, are swallowed.
	 */
	public void pauseVoicePlayer(){
		synchronized (trackLock) {
			try {
				if (audioTrack != null) {
					logger.v("stopVoicePlayer");
					audioTrack.pause();
				}
			} catch (Exception e) {
			}
		}
	}
	public void resumeVoicePlayer(){
		synchronized (trackLock) {
			try {
				if (audioTrack != null) {
					logger.v("stopVoicePlayer");
					audioTrack.play();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The finally block abandons focus and clears the track even if stop or release throws, so a
	 * later startVoicePlayer always builds a fresh track.
	 */
	public void stopVoicePlayer() {
		synchronized (trackLock) {
			try {
				if (audioTrack != null) {
					logger.v("stopVoicePlayer");
					audioTrack.stop();
					audioTrack.release();
				}
			} finally {
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(onAudioFocusChangeListener);
				audioTrack = null;
			}
		}
	}
	/**
	 * Does nothing if a recorder is already held. If create or startRecording fails, it clears the
	 * recorder and returns without starting a thread.
	 */
	public void startVoiceRecorder(int source) {
		logger.v("startVoiceRecorder");
		if (audioRecord == null) {
			audioRecord = BtHandMicManager.getAudioRecord();
			try {
				audioRecord.create();
				audioRecord.startRecording();
			} catch (Exception e) {
				audioRecord = null;
				return;
			}
			recordThread = new RecordThread();
			recordThread.start();
		}
		
	}
	/**
	 * Only creates the recorder; startVoiceRecorderRecording later begins capture and starts the
	 * thread.
	 */
	public void createVoiceRecorder(int source) {
		logger.v("createVoiceRecorder");
		if (audioRecord == null) {
			audioRecord = BtHandMicManager.getAudioRecord();
			try {
				audioRecord.create();
			} catch (Exception e) {
				audioRecord = null;
			}
		}
	}
	/**
	 * Starts capture and the record thread on the recorder createVoiceRecorder made.
	 */
	public void startVoiceRecorderRecording(){
		logger.v("startVoiceRecorderRecording");
		// Acts only after createVoiceRecorder has succeeded. It fetches the recorder from
		// BtHandMicManager again before starting it.
		if (audioRecord != null) {
			audioRecord = BtHandMicManager.getAudioRecord();
			try {
				audioRecord.startRecording();
			} catch (Exception e) {
				audioRecord = null;
				return;
			}
			recordThread = new RecordThread();
			recordThread.start();
		}
		
	}

	/**
	 * Interrupts the thread first. RecordThread checks the flag after each read, so it exits
	 * without sending the buffer it just read. Any exception clears both references.
	 */
	public void stopVoiceRecorder() {
		try {
			if (audioRecord != null) {
				recordThread.interrupt();
				audioRecord.release();
				audioRecord = null;
				logger.v("stopVoiceRecorder");
			}
		} catch (Exception e) {
			logger.w(e.getMessage());
			recordThread = null;
			audioRecord = null;
		}
		
	}
	/**
	 * Returns 1 while a tone player is held and 0 otherwise; tone completion and stopTonePlayer
	 * both clear it.
	 */
	public int getTonePlayerState(){
		synchronized (toneLock) {
			return tonePlayer!=null?1:0;
		}
	}

	/**
	 * Runs the Looper that executes every posted command and delivers every listener notification
	 * in turn.
	 */
	private class LoopThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// The post and send methods all use this handler; the constructor waits until this
			// line has run on the loop thread.
			handler = new android.os.Handler() {
	                @Override
	                public void handleMessage(Message msg) {
	                	Bundle bundle = msg.getData();
	                	int msgid = bundle.getInt(MSGID);
	                	switch (msgid) {
	                	case TONEPLAYER_COMPLATION_NOTIFICATION: 
	                		onTonePlayerCompletionNotification();
	                		break;
	                	case RINGPLAYER_COMPLATION_NOTIFICATION:
	                		onRingPlayerCompletionNotification();
	                		break;
	                	case WRITEDATA_NOTIFICATION:
	                		onWriteDataNotification();
	                		break;
	                	case READDATA_NOTIFICATION:
	                		byte[] data = bundle.getByteArray(RECORDDATA);
	                		onReadDataNotification(data);
	                		break;
	                	case START_TONE_PLAYER:
	                		int soundId = bundle.getInt(SOUNDID);
	                		startTonePlayer(soundId);
	                		break;
	                	case STOP_TONE_PLAYER:
	                		stopTonePlayer();
	                		break;
	                	// When SOUNDID is absent, ringId reads as 0; it is used only when no path
	                	// was stored.
	                	case START_RING_PLAYER:
	                		int ringId = bundle.getInt(SOUNDID);
	                		String path = bundle.getString(SOUNDPATH);
	                		boolean loop = bundle.getBoolean(LOOP);
	                		if(path != null){
	                			startRingPlayer(path, loop);
	                		}else{
	                			startRingPlayer(ringId, loop);
	                		}	                		
	                		break;	                		
	                	case STOP_RING_PLAYER:
	                		stopRingPlayer();
	                		break;
	                	}
	                }
	            };
	        Looper.loop();
		}    	
	}
	/**
	 * Reads a buffer, then sends it, until one of these happens: the thread is interrupted, a
	 * newer thread replaces it in recordThread, read returns a negative value, or an exception
	 * occurs.
	 */
	private class RecordThread extends Thread {
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					// A newer recorder thread replaced this one; stop the stale one
					if (Thread.currentThread().getId() != recordThread.getId()) {
						logger.v("RecordThread multi run, release invalid thread");
						return;
					}
					int ret = audioRecord.read(recordBuf, 0, recordBuf.length);
					if (ret < 0) {
						logger.v("RecordThread audioRecord read error");
						return;
					}
					if (isInterrupted()) {
						logger.v("RecordThread interrupted");
						return;
					}
					// The whole 320-byte buffer is sent even when ret is smaller than its length.
					sendReadDataMsg(recordBuf);
				}
			} catch (Exception e) {
				logger.w(e.getMessage());
			}
		}
	}
	/**
	 * Returns the largest absolute sample. For {-300, 120, 250} it returns 300, and an empty array
	 * gives 0. A null array throws inside the try, so the result is 0. Math.abs works on int here,
	 * so -32768 gives 32768.
	 */
	public static int getMaxVolume(final short[] audioData){
		int max = 0;
		try {
			for (int n = 0; n < audioData.length; n++)
			{
				if(Math.abs(audioData[n])>max)
				{
					max = Math.abs(audioData[n]);
				}
			}
		} catch (Exception e) {
			 max = 0;
		}
		return max;
	}
}
