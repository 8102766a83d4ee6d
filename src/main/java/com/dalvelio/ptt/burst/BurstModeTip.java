/*
 * Drives the push-to-talk floor state for a tip mode: each floor event and audio callback moves
 * burstState among IDLE, TALK and LISTEN, starting or stopping the recorder and player and giving
 * a tone and vibration. The grant, taken, deny, revoke, release and idle tones are skipped while
 * the Bluetooth SPP link is connected; the message tone is not. A typical turn: request opens the
 * recorder, grant sets TALK, the first recorded buffer plays the grant tone and is not sent, later
 * buffers go to pcmDataNotify, and release returns to IDLE.
 */
package com.dalvelio.ptt.burst;

import com.dalvelio.ptt.audio.AppXAudioManager;
import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicManager;

public class BurstModeTip extends BurstMode {

    private Logger logger = Logger.getLogger(BurstModeTip.class);

    /**
     * Set by grant and consumed by the next onReadDataNotification; idle, release and media in
     * IDLE clear it so a stale grant tone is not played.
     */
    private boolean grantTonePlay;

    public BurstModeTip(BurstManager burstManager, boolean vibratorSwitch) {
        super(burstManager, vibratorSwitch);
        grantTonePlay = false;
    }

    /**
     * Acts only when not already IDLE and the session matches ownSessionId. From TALK it stops the
     * recorder and gives the idle tip at once; from any other state it sets delayPlay so the
     * current speaker's audio keeps playing and onWriteDataNotification gives the tip later.
     */
    @Override
    public synchronized void idle(int sessionId) {

        logger.v("idle burstState: " + burstState);

        if (BurstState.IDLE != burstState) {
            if (ownSessionId == sessionId) {
                if (BurstState.TALK == burstState) {
                    //关闭麦克风
                    audioManager.stopVoiceRecorder();
                    //播放idle音
                    if (!burstManager.isBluetoothSppConnect()) {
                        audioManager.startTonePlayer(AppXAudioManager.TONE_IDLE);
                    }
                    //不需要播放granttone了
                    grantTonePlay = false;
                    //震动
                    startVibrate(100);
                    BtHandMicManager.burstIdle();
                } else {
                    //继续播放说话人的声音
                    delayPlay = true;
                }
                burstState = BurstState.IDLE;
            }
        }

    }

    /**
     * Takes TALK from any state and adopts the session; the player is stopped first only when
     * LISTEN. The grant tone waits for the next recorder buffer because request has already opened
     * the recorder.
     */
    @Override
    public synchronized void grant(int sessionId) {

        logger.v("grant burstState: " + burstState);

        if (BurstState.LISTEN == burstState) {
            stopPlayer();
        }
        startVibrate(100);
        burstState = BurstState.TALK;
        grantTonePlay = true;
        ownSessionId = sessionId;

    }

    /**
     * Ignored while TALK. From IDLE or LISTEN it switches to LISTEN and adopts the session, so a
     * repeated taken restarts the player and replays the tone.
     */
    @Override
    public synchronized void taken(int sessionId) {

        logger.v("taken burstState: " + burstState);

        //如果被其余人抢麦，则播放taken音
        if (BurstState.TALK != burstState) {
            burstState = BurstState.LISTEN;
            startPlayer();
            startVibrate(100);
            if (!burstManager.isBluetoothSppConnect()) {
                audioManager.startTonePlayer(AppXAudioManager.TONE_TAKEN);
            }
            ownSessionId = sessionId;
        }

    }

    /**
     * Only undoes the request's recorder and hand mic; burstState is not changed. The 500
     * vibration marks the failure, against 100 for normal tips.
     */
    @Override
    public synchronized void deny(int sessionId) {

        logger.v("deny burstState: " + burstState);

        if (BurstState.LISTEN != burstState) {
            //请求发言失败
            //关闭麦克风
            audioManager.stopVoiceRecorder();
            BtHandMicManager.burstIdle();
            //播放deny音
            if (!burstManager.isBluetoothSppConnect()) {
                audioManager.startTonePlayer(AppXAudioManager.TONE_DENY);
            }
            //震动
            startVibrate(500);
        }

    }

    /**
     * Only a TALK burst of the owning session is revoked; any other state or session leaves
     * everything as is.
     */
    @Override
    public synchronized void revoke(int sessionId) {

        logger.v("revoke burstState: " + burstState);


        if (ownSessionId == sessionId) {
            if (BurstState.TALK == burstState) {
                //关闭麦克风
                audioManager.stopVoiceRecorder();
                BtHandMicManager.burstIdle();
                //播放revoke音
                if (!burstManager.isBluetoothSppConnect()) {
                    audioManager.startTonePlayer(AppXAudioManager.TONE_REVOKE);
                }
                //震动
                startVibrate(500);

                burstState = BurstState.IDLE;
            }
        }

    }

