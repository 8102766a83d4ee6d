/*
 * Audio notification made of an Event kind plus whichever payload its constructor filled: a
 * volume, a creation time, or a file path with a listener. Fields that a constructor skips keep
 * Java defaults (0, 0L or null), so readers should check getEvent before trusting a getter.
 */
package com.dalvelio.ptt.pttservice.event;

import com.dalvelio.ptt.pttservice.manager.PttAudioManager;

/***
 *  Audio 音频事件类型
 *
 */

public class AudioEvent {
	public enum Event {
		NONE,							//空类型
		AUDIO_PLAY_FINISHED,		   	//音频播放结束通知
		AUDIO_PLAY_MAX_VOLUME,			//音量变为最大或接近最大
		AUDIO_RECORD_ERROR,				//语音录制失败
		AUDIO_RECORD_MAX_VOLUME,		//音量变为最大或接近最大
		AUDIO_RECORD_TOO_LONG,			//录制音频时间过长
		AUDIO_RECORD_MEDIA_TOO_LONG,	//录制时间过长
		AUDIO_RECORD_MEDIA_TOO_SHORT,	//录制时间过短
		AUDIO_RECORD_MEDIA_ERROR		//录制失败
	}
	/**
	 * The NONE default is always overwritten, because every constructor assigns the argument,
	 * which may itself be null.
	 */
	private Event event = Event.NONE;
	private int maxVolume;
	private String audioPath;
	private long created;
	
	PttAudioManager.AudioListener audioListener;
	
	public AudioEvent(Event event){
		this.event = event;
	}
	
	public AudioEvent(Event event, int maxVolume) {
		this.event = event;
		this.maxVolume = maxVolume;
	}
	
	public AudioEvent(Event event, long created) {
		this.event = event;
		this.created = created;
	}
	
	public AudioEvent(Event event, String audioPath, PttAudioManager.AudioListener audioListener) {
		this.event = event;
		this.audioPath = audioPath;
		this.audioListener = audioListener;
	}
	
	public Event getEvent() {
		return event;
	}
	
	public int getMaxVolume() {
		return maxVolume;
	}
	
	public String getAudioPath() {
		return audioPath;
	}
	
	public long getCreated() {
		return created;
	}
	
	public PttAudioManager.AudioListener getAudioListener() {
		return audioListener;
	}
}
