package com.melvabex.bthandmic.core;

/**
 * G.711 A-law, the hand-mic's voice coding.
 */
public class G711 {
    // A-law byte to 16-bit linear PCM (ITU-T G.711)
    public static int alaw2linear(byte alaw) {
        int a = (alaw ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int seg = (a & 0x70) >> 4;
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= seg - 1;
        }
        return (a & 0x80) != 0 ? t : -t;
    }
}
