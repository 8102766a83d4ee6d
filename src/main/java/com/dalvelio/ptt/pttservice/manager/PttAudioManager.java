/*
 * Coordinates one microphone recorder and a list of prioritized audio players, so that recording
 * pauses playback and only the highest-priority player is resumed afterwards. The player list and
 * the recorder are shared state guarded by lock, and the recorder's timer thread takes the same
 * lock. Completions, failures and over-long recordings are posted as AudioEvent through
 * triggerEvent and handled in onEventMainThread, which removes the finished handler and resumes
 * the next one. doOnStart must run first, or those events are never received. PttManager's media
 * lock is taken before a player resumes or a recording starts, and released as handlers pause,
 * finish or stop.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import com.dalvelio.ptt.pttservice.event.AudioEvent;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PttAudioManager extends BaseManager {

    /**
     * Priority values passed as type: a higher value wins in getPriorityPlayerHandler, so PLAYBACK
     * (1) outranks BURST (0).
     */
    public static final int BURST=0;
    public static final int PLAYBACK=1;

    /**
     * Eagerly created singleton; event registration and unregistration always use this instance,
     * not whichever object is running.
     */
    private static PttAudioManager inst = new PttAudioManager();

    private Logger  logger = Logger.getLogger(PttAudioManager.class);
    // audio
    private  AudioRecorderHandler audioRecorderHandler;

    /**
     * Guards audioPlayerList and audioRecorderHandler across the main thread, callers and the
     * recorder's Timer thread.
     */
    private Object lock = new Object();
    /**
     * Handlers stay here while paused; they leave only through removePlayerHandler, normally after
     * an AUDIO_PLAY_FINISHED event.
     */
    private ArrayList<AudioPlayerHandler> audioPlayerList = new ArrayList<>();

    public PttAudioManager() {
        logger.v("creating PttAudioManager");
    }

    public static PttAudioManager instance() {
        return inst;
    }

    @Override
    public void doOnStart() {
        // Skips registering a second time, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(inst)) {
            EventBus.getDefault().register(inst, 300);
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        EventBus.getDefault().unregister(inst);
    }

    /**
     * Each event first releases the media lock, then tidies up and lets the best waiting player
     * continue.
     */
    public void onEventMainThread(AudioEvent audioEvent) {
        switch (audioEvent.getEvent()) {
            // created identifies which handler finished, since several may share one path or
            // priority.
            case AUDIO_PLAY_FINISHED: {
                PttManager.instance().mediaUnlock();
                onPlayerFinished(audioEvent.getCreated());
            } break;
            // Recording errors and over-long recordings end the same way: the recorder is stopped
            // and playback may resume.
            case AUDIO_RECORD_ERROR: {
                PttManager.instance().mediaUnlock();
                onRecordError();
                resumePlayerHandler();
            } break;
            case AUDIO_RECORD_TOO_LONG: {
                PttManager.instance().mediaUnlock();
                onRecordTooLong();
                resumePlayerHandler();
            } break;
            default: {
            } break;
        }
    }


    /**
     * Removing before resuming matters: otherwise the finished handler could still be chosen as
     * the highest-priority player.
     */
    private void onPlayerFinished(long created) {
        logger.v("onPlayerFinished");
        removePlayerHandler(created);
        resumePlayerHandler();
    }

    private void onRecordError() {
        logger.e("onRecordError");
        stopRecord();
    }

    private void onRecordTooLong() {
        logger.e("onRecordTooLong");
        stopRecord();
    }

    /**
     * Matches by creation time and removes only the first match; stop releases its MediaPlayer and
     * calls its listener's onStop.
     */
    private void removePlayerHandler(long created){
        synchronized (lock) {
            Iterator<AudioPlayerHandler> iter = audioPlayerList.iterator();
            while (iter.hasNext()) {
                AudioPlayerHandler audioPlayerHandler = iter.next();
                if (created == audioPlayerHandler.getCreated()) {
                    audioPlayerHandler.stop();
                    iter.remove();
                    logger.v("removePlayerHandler");
                    return;
                }
            }
            // Reached only when no handler matched; a successful removal returns without
            // unlocking.
            PttManager.instance().mediaUnlock();
        }
    }

    /**
     * Unlike the creation-time variant, this removes every handler of the given priority and
     * always unlocks.
     */
    private void removePlayerHandler(int type){
        synchronized (lock) {
            Iterator<AudioPlayerHandler> iter = audioPlayerList.iterator();
            while (iter.hasNext()) {
                AudioPlayerHandler audioPlayerHandler = iter.next();
                if (type == audioPlayerHandler.getProirity()) {
                    audioPlayerHandler.stop();
                    iter.remove();
                    logger.v("removePlayerHandler");
                }
            }
            PttManager.instance().mediaUnlock();
        }
    }

    /**
     * Removes nothing itself: it posts a finish event for the first handler with this path, and
     * onEventMainThread removes it later.
     */
    private void finishPlayerHandler(String path){
        if (path!= null){
            synchronized (lock) {
                Iterator<AudioPlayerHandler> iter = audioPlayerList.iterator();
                while (iter.hasNext()) {
                    AudioPlayerHandler audioPlayerHandler = iter.next();
                    if (path.equals(audioPlayerHandler.getAudioPath())) {
                        triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,audioPlayerHandler.getCreated()));
                        logger.v("finishPlayerHandler");
                        return;
                    }
                }
            }
        }
        // Reached for a null path or when no handler plays that path.
        PttManager.instance().mediaUnlock();
    }

    private void finishPlayerHandler(int type) {
        synchronized (lock) {
            // A copy: posted on the main thread, each finish event removes its handler at once.
            Iterator<AudioPlayerHandler> iter = new ArrayList<AudioPlayerHandler>(audioPlayerList).iterator();
            while (iter.hasNext()) {
                AudioPlayerHandler audioPlayerHandler = iter.next();
                if (type == audioPlayerHandler.getProirity()) {
                    // Posts a finish event for every handler of this type.
                    triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,audioPlayerHandler.getCreated()));
                    logger.v("finishPlayerHandler");
                }
            }
            PttManager.instance().mediaUnlock();
        }
    }

    /**
     * Pauses every handler, not only the active one; each stays in the list and can be resumed
     * later.
     */
    public void pausePlayerHandler() {
        synchronized (lock) {
            Iterator<AudioPlayerHandler> iter = audioPlayerList.iterator();
            while (iter.hasNext()) {
                AudioPlayerHandler audioPlayerHandler = iter.next();
                audioPlayerHandler.pause();
            }
            PttManager.instance().mediaUnlock();
        }
    }

    /**
     * Picks the highest priority; on a tie the earlier-created handler wins. Example: BURST
     * created at 100, PLAYBACK at 300 and PLAYBACK at 200 give the PLAYBACK created at 200.
     * Callers must hold lock; null means the list is empty.
     */
    private AudioPlayerHandler getPriorityPlayerHandler(){
        AudioPlayerHandler resumePlayerHandler = null;
        Iterator<AudioPlayerHandler> iter = audioPlayerList.iterator();
        while (iter.hasNext()) {
            AudioPlayerHandler audioPlayerHandler = iter.next();
            if (resumePlayerHandler == null) {
                resumePlayerHandler = audioPlayerHandler;
            } else if (audioPlayerHandler.getProirity() > resumePlayerHandler.getProirity()) {
                resumePlayerHandler = audioPlayerHandler;
            } else if (audioPlayerHandler.getProirity() == resumePlayerHandler.getProirity()) {
                if (audioPlayerHandler.getCreated() < resumePlayerHandler.getCreated()) {
                    resumePlayerHandler = audioPlayerHandler;
                }
            }
        }
        return resumePlayerHandler;
    }

    /**
     * Only the chosen handler is resumed; any others stay as they were.
     */
    public void resumePlayerHandler() {
        synchronized (lock) {
            AudioPlayerHandler resumePlayerHandler = getPriorityPlayerHandler();
            if(resumePlayerHandler!=null) {
                PttManager.instance().mediaLock();
                resumePlayerHandler.resume();
            }
        }
    }

    private void addPlayerHandler(AudioPlayerHandler audioPlayerHandler){
        if (audioPlayerHandler != null){
            synchronized (lock){
                audioPlayerList.add(audioPlayerHandler);
            }
        }
    }

    /**
     * The MediaPlayer is created right away in the handler's constructor, before the handler joins
     * the list.
     */
    public void startPlay(String path, int type, AudioListener audioListener) {
        logger.v("startPlay");
        AudioPlayerHandler audioPlayerHandler = new AudioPlayerHandler(path, type, audioListener);
        addPlayerHandler(audioPlayerHandler);
        PttManager.instance().burstRelease();
        // While a recording runs, the new handler is paused along with the rest and waits for
        // stopRecord to resume it.
        if (isRecording()) {
            pausePlayerHandler();
        } else {
            resumePlayerHandler();
        }
    }

    public void stopPlay(int type) {
        logger.v("stopPlay type " + type);
        finishPlayerHandler(type);
    }

    public void stopPlay(String path) {
        logger.v("stopPlay path "+path);
        finishPlayerHandler(path);
    }

    /**
     * Players are paused before the media lock is taken, so playback never overlaps the recording.
     */
    public void startRecord(String path, MediaRecorder.OnErrorListener onErrorListener, MediaRecorder.OnInfoListener onInfoListener) {
        logger.v("startRecord");
        pausePlayerHandler();
        PttManager.instance().mediaLock();
        synchronized (lock) {
            // Only one recorder exists at a time; an older one is stopped and released before the
            // microphone is reopened.
            if (audioRecorderHandler != null) {
                audioRecorderHandler.stop();
            }
            audioRecorderHandler = new AudioRecorderHandler(path,onErrorListener,onInfoListener);
            audioRecorderHandler.start();
        }
    }

    /**
     * Safe to call with no recording: the media lock is still released and the best waiting player
     * resumed.
     */
    public void stopRecord() {
        logger.v("stopRecord");
        synchronized (lock) {
            if (audioRecorderHandler != null) {
                audioRecorderHandler.stop();
                audioRecorderHandler = null;
            }
        }
        PttManager.instance().mediaUnlock();
        resumePlayerHandler();
    }

    /**
     * Whole seconds of the current recording, or 0 when nothing is recording.
     */
    public int getRecordTime() {
        synchronized (lock) {
            int recordTime = 0;
            if (audioRecorderHandler != null) {
                recordTime = audioRecorderHandler.getRecordTime();
            }
            return recordTime;
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            if(audioRecorderHandler == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            Iterator<AudioPlayerHandler> iter = audioPlayerList.iterator();
            while (iter.hasNext()) {
                AudioPlayerHandler audioPlayerHandler = iter.next();
                if (audioPlayerHandler.isPlaying()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Playback is refused during recording, and otherwise only when type is strictly above the
     * current top priority. Example: top handler BURST (0) and type PLAYBACK (1) gives true; an
     * equal type gives false. Calling isRecording inside the lock is fine because Java monitors
     * are reentrant.
     */
    public boolean isAllowPlay(int type) {
        synchronized (lock) {
            if(isRecording()) {
                return false;
            } else {
                AudioPlayerHandler playerHandler = getPriorityPlayerHandler();
                if (playerHandler == null || playerHandler.getProirity() < type) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Returns an empty string, not null, when no recording is active.
     */
    public String getRecordPath(){
        synchronized (lock) {
            String path = "";
            if (audioRecorderHandler != null) {
                path = audioRecorderHandler.getAudioPath();
            }
            return path;
        }
    }

    /**
     * Empty unless the highest-priority handler is actually playing; a paused top handler also
     * yields an empty string.
     */
    public String getPlayPath(){
        synchronized (lock) {
            String path = "";
            AudioPlayerHandler playerHandler = getPriorityPlayerHandler();
            if(playerHandler!=null && playerHandler.isPlaying()){
                path = playerHandler.getAudioPath();
            }
            return path;
        }
    }

    /**
     * Wraps one MediaRecorder plus a 100 ms Timer that counts elapsed time; start must follow
     * construction, and stop releases both.
     */
    private class AudioRecorderHandler {

        private String audioPath = null;
        private MediaRecorder mediaRecorder = null;
        private int recordTime = 0;
        private Timer timer;
        private MediaRecorder.OnErrorListener onErrorListener;
        private MediaRecorder.OnInfoListener onInfoListener;

        public AudioRecorderHandler(String audioPath, MediaRecorder.OnErrorListener onErrorListener, MediaRecorder.OnInfoListener onInfoListener) {
            // Counting starts at 500 ms, so getRecordTime turns over to 1 s after five ticks (500
            // + 5 × 100 = 1000).
            recordTime = 500;
            this.audioPath = audioPath;
            this.onErrorListener = onErrorListener;
            this.onInfoListener = onInfoListener;

            timer = new Timer();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: audio source, then output format, then encoder,
            // then output file, all before prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The recorder's own 60000 ms limit raises MAX_DURATION_REACHED through the info
            // listener, alongside the timer check in start.
            mediaRecorder.setMaxDuration(60000);
            mediaRecorder.setOutputFile(audioPath);
            // A caller's listener replaces the default, so the AUDIO_RECORD_ERROR event is posted
            // only when none was supplied.
            if (onErrorListener != null) {
                mediaRecorder.setOnErrorListener(onErrorListener);
            } else {
                mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        logger.v("AudioRecorderHandler onError what "+what);
                        triggerEvent(new AudioEvent (AudioEvent.Event.AUDIO_RECORD_ERROR));
                    }
                });
            }
            // Without a caller listener, either the duration or the file-size limit becomes
            // AUDIO_RECORD_TOO_LONG.
            if (onInfoListener != null) {
                mediaRecorder.setOnInfoListener(onInfoListener);
            } else {
                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        logger.v("AudioRecorderHandler onInfo what " + what);
                        switch (what) {
                            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: {
                                triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_RECORD_TOO_LONG));
                            } break;
                        }
                    }
                });
            }
        }

        /**
         * If prepare or start throws, the timer is never scheduled and the failure is reported
         * like a recorder error, which leads onEventMainThread to stopRecord.
         */
        public void start() {
            try {
                logger.v("AudioRecorderHandler start");
                mediaRecorder.prepare();
                mediaRecorder.start();

                // The first tick comes after 100 ms and then every 100 ms. The limit is reached on
                // tick 595 (500 + 595 × 100 = 60000), and the report repeats on every later tick
                // until stop cancels the timer.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logger.v("onRecordTimerTick");
                        synchronized (lock){
                            recordTime += 100;
                            if (recordTime >= 60000) {
                                if (onInfoListener != null){
                                    onInfoListener.onInfo(mediaRecorder,MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,0);
                                } else{
                                    triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_RECORD_TOO_LONG));
                                }
                            }
                        }
                    }
                }, 100, 100);
            } catch (Exception e) {
                logger.v(e.getMessage());
                if (onErrorListener != null) {
                    onErrorListener.onError(mediaRecorder,MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN,0);
                } else {
                    triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_RECORD_ERROR));
                }
            }
        }

        /**
         * timer is cancelled before the recorder stops, so no tick reports an over-long recording
         * while it is being released.
         */
        public void stop() {
            try {
                logger.v("AudioRecorderHandler stop");
                if (mediaRecorder != null) {
                    timer.cancel();
                    timer = null;
                    logger.v("AudioRecorderHandler stop timer.cance");
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    logger.v("AudioRecorderHandler stop mediaRecorder.stop");
                }
            } catch (Exception e) {
                logger.v(e.getMessage());
                // After a failed stop the recorder is still released and the field cleared, so
                // the microphone is freed and later stop and amplitude calls skip it.
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        /**
         * Reads the peak level since the previous call, or 0 when no recorder exists; a failure is
         * posted as a recording error.
         */
        public int getAmplitude() {
            int amplitude = 0;
            try {
                if (mediaRecorder != null) {
                    amplitude = mediaRecorder.getMaxAmplitude();
                }
            } catch (Exception e) {
                logger.v(e.getMessage());
                triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_RECORD_ERROR));
            }
            return amplitude;
        }

        /**
         * Integer division truncates: 10500 ms gives 10.
         */
        public int getRecordTime() {
            return recordTime/1000;
        }

        public String getAudioPath() {
            return audioPath;
        }
    }

    /**
     * One playable file with its priority and creation time; its MediaPlayer persists across pause
     * and resume until stop releases it.
     */
    private class AudioPlayerHandler {

        private String audioPath = null;
        private MediaPlayer mediaPlayer = null;
        private int proirity = 0;
        private AudioListener audioListener = null;
        private boolean isLoop = false;
        /**
         * Field initializers run before the constructor body, so the completion listener and the
         * catch block already see the final creation time.
         */
        private long created = System.currentTimeMillis();

        public boolean isLoop() {
            return isLoop;
        }

        public void setIsLoop(boolean loop) {
            isLoop = loop;
        }

        public String getAudioPath() {
            return audioPath;
        }

        public AudioListener getAudioListener() {
            return audioListener;
        }

        public int getProirity() {
            return proirity;
        }

        public long getCreated() {
            return created;
        }

        /**
         * Any failure while creating the player is turned into a finish event, so the handler is
         * later removed rather than blocking the list.
         */
        public AudioPlayerHandler(String audioPath, int proirity, AudioListener audioListener) {
            this.audioPath = audioPath;
            this.proirity = proirity;
            this.audioListener = audioListener;
            try {
                // MediaPlayer.create returns null when the file cannot be prepared; the next call
                // then throws and lands in the catch block.
                this.mediaPlayer = MediaPlayer.create(ctx, Uri.fromFile(new File(this.audioPath)));
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,created));
                        logger.v("MediaPlayer onCompletion");
                    }
                });
            } catch (Exception e) {
                logger.e(e.getMessage());
                triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,created));
            }
        }

        public void start() {
            try {
                logger.v("start audioPath "+audioPath);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } catch (Exception e) {
                logger.e(e.getMessage());
                triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,created));
            }
        }

        /**
         * Continues from the paused position; a released or missing player throws, which is
         * reported as finished.
         */
        public void resume() {
            try {
                logger.v("resume audioPath "+audioPath);
                mediaPlayer.start();
            } catch (Exception e) {
                logger.e(e.getMessage());
                triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,created));
            }
        }

        /**
         * Only a playing player is paused, so pausing an already paused or completed player does
         * nothing.
         */
        public void pause() {
            try {
                logger.v("pause audioPath "+audioPath);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                logger.e(e.getMessage());
                triggerEvent(new AudioEvent(AudioEvent.Event.AUDIO_PLAY_FINISHED,created));
            }
        }

        /**
         * Clearing the fields makes a second stop a no-op: the player is released once and onStop
         * fires at most once.
         */
        public void stop() {
            logger.v("stop audioPath "+audioPath);
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (audioListener != null) {
                    audioListener.onStop();
                    audioListener = null;
                }
            } catch (Exception e) {
                logger.e(e.getMessage());
            }
        }

        public boolean isPlaying() {
            logger.v("isPlaying audioPath "+audioPath);
            // a player that could not be created plays nothing
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }
    }

    /**
     * Told through onStop when its player is stopped and removed, whether by completion, failure
     * or a stopPlay call.
     */
    public interface AudioListener {
        public void onStop();
    }
}
