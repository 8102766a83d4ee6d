package com.melvabex.bthandmic;

/**
 * A voice source like AudioRecord, fed by the Bluetooth hand-mic.
 */
public interface BtHandMicAudioRecord {
    void create();

    void release();

    void startRecording();

    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    // a negative count ends the record loop
    int read(byte[] audioData, int offsetInBytes, int sizeInBytes);

    void openScoAudio();

    void closeScoAudio();
}
