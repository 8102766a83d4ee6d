/*
 * Brings up the hand mic's Bluetooth SPP link and keeps it up. It does this through a single
 * SppState with six codes: stopped, BT off, BT on, BT connected, SPP connecting and SPP connected.
 * Each code has a handler that switches on SppEvent. connectSpp and disconnectSpp choose the next
 * state from the device helper's isDeviceConnected and isPartialConnected and from whether the
 * default BluetoothAdapter is enabled. connectSpp starts the SPP link only when the device is
 * fully connected. reconnectTimes counts SPP retries and, once the limit is reached, restartDevice
 * is called instead of another attempt. HANDMIC_STOP returns to stopped from each of the other
 * five states, and only the stopped state acts on HANDMIC_START.
 */
package com.melvabex.bthandmic.core;

import android.bluetooth.BluetoothAdapter;

public class BtHandMicSppFsm extends BtHandMicFsm
{

    private Logger logger = Logger.getLogger(BtHandMicSppFsm.class);
    /**
     * Set once by the constructor; the handlers use it for the device helper, startSppConnect,
     * stopSppConnect and the SPP callbacks.
     */
    private BtHandMicCore btHandMicCore = null;

    public enum SppEvent
    {
        NONE,
        HANDMIC_START,
        HANDMIC_STOP,
        TIMER,
        BT_SCAN,
        BT_ON,
        BT_OFF,
        BT_EXCEPTION,
        BT_CONNECTED,
        BT_DISCONNECTED,
        SPP_CONNECTED,
        SPP_DISCONNECTED
    }

    public BtHandMicSppFsm(BtHandMicCore btHandMicCoreParam)
    {
        this.btHandMicCore = btHandMicCoreParam;
        // Only one SppState is added, so every SppEvent goes through its handlers.
        this.addState(new SppState(SppState.class.getName()));
    }


    class SppState extends BtHandMicFsm.BtHandMicState
    {
        /**
         * These codes are the keys passed to addEventHandler and setState; the handler registered
         * under the current code receives the events.
         */
        private static final int SPPSTATE_HANDMIC_STOP  = 0;
        private static final int SPPSTATE_BT_OFF = 1;
        private static final int SPPSTATE_BT_ON = 2;
        private static final int SPPSTATE_BT_CONNECTED = 3;
        private static final int SPPSTATE_SPP_CONNECTING = 4;
        private static final int SPPSTATE_SPP_CONNECTED = 5;

        public SppState(String sppStateName)
        {
            super(sppStateName);
            this.addEventHandler(SPPSTATE_HANDMIC_STOP, handMicStopEventHandler);
            this.addEventHandler(SPPSTATE_BT_OFF, btOffEventHandler);
            this.addEventHandler(SPPSTATE_BT_ON, btOnEventHandler);
            this.addEventHandler(SPPSTATE_BT_CONNECTED, btConnectedEventHandler);
            this.addEventHandler(SPPSTATE_SPP_CONNECTING,sppConnectingEventHandler);
            this.addEventHandler(SPPSTATE_SPP_CONNECTED,sppConnectedEventHandler);

        }

