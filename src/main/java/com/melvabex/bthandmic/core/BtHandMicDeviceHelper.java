/*
 * Finds paired Bluetooth devices whose names contain "VL-100" or "WL-", connects or disconnects
 * them on the headset and A2DP profiles, and opens or closes the voice audio path to them. init()
 * must run first: it requests both profile proxies, which arrive asynchronously in
 * serviceListener, and the device-level calls skip any profile whose proxy field is still null.
 * The bitmask profileConntected records which proxies are bound, and ACTION_PROFILE_CONNECTED is
 * broadcast to this app's package once both are. Hidden profile methods are reached by reflection,
 * and the audio path depends on the mode read from BtHandMicConfigSp: 1 uses AudioManager SCO, 2
 * uses the headset proxy's own audio calls.
 */
package com.melvabex.bthandmic.core;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class BtHandMicDeviceHelper
{
	private Logger logger = Logger.getLogger(BtHandMicDeviceHelper.class);

	private Context context = null;

	private AudioManager audioManager = null;

	private BluetoothA2dp bluetoothA2dp = null;

	private BluetoothHeadset bluetoothHeadset = null;

	private TelephonyManager telephonyManager = null;

	private static final String DEV_NAME = "VL-100";

	private static final String DEV_WL = "WL-";

	/**
	 * Bitmask of bound proxies that uses the profile constants HEADSET (1) and A2DP (2) as bits,
	 * so 3 means both are bound.
	 */
	private int profileConntected = 0;

	/**
	 * Matches only when both proxies are bound.
	 */
	private static final int PROFILE_CONNECTED = BluetoothProfile.HEADSET | BluetoothProfile.A2DP;

	/**
	 * Sent only when the mask reaches both bits, and restricted by setPackage to this app's
	 * receivers.
	 */
	public static final String ACTION_PROFILE_CONNECTED = "com.melvabex.bthandmic.action.PROFILE_CONNECTED";
	/**
	 * Sent on every proxy loss, even when the other proxy is still bound.
	 */
	public static final String ACTION_PROFILE_DISCONNECTED = "com.melvabex.bthandmic.action.PROFILE_DISCONNECTED";

	/**
	 * Example: "WL-12" and "My VL-100" match, "VL-10" does not; callers check for a null name
	 * first because contains would throw on it.
	 */
	private boolean isWLDevice(String deviceName)
	{
		return deviceName.contains(DEV_NAME) || deviceName.contains(DEV_WL);
	}

	/**
	 * Shared by both getProfileProxy requests in init, so each callback branches on which profile
	 * arrived.
	 */
	private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener()
	{
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			logger.v("onServiceConnected profile: " + profile);
			if (profile == BluetoothProfile.HEADSET)
			{
				bluetoothHeadset = (BluetoothHeadset) proxy;
				profileConntected |= BluetoothProfile.HEADSET;
			} else if (profile == BluetoothProfile.A2DP)
			{
				bluetoothA2dp = (BluetoothA2dp) proxy;
				profileConntected |= BluetoothProfile.A2DP;
			}

			// Example: HEADSET arrives first and gives mask 1, so no broadcast; A2DP then makes it
			// 3 and the broadcast goes out. If init already held one proxy, its bit was set there,
			// so a single callback completes the mask.
			if (profileConntected == PROFILE_CONNECTED)
			{
				Intent intent = new Intent(ACTION_PROFILE_CONNECTED);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}

		@Override
		public void onServiceDisconnected(int profile)
		{
			logger.v("on service disconnected, profile: " + profile);
			if (profile == BluetoothProfile.HEADSET)
			{
				bluetoothHeadset = null;
				// Clears only this profile's bit, so the mask drops from 3 to 2 or 1 and
				// isProfileConnected turns false.
				profileConntected &= ~BluetoothProfile.HEADSET;
			} else if (profile == BluetoothProfile.A2DP)
			{
				bluetoothA2dp = null;
				profileConntected &= ~BluetoothProfile.A2DP;
			}

			Intent intent = new Intent(ACTION_PROFILE_DISCONNECTED);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	};

	/**
	 * Only stores the context and fetches the telephony and audio services; no Bluetooth work
	 * starts until init.
	 */
	public BtHandMicDeviceHelper(Context context)
	{
		this.context = context;
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void init()
	{
		logger.v("start bt headset process");
		// Reset so stale bits from an earlier session don't count; proxies still held get their
		// bits back in the else branches below.
		profileConntected = 0;
		if (bluetoothHeadset == null)
		{
			logger.v("bluetoothHeadset is null");
			BluetoothAdapter.getDefaultAdapter().getProfileProxy(
					context.getApplicationContext(), serviceListener,
					BluetoothProfile.HEADSET);
		} else
		{
			profileConntected |= BluetoothProfile.HEADSET;
		}

		if (bluetoothA2dp == null)
		{
			logger.v("bluetoothA2dp is null");
			BluetoothAdapter.getDefaultAdapter().getProfileProxy(
					context.getApplicationContext(), serviceListener,
					BluetoothProfile.A2DP);
		} else
		{
			profileConntected |= BluetoothProfile.A2DP;
		}
	}

	/**
	 * Closes and nulls each proxy so a later init requests fresh ones; the mask is cleared here
	 * without waiting for any listener callback.
	 */
	public void shutdown()
	{
		logger.v("close bt headset process");
		if (bluetoothHeadset != null)
		{
			logger.v("bluetoothHeadset is not null");
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(
					BluetoothProfile.HEADSET, bluetoothHeadset);
			bluetoothHeadset = null;
		}

		if (bluetoothA2dp != null)
		{
			logger.v("bluetoothA2dp is not null");
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(
					BluetoothProfile.A2DP, bluetoothA2dp);
			bluetoothA2dp = null;
		}

		profileConntected = 0;
	}

	/**
	 * Reports only that both proxies are bound, not that any device is linked; see
	 * isDeviceConnected for that.
	 */
	public boolean isProfileConnected()
	{
		return profileConntected == PROFILE_CONNECTED;
	}

	public boolean isDeviceConnected()
	{
		return isHeadsetConnected() && isA2dpConnected();
	}

	/**
	 * Exclusive or: true when exactly one of the two profiles has a matching device, e.g. headset
	 * linked and A2DP not.
	 */
	public boolean isPartialConnected()
	{
		return isHeadsetConnected() ^ isA2dpConnected();
	}

	private boolean isHeadsetConnected()
	{
		return isDeviceConnected(bluetoothHeadset, BluetoothProfile.HEADSET);
	}

	private boolean isA2dpConnected()
	{
		return isDeviceConnected(bluetoothA2dp, BluetoothProfile.A2DP);
	}

	/**
	 * Returns true only if the proxy and adapter exist, the adapter reports the profile connected,
	 * and one of the proxy's connected devices has a matching name.
	 */
	private boolean isDeviceConnected(BluetoothProfile profile,
			int profileFlag)
	{
		boolean result = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		logger.v("is device connected ?");
		if (profile != null && adapter != null)
		{
			try
			{
				// The adapter-wide state is checked first, so the device list is read only when
				// some device is connected on this profile.
				if (adapter.getProfileConnectionState(profileFlag) == BluetoothAdapter.STATE_CONNECTED)
				{
					List<BluetoothDevice> deviceList = profile
							.getConnectedDevices();
					if (deviceList != null)
					{
						for (BluetoothDevice dev : deviceList)
						{
							String devName = dev.getName();
							if (devName != null)
							{
								if (isWLDevice(devName))
								{
									logger.v(dev.getName() + " is connected to " + profileFlag);
									return true;
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				// Any exception is logged and the method falls through to false.
				logger.e(e.getMessage());
			}
		}

		logger.v("profile " + profileFlag + " is not connected");
		return result;
	}

	/**
	 * Picks the first bonded device with a matching name, so the Set's iteration order decides
	 * among several, and asks both profiles to connect it; nothing happens if none matches.
	 */
	public void connectDevice()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devSet = adapter.getBondedDevices();
		BluetoothDevice device = null;
		logger.v("connect bt device");
		for (BluetoothDevice dev : devSet)
		{
			String devName = null;
			logger.v("bonded dev name: " + dev.getName());
			devName = dev.getName();
			if (devName != null)
			{
				if (isWLDevice(devName))
				{
					device = dev;
					logger.v("find device " + device.getName());
					break;
				}
			}
		}
		if (device != null)
		{
			logger.v("connect to headset");
			connect(bluetoothHeadset, BluetoothHeadset.class, device);
			logger.v("connect to a2dp");
			connect(bluetoothA2dp, BluetoothA2dp.class, device);
		}
	}

	public void disconnectDevice()
	{
		logger.v("disconnect bt headset device");
		disconnect(bluetoothHeadset, BluetoothHeadset.class,
				BluetoothProfile.HEADSET);
		logger.v("disconnect bt a2dp device");
		disconnect(bluetoothA2dp, BluetoothA2dp.class,
				BluetoothProfile.A2DP);
	}

	/**
	 * Returns the first device on the headset proxy whose name matches, or null; the audio methods
	 * below all work on this device.
	 */
	public BluetoothDevice getHeadsetDevice()
	{
		logger.v("get bt headset device");

		if (bluetoothHeadset != null)
		{
			List<BluetoothDevice> listDevs = bluetoothHeadset
					.getConnectedDevices();
			if (listDevs != null)
			{
				for (BluetoothDevice device : listDevs)
				{
					String devName = device.getName();
					if (devName != null)
					{
						if (isWLDevice(devName))
						{
							logger.v("find headset device " + devName + " addr: "
									+ device.getAddress());
							return device;
						}
					}
				}
			}
		}
		logger.v("get null headset device");
		return null;
	}

	/**
	 * Acts only when the profile reports the device as STATE_DISCONNECTED, so devices already
	 * connecting or connected are left alone; failures are only logged.
	 */
	private void connect(BluetoothProfile profile, Class<?> profileClass,
			BluetoothDevice device)
	{
		if (device != null && profile != null)
		{
			logger.v("find device " + device.getName() + " state "
					+ profile.getConnectionState(device));

			if (profile.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED)
			{
				logger.v("speaker bt device is not connected");
				{
					// connect(BluetoothDevice) is hidden, so it is called via reflection
					Method btConnect = null;
					try
					{
						btConnect = profileClass.getMethod("connect",
								BluetoothDevice.class);
					} catch (NoSuchMethodException e)
					{
						logger.v("no such method for connect");
						return;
					}

					if (btConnect != null)
					{
						try
						{
							btConnect.invoke(profile, device);
							logger.v("invoke bt connect, connect to "
									+ device.getName() + " addr: "
									+ device.getAddress());
						} catch (IllegalAccessException illegalE)
						{
							logger.v("bt connect method is accessed illegal, cause:"
									+ illegalE.getMessage());
						} catch (InvocationTargetException invokeE)
						{
							logger.v("bt connect method is invoked fail,cause: "
									+ invokeE.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the hidden disconnect method up once, then invokes it for every connected device with
	 * a matching name; does nothing while the adapter is off or the profile is not connected.
	 */
	private void disconnect(BluetoothProfile profile, Class<?> profileClass, int profileFlag)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		logger.v("disconnect");
		if (profile != null && adapter!=null)
		{
			if (adapter.isEnabled() && adapter.getProfileConnectionState(profileFlag) == BluetoothAdapter.STATE_CONNECTED)
			{
				List<BluetoothDevice> listDevs = profile.getConnectedDevices();
				if (listDevs != null)
				{
					Method btDisconnect = null;
					try
					{
						btDisconnect = profileClass.getMethod("disconnect",
								BluetoothDevice.class);
					} catch (NoSuchMethodException e)
					{
						logger.v("no such method for disconnect, cause" + e.getMessage());
					}

					// A failed lookup leaves this null, so no device is disconnected.
					if (btDisconnect != null)
					{
						for (BluetoothDevice dev : listDevs)
						{
							if (dev != null)
							{
								String devName = dev.getName();
								if (devName != null)
								{
									if (isWLDevice(devName))
									{
										try
										{
											btDisconnect.invoke(profile, dev);
											logger.v("disconnect bt device, name:"
													+ dev.getName()
													+ " add:"
													+ dev.getAddress());
										} catch (IllegalAccessException illegalE)
										{
											logger.v("illegal access bt disconnect method, cause:" + illegalE.getMessage());
										} catch (InvocationTargetException invokeE)
										{
											logger.v("invoke disconnect method fail, cause:" + invokeE.getMessage());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		
	}

	public void restartDevice()
	{
		BluetoothAdapter.getDefaultAdapter().disable();
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	/**
	 * Checks the bonded list only, not live connections; false when the adapter is off, nothing is
	 * bonded, or no name matches.
	 */
	public boolean findHandMicDevice()
	{
		boolean result = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		logger.v("find HandMic starting");
		if (!adapter.isEnabled())
		{
			return result;
		}

		Set<BluetoothDevice> listDevs = adapter.getBondedDevices();
		if (listDevs == null || listDevs.size() == 0)
		{
			logger.v("Got Nothing!!!!");
			return result;
		}
		for (BluetoothDevice dev : listDevs)
		{
			String devName = dev.getName();
			if (devName != null)
			{
				if (isWLDevice(devName))
				{
					logger.v("find " + dev.getName());
					result = true;
					break;
				} else
				{
					logger.v("found: " + dev.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Returns true at once if audio is already up; otherwise returns the Boolean from the hidden
	 * connectAudio, and false when the proxy, device or method is missing or the call throws.
	 */
	private boolean connectAudio()
	{
		boolean result = false;
		logger.v("connectAudio");
		if (bluetoothHeadset != null)
		{
			BluetoothDevice dev = getHeadsetDevice();
			if (dev != null)
			{
				if (bluetoothHeadset.isAudioConnected(dev))
				{
					return true;
				} else
				{
					Method connAudio = null;
					try
					{
						connAudio = BluetoothHeadset.class
								.getMethod("connectAudio");
						logger.v("connectAudio connect Audio with headset");
					} catch (NoSuchMethodException e)
					{
						logger.v("connot find connectAudio method."
								+ e.getMessage());
						return result;
					}
					if (connAudio != null)
					{
						Boolean connected = false;
						try
						{
							connected = (Boolean) connAudio
									.invoke(bluetoothHeadset);
							result = connected;
						} catch (IllegalAccessException e)
						{
							logger.v("illegal access " + e.getMessage());
							return result;
						} catch (InvocationTargetException e)
						{
							logger.v("invocation target excetion "
									+ e.getMessage());
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirrors connectAudio: true when audio is already down, otherwise the Boolean from the hidden
	 * disconnectAudio.
	 */
	private boolean disconnectAudio()
	{
		boolean result = false;
		logger.v("disconnectAudio");
		if (bluetoothHeadset != null)
		{
			BluetoothDevice dev = getHeadsetDevice();
			if (dev != null)
			{
				if (!bluetoothHeadset.isAudioConnected(dev))
				{
					return true;
				} else
				{
					// During a ringing or active call audio is left up and true is reported.
					if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
					{
						logger.v("disconnect Audio with call");
						return true;
					}
					Method disconnectAudio = null;
					try
					{
						disconnectAudio = BluetoothHeadset.class
								.getMethod("disconnectAudio");
						logger.v("disconnect Audio with headset");
					} catch (NoSuchMethodException e)
					{
						logger.v("connot find disconnectAudio method."
								+ e.getMessage());
						return result;
					}
					if (disconnectAudio != null)
					{
						Boolean disconnected = false;
						try
						{
							disconnected = (Boolean) disconnectAudio
									.invoke(bluetoothHeadset);
							result = disconnected;
						} catch (IllegalAccessException e)
						{
							logger.v("illegal access " + e.getMessage());
							return result;
						} catch (InvocationTargetException e)
						{
							logger.v("invocation target excetion "
									+ e.getMessage());
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	private boolean isAudioConnected()
	{
		boolean result = false;
		logger.v("isAudioConnected");
		if (bluetoothHeadset != null)
		{
			BluetoothDevice dev = getHeadsetDevice();
			if (dev != null)
			{
				result = bluetoothHeadset.isAudioConnected(dev);
			}
		}
		return result;
	}

	/**
	 * Mode 1 reads AudioManager's SCO flag, mode 2 asks the headset proxy about the matched
	 * device, and any other mode gives false.
	 */
	public boolean isScoAudioConnected()
	{
		boolean result = true;
		logger.v("isScoAudioConnected");
		if (BtHandMicConfigSp.getAudioMode() == 1)
		{
			if (audioManager.isBluetoothScoOn())
			{
				logger.v("isScoAudioConnected true");
			} else
			{
				logger.v("isScoAudioConnected false");
				result = false;
			}
		} else if (BtHandMicConfigSp.getAudioMode() == 2)
		{
			result = isAudioConnected();
			logger.v("isScoAudioConnected " + result);
		} else
		{
			logger.v("isScoAudioConnected false");
			result = false;
		}
		return result;
	}

	public boolean openScoAudio()
	{
		logger.v("openScoAudio");
		if (BtHandMicConfigSp.getAudioMode() == 1)
		{
			// An SCO link already on is stopped first, so the start below begins from a stopped
			// state.
			if (audioManager.isBluetoothScoOn())
			{
				logger.v("openScoAudio first to stop sco if it started.");
				audioManager.stopBluetoothSco();
			}

			if (audioManager.isBluetoothScoAvailableOffCall())
			{
				audioManager.setBluetoothScoOn(true);
				// API level 17 and below use MODE_IN_CALL; later levels use MODE_IN_COMMUNICATION.
				if (Build.VERSION.SDK_INT <= 17)
				{
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				} else
				{
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
				audioManager.startBluetoothSco();
				logger.v("openScoAudio startBluetoothSco");
				// True means SCO start was requested; startBluetoothSco is asynchronous, so the
				// link may not be up yet.
				return true;
			} else
			{
				logger.v("openScoAudio Not supprt Start Sco");
			}
		} else if (BtHandMicConfigSp.getAudioMode() == 2)
		{
			// The speaker is turned off before audio goes to the headset; closeScoAudio turns it
			// back on.
			audioManager.setSpeakerphoneOn(false);
			return connectAudio();
		}

		return false;
	}

	public boolean closeScoAudio()
	{
		boolean result = true;
		logger.v("closeScoAudio");
		if (BtHandMicConfigSp.getAudioMode() == 1)
		{
			// During a ringing or active call SCO and the audio mode are left untouched and true
			// is reported.
			if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			{
				logger.v("closeScoAudio audio with call");
				return true;
			}

			if (audioManager.isBluetoothScoOn())
			{
				logger.v("closeScoAudio stopBluetoothSco");
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
			}
			// The mode is reset to normal even when SCO was not on.
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else if (BtHandMicConfigSp.getAudioMode() == 2)
		{
			if (isAudioConnected())
			{
				disconnectAudio();
				// The speaker is turned back on only if headset audio was connected before this
				// call.
				audioManager.setSpeakerphoneOn(true);
			}
		} else
		{
			result = false;
		}

		return result;
	}

}
