package com.dalvelio.ptt.audio;

/**
 * The AppXAudioNotificationListener interface is an interface class that represents a notification.
 */
public interface AppXAudioNotificationListener {

	/**
	 * This method should be called on read data notification.
	 * This will notify client to trigger backward data(e.g. voice data) processing, 
	 * if client has already register
	 * @param audioData, client has to resolve the meaning of this byte array
	 * @param numOfFrames, number of available valid frames in audioData, the is useful to calculate real buffer size
	 */
	public void onReadDataNotification(byte[] audioData, int numOfFrames);
	
	/**
	 * This method should be called on write data notification.
	 * This will notify client to trigger forward data generation(e.g. voice data) processing, 
	 * if client has already register
	 */
	public void onWriteDataNotification();
	
	/**
	 * Called on the loop thread when a tone finishes on its own; not called after a stop.
	 */
	public void onTonePlayerCompletion();
	/**
	 * Called on the loop thread when a ring ends on its own, which never happens while looping.
	 */
	public void onRingPlayerCompletion();
}