        private BtHandMicEventHandler handMicStopEventHandler = new BtHandMicEventHandler()
        {

            @Override
            public void onEvent(Object event)
            {
                SppEvent sppEvent = (SppEvent) event;
                logger.v("handMicStopEventHandler sppEvent "+sppEvent.name());
                switch (sppEvent)
                {
                    case HANDMIC_START:
                        // A new session starts with a zero retry count, so it gets the full retry
                        // budget before any restart.
                        reconnectTimes = 0;
                        // connectDevice is requested first, then connectSpp reads the device state
                        // at once; if the device is not connected yet, the machine waits in BT on
                        // or BT off for BT_CONNECTED.
                        btHandMicCore.getBtHandMicDeviceHelper().connectDevice();
                        connectSpp();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * With a limit of 2, the first failure raises the count to 1 and calls connectSpp again.
         * The second raises it to 2 and calls restartDevice without reconnecting, leaving the
         * state unchanged.
         */
        private static final int RECONNECT_TIMES_LIMIT = 2;
        private int reconnectTimes = 0;

        private BtHandMicEventHandler sppConnectingEventHandler = new BtHandMicEventHandler()
        {

            @Override
            public void onEvent(Object event)
            {
                SppEvent sppEvent = (SppEvent) event;
                logger.v("sppConnectingEventHandler sppEvent "+sppEvent.name());
                switch (sppEvent)
                {
                    // When the Bluetooth link or adapter goes down mid-connect, the pending SPP
                    // attempt is stopped and disconnectSpp re-derives the state from the device
                    // and adapter.
                    case BT_DISCONNECTED:
                    case BT_OFF:
                        disconnectSpp();
                        break;
                    case SPP_DISCONNECTED:
                    case TIMER:
                    case BT_EXCEPTION:
                    {
                        // Shared retry step: count the failure, then restart the device at the
                        // limit or try connectSpp again.
                        reconnectTimes ++;
                        if (reconnectTimes >= RECONNECT_TIMES_LIMIT) {
                            logger.w("handMicStartEventHandler reconnect time is limit");
                            btHandMicCore.getBtHandMicDeviceHelper().restartDevice();
                            break;
                        }
                        connectSpp();
                        break;
                    }
                    case SPP_CONNECTED:
                        // The state is set before onSppConnect, so the core is notified only after
                        // the machine is in SPP connected.
                        setState(SPPSTATE_SPP_CONNECTED);
                        btHandMicCore.onSppConnect();
                        break;
                    case HANDMIC_STOP:
                        // disconnectSpp sets a state of its own, so
                        // setState(SPPSTATE_HANDMIC_STOP) must come after it for the machine to
                        // end up stopped.
                        disconnectSpp();
                        setState(SPPSTATE_HANDMIC_STOP);
                        break;
                    default:
                        break;
                }
            }
        };

        private BtHandMicEventHandler sppConnectedEventHandler = new BtHandMicEventHandler()
        {

            @Override
            public void onEvent(Object event)
            {
                SppEvent sppEvent = (SppEvent) event;
                logger.v("sppConnectedEventHandler sppEvent "+sppEvent.name());
                switch (sppEvent)
                {
                    case SPP_DISCONNECTED:
                    case BT_EXCEPTION:
                    {
                        // An SPP drop notifies the core and then reconnects at once. The retry
                        // count is not reset here, so earlier failures still count toward the
                        // limit.
                        btHandMicCore.onSppDisconnect();
                        connectSpp();
                        break;
                    }
                    // The SPP attempt is stopped before the core is told, and disconnectSpp lands
                    // in BT on or BT off depending on the adapter.
                    case BT_DISCONNECTED:
                    case BT_OFF:
                        disconnectSpp();
                        btHandMicCore.onSppDisconnect();
                        break;
                    case HANDMIC_STOP:
                        disconnectSpp();
                        btHandMicCore.onSppDisconnect();
                        setState(SPPSTATE_HANDMIC_STOP);
                        break;
                    default:
                        break;
                }
            }
        };

        private BtHandMicEventHandler btConnectedEventHandler = new BtHandMicEventHandler()
        {

            @Override
            public void onEvent(Object event)
            {
                SppEvent sppEvent = (SppEvent) event;
                logger.v("btConnectedEventHandler sppEvent "+sppEvent.name());
                switch (sppEvent)
                {
                    case BT_DISCONNECTED:
                        // The device dropped but the adapter is still treated as on, so the next
                        // BT_CONNECTED or BT_SCAN resumes the connection.
                        setState(SPPSTATE_BT_ON);
                        break;
                    case BT_OFF:
                        setState(SPPSTATE_BT_OFF);
                        break;
                    case TIMER:
                    {
                        // TIMER here uses the same retry step as SPP connecting: count the
                        // attempt, then restart the device at the limit or call connectSpp.
                        reconnectTimes ++;
                        if (reconnectTimes >= RECONNECT_TIMES_LIMIT) {
                            logger.w("handMicStartEventHandler reconnect time is limit");
                            btHandMicCore.getBtHandMicDeviceHelper().restartDevice();
                            break;
                        }
                        connectSpp();
                        break;
                    }
                    case HANDMIC_STOP:
                        setState(SPPSTATE_HANDMIC_STOP);
                        break;
                    default:
                        break;
                }
            }
        };

        private BtHandMicEventHandler btOnEventHandler = new BtHandMicEventHandler()
        {

            @Override
            public void onEvent(Object event)
            {
                SppEvent sppEvent = (SppEvent) event;
                logger.v("btOnEventHandler sppEvent "+sppEvent.name());
                switch (sppEvent)
                {
                    case BT_CONNECTED:
                        // A fresh device connection resets the retry count before the SPP attempt.
                        reconnectTimes = 0;
                        connectSpp();
                        break;
                    case HANDMIC_STOP:
                        setState(SPPSTATE_HANDMIC_STOP);
                        break;
                    case BT_OFF:
                        setState(SPPSTATE_BT_OFF);
                        break;
                    case BT_SCAN:
                        // A scan request only asks the helper to connect the device again; the
                        // state stays BT on until BT_CONNECTED arrives.
                        btHandMicCore.getBtHandMicDeviceHelper().connectDevice();
                        break;
                    default:
                        break;
                }
            }
        };

        private BtHandMicEventHandler btOffEventHandler = new BtHandMicEventHandler()
        {

            @Override
            public void onEvent(Object event)
            {
                SppEvent sppEvent = (SppEvent) event;
                logger.v("btOffEventHandler sppEvent "+sppEvent.name());
                switch (sppEvent)
                {
                    case BT_ON:
                        // Turning the adapter on only moves to BT on; the SPP attempt waits for
                        // BT_CONNECTED there.
                        reconnectTimes = 0;
                        setState(SPPSTATE_BT_ON);
                        break;
                    case BT_CONNECTED:
                        // connectSpp checks the adapter and device itself, so BT_CONNECTED
                        // arriving while off can still reach SPP connecting.
                        reconnectTimes = 0;
                        connectSpp();
                        break;
                    case HANDMIC_STOP:
                        setState(SPPSTATE_HANDMIC_STOP);
                        break;
                    default:
                        break;
                }
            }
        };

        @Override
        protected boolean isEventValid(Object event)
        {
            // Only SppEvent instances count as valid, which the handlers rely on when they cast
            // the event without checking.
            return event instanceof SppEvent;
        }

        /**
         * There are three outcomes. A device that is not connected leads to BT on or BT off,
         * following the adapter. A partial connection leads to BT on plus restartDevice. A full
         * connection leads to SPP connecting plus startSppConnect, and the SPP connecting handler
         * then waits for SPP_CONNECTED or retries on SPP_DISCONNECTED, TIMER or BT_EXCEPTION.
         */
        private void connectSpp()
        {
            if (!btHandMicCore.getBtHandMicDeviceHelper().isDeviceConnected())
            {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    setState(SPPSTATE_BT_ON);
                    logger.v("connectSpp device not connect setState SPPSTATE_BT_ON");
                } else
                {
                    setState(SPPSTATE_BT_OFF);
                    logger.v("connectSpp device not connect setState SPPSTATE_BT_OFF");
                }
            } else if (btHandMicCore.getBtHandMicDeviceHelper().isPartialConnected())
            {
                logger.v("connectSpp device partial connect setState SPPSTATE_BT_ON restartDevice");
                // The state is set to BT on before restartDevice, so a BT_CONNECTED after the
                // restart triggers a new connectSpp.
                setState(SPPSTATE_BT_ON);
                btHandMicCore.getBtHandMicDeviceHelper().restartDevice();
            } else
            {
                logger.v("connectSpp device connect setState SPPSTATE_SPP_CONNECTING");
                setState(SPPSTATE_SPP_CONNECTING);
                btHandMicCore.startSppConnect();
            }
        }

        /**
         * Resets the retry count and stops any SPP attempt, then picks the state the same way
         * connectSpp does. The difference is that a fully connected device rests in BT connected
         * without starting a new SPP connection.
         */
        private void disconnectSpp()
        {
            reconnectTimes = 0;
            logger.v("disconnectSpp setState SPPSTATE_HANDMIC_STOP");
            btHandMicCore.stopSppConnect();
            if (!btHandMicCore.getBtHandMicDeviceHelper().isDeviceConnected())
            {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    setState(SPPSTATE_BT_ON);
                    logger.v("connectSpp device not connect setState SPPSTATE_BT_ON");
                } else
                {
                    setState(SPPSTATE_BT_OFF);
                    logger.v("connectSpp device not connect setState SPPSTATE_BT_OFF");
                }
            } else if (btHandMicCore.getBtHandMicDeviceHelper().isPartialConnected())
            {
                logger.v("disconnectSpp device partial connect setState SPPSTATE_BT_ON restartDevice");
                setState(SPPSTATE_BT_ON);
                btHandMicCore.getBtHandMicDeviceHelper().restartDevice();
            } else
            {
                logger.v("disconnectSpp device connect setState SPPSTATE_SPP_CONNECTING");
                // In BT connected, a TIMER event runs the retry step and can start SPP again
                // through connectSpp.
                setState(SPPSTATE_BT_CONNECTED);
            }
        }
    }

}