    /**
     * Only opens the recorder; burstState stays unchanged until grant or deny arrives.
     */
    @Override
    public synchronized void request(int sessionId) {

        logger.v("request burstState: " + burstState);

        //打开麦克风
        audioManager.startVoiceRecorder(burstManager.getAudioSource());

    }

    /**
     * The recorder stop and grant-tone reset happen in every state; the tone, vibration and move
     * to IDLE only when leaving TALK.
     */
    @Override
    public synchronized void release(int sessionId) {

        logger.v("release burstState: " + burstState);

        //关闭麦克风
        audioManager.stopVoiceRecorder();
        //完成不需要再grant了
        grantTonePlay = false;

        if (BurstState.TALK == burstState) {
            //说话
            //播放release音
            if (!burstManager.isBluetoothSppConnect()) {
                audioManager.startTonePlayer(AppXAudioManager.TONE_RELEASE);
            }
            //震动
            startVibrate(100);

            burstState = BurstState.IDLE;
        } else if (BurstState.IDLE == burstState) {
        }

    }

    /**
     * Not synchronized, so burstState is read without the lock; the tone plays only in IDLE and
     * ignores the Bluetooth SPP check.
     */
    @Override
    public void message(int sessionId) {

        //收到的信息不是正在说话人的信息，播放鸣音
        if (BurstState.IDLE == burstState) {
            audioManager.startTonePlayer(AppXAudioManager.TONE_MESSAGE);
            startVibrate(100);
        }

    }

    /**
     * LISTEN: a new session restarts the player and tip before adopting it, then audio goes
     * through the inherited writeVoice. IDLE: switches to LISTEN and writes through audioManager
     * directly. TALK: the packet is dropped.
     */
    @Override
    public synchronized void media(int sessionId, byte[] data, int len) {

        if (BurstState.LISTEN == burstState) {
            //收听
            if (ownSessionId != sessionId) {
                startPlayer();
                //播放taken音
                if (!burstManager.isBluetoothSppConnect()) {
                    audioManager.startTonePlayer(AppXAudioManager.TONE_TAKEN);
                }
                startVibrate(100);
                ownSessionId = sessionId;
            }
            writeVoice(data, len);
        } else if (BurstState.IDLE == burstState) {
            //空闲
            //关闭麦克风
            audioManager.stopVoiceRecorder();
            //阻止播放grant音
            grantTonePlay = false;
            startPlayer();
            //播放taken音
            if (!burstManager.isBluetoothSppConnect()) {
                audioManager.startTonePlayer(AppXAudioManager.TONE_TAKEN);
            }
            startVibrate(100);
            ownSessionId = sessionId;
            burstState = BurstState.LISTEN;
            audioManager.writeVoice(data, len);
        }

    }

    /**
     * Finishes a deferred idle: in IDLE with delayPlay set it stops the player and gives the idle
     * tip; in TALK it stops any leftover playback.
     */
    @Override
    public synchronized void onWriteDataNotification() {

        if (BurstState.IDLE == burstState) {
            if (delayPlay) {
                stopPlayer();
                //播放idle音
                if (!burstManager.isBluetoothSppConnect()) {
                    audioManager.startTonePlayer(AppXAudioManager.TONE_IDLE);
                }
                startVibrate(100);
                BtHandMicManager.burstIdle();
            }
        } else if (BurstState.TALK == burstState) {
            stopPlayer();
        }

    }

    /**
     * A buffer that triggers the grant tone is discarded, not sent, so the first buffer after
     * grant never reaches pcmDataNotify.
     */
    @Override
    public synchronized void onReadDataNotification(byte[] recordData, int recordDataLen) {

        //grant 提示音
        if (grantTonePlay) {
            //播放grant音
            if (!burstManager.isBluetoothSppConnect()) {
                audioManager.startTonePlayer(AppXAudioManager.TONE_GRANT);
            }
            grantTonePlay = false;
        } else if (BurstState.TALK == burstState) {

            //提示音播放状态不为1时才上报录音数据
            if (1 != audioManager.getTonePlayerState()) {
                burstManager.pcmDataNotify(ownSessionId, recordData, recordDataLen);
            }
        }

    }

    /**
     * Nothing to do here; tones need no follow-up in this mode.
     */
    @Override
    public void onTonePlayerCompletion() {

    }

    @Override
    public void onRingPlayerCompletion() {

    }


}
