package com.melvabex.bthandmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.manager.PttManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BtHandMicTest {
    private static final String G1 = "sip:9001@poc.example";
    private final ServiceHost host = new ServiceHost();
    private final PttManager ptt = PttManager.instance();
    private final Object core = ReflectionHelpers.getStaticField(BtHandMicManager.class, "btHandMicCore");

    @After
    public void tearDown() throws InterruptedException {
        AppXSdkJni.instance().leave(G1, "13800000002");
        host.stop();
        // The core's thread, then any link reader it started while it ended, finish before the
        // next test's core starts: a late reader's socket error would reach that core.
        for (String name : new String[] {"$CoreThread", "$ReadThread"}) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().endsWith("BtHandMicCore" + name)) {
                    thread.join(10000);
                }
            }
        }
    }

    /** A key packet of the hand-mic's SPP protocol: head, escaped body, tail. */
    static byte[] keyPacket(byte key) {
        return packet((byte) 0xb0, (byte) 0xb1, key);
    }

    /** A one-byte packet of the hand-mic's SPP protocol. */
    static byte[] packet(byte mainCmd, byte subCmd, byte data) {
        byte[] body = {8, 0, mainCmd, subCmd, (byte) 0x80, 1, 0, data, 0, 0};
        int sum = 0;
        for (int i = 0; i < body.length - 2; i++) {
            sum += body[i] & 0xff;
        }
        body[8] = (byte) sum;
        body[9] = (byte) (sum >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x06);
        for (byte b : body) {
            if (b == 0x06 || b == 0x07 || b == 0x08) {
                out.write(0x08);
                out.write(b + 8);
            } else {
                out.write(b);
            }
        }
        out.write(0x07);
        return out.toByteArray();
    }

    /** A WL- hand-mic bonded and connected for headset and A2DP, the user logged in; the mic's side of the SPP link once its handshake is read. */
    OutputStream connect(String handshake) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice mic = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(mic).setName("WL-200");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(mic));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(mic);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(mic, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);

        host.startLoggedIn("13800000001", "123456");
        ServiceHost.waitFor(() -> ServiceHost.attached(G1));
        AppXSdkJni.instance().join(G1, "13800000002");

        ServiceHost.waitFor(() -> ReflectionHelpers.getField(core, "bluetoothSocket") != null);
        BluetoothSocket socket = ReflectionHelpers.getField(core, "bluetoothSocket");
        OutputStream mic2phone = shadowOf(socket).getInputStreamFeeder();
        mic2phone.write(handshake.getBytes());
        mic2phone.flush();
        ServiceHost.waitFor(() -> ReflectionHelpers.getField(core, "handMicVersion").equals(handshake.substring(5)));
        return mic2phone;
    }

    @Test
    public void aBondedHandMicsPttKeyTalks() throws Exception {
        OutputStream mic2phone = connect("@@VL-V200 V1.0");
        mic2phone.write(keyPacket((byte) 0xe0));
        mic2phone.flush();
        ServiceHost.waitFor(() -> ptt.getActiveCall(G1).getBurstStatus() == PttConstant.TALKING);
        mic2phone.write(keyPacket((byte) 0xe1));
        mic2phone.flush();
        ServiceHost.waitFor(() -> ptt.getActiveCall(G1).getBurstStatus() == PttConstant.IDLE);
        assertEquals(false, ptt.isBurstClick());

        // a phone call takes the hand-mic off, and its end brings it back
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ServiceHost.idle();
        assertFalse(BtHandMicManager.isStart());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ServiceHost.idle();
        assertTrue(BtHandMicManager.isStart());
    }

    @Test
    public void theHandMicsVolumeLevelAndKeysSetThePhonesVolumeAndTheMicHearsOfIt() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        OutputStream mic2phone = connect("@@VL-V200 V1.0");
        InputStream phone2mic = shadowOf((BluetoothSocket) ReflectionHelpers.getField(core, "bluetoothSocket")).getOutputStreamSink();
        // level 3 of 8, then one step up, on a music volume of 15 steps; the mic is told level 4
        mic2phone.write(packet((byte) 0xb0, (byte) 0xb2, (byte) 3));
        mic2phone.write(packet((byte) 0xc0, (byte) 0xc1, (byte) 0xe3));
        mic2phone.flush();
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        ServiceHost.waitFor(() -> {
            try {
                while (phone2mic.available() > 0) {
                    told.write(phone2mic.read());
                }
                return told.toString("ISO-8859-1").contains("\u00a0\u00a6\u0080\u0001\u0000\u0004");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anOldFirmwareHandMicTalksOnceTheSystemConnectsSco() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        OutputStream mic2phone = connect("@@VL-V100 V1.0");
        // the SCO action of today's platforms, then the one older platforms send
        for (String scoAction : new String[] {AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED}) {
            mic2phone.write(keyPacket((byte) 0xe0));
            mic2phone.flush();
            ServiceHost.waitFor(audio::isBluetoothScoOn);
            host.app.sendBroadcast(new Intent(scoAction)
                    .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
            ServiceHost.waitFor(() -> ptt.getActiveCall(G1).getBurstStatus() == PttConstant.TALKING);
            mic2phone.write(keyPacket((byte) 0xe1));
            mic2phone.flush();
            ServiceHost.waitFor(() -> ptt.getActiveCall(G1).getBurstStatus() == PttConstant.IDLE);
        }
    }
}
