/*
 * Tracks the SCO voice link for the hand mic as SPP disconnected, SPP connected, SCO connecting or
 * SCO connected, driven by ScoEvent values fed to a single ScoState. ScoState registers one
 * handler per state code, and each handler switches on the incoming event, moves the state with
 * setState and calls back into BtHandMicCore. An SPP connection arms the machine and a PTT press
 * moves it toward SCO. A PTT release, SCO loss or a burst event returns it to SPP connected.
 * isScoOn locates the ScoState in the inherited state list to report the link status.
 */
package com.melvabex.bthandmic.core;

import java.util.List;

public class BtHandMicScoFsm extends BtHandMicFsm
{

    private Logger logger = Logger.getLogger(BtHandMicScoFsm.class);
    /**
     * Set once by the constructor; the handlers use it to open SCO audio, to check isV200 and to
     * send PTT, SCO and burst callbacks.
     */
    private BtHandMicCore btHandMicCore = null;

    public enum ScoEvent
    {
        NONE,
        SPP_DISCONNECTED,
        SPP_CONNECTED,
        PTT_PRESSED,
        PTT_RELEASE,
        BURST_IDLE,
        BURST_LISTEN,
        SCO_CONNECTING,
        SCO_CONNECTED,
        SCO_DISCONNECTED
    }

    public BtHandMicScoFsm(BtHandMicCore btHandMicCoreParam)
    {
        this.btHandMicCore = btHandMicCoreParam;
        // Only one ScoState is added, so getScoState's search finds this instance and everything
        // else runs through its handlers.
        this.addState(new ScoState(ScoState.class.getName()));
    }

    /**
     * Reports true while connecting as well as connected, so a PTT press that has only reached SCO
     * connecting already counts as on.
     */
    public boolean isScoOn()
    {
        ScoState scoState = this.getScoState();
        return (scoState != null) &&
                ((ScoState.SCOSTATE_SCO_CONNECTED == scoState.getState())
                        || (ScoState.SCOSTATE_SCO_CONNECTING == scoState.getState()));
    }

    /**
     * Returns the first ScoState in the inherited state list, or null if the list holds none;
     * isScoOn treats null as off.
     */
    private ScoState getScoState()
    {
        List<BtHandMicState> stateList = this.getStateList();
        ScoState targetState = null;
        for(BtHandMicState btHandMicState : stateList)
        {
            if(btHandMicState instanceof ScoState)
            {
                ScoState scoState = (ScoState) btHandMicState;
                targetState = scoState;
                break;
            }
        }
        return targetState;
    }

    /**
     * The handler registered under a state code handles events while the state equals that code;
     * events with no case in that handler leave the state unchanged.
     */
    class ScoState extends BtHandMicFsm.BtHandMicState
    {
        /**
         * These codes are the keys passed to addEventHandler and setState; isScoOn compares
         * against codes 2 and 3.
         */
        private static final int SCOSTATE_SPP_DISCONNECTED  = 0;
        private static final int SCOSTATE_SPP_CONNECTED  = 1;
        private static final int SCOSTATE_SCO_CONNECTING  = 2;
        private static final int SCOSTATE_SCO_CONNECTED  = 3;

        public ScoState(String scoStateName)
        {
            super(scoStateName);
            this.addEventHandler(SCOSTATE_SPP_DISCONNECTED, sppDisconnectedEventHandler);
            this.addEventHandler(SCOSTATE_SPP_CONNECTED, sppConnectedEventHandler);
            this.addEventHandler(SCOSTATE_SCO_CONNECTING,scoConnectingEventHandler);
            this.addEventHandler(SCOSTATE_SCO_CONNECTED,scoConnectedEventHandler);
        }

        private BtHandMicEventHandler sppDisconnectedEventHandler = new BtHandMicEventHandler()
        {
            @Override
            public void onEvent(Object event)
            {
                ScoEvent scoEvent = (ScoEvent) event;
                logger.v("sppDisconnectedEventHandler ScoEvent "+scoEvent.name());
                switch (scoEvent)
                {
                    case SPP_CONNECTED:
                        logger.v("setState SCOSTATE_SPP_CONNECTED");
                        setState(SCOSTATE_SPP_CONNECTED);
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
                ScoEvent scoEvent = (ScoEvent) event;
                logger.v("sppConnectedEventHandler ScoEvent "+scoEvent.name());
                switch (scoEvent)
                {
                    case SPP_DISCONNECTED:
                        logger.v("setState SCOSTATE_SPP_DISCONNECTED");
                        setState(SCOSTATE_SPP_DISCONNECTED);
                        break;
                    case PTT_PRESSED:
                        // V200 devices skip openScoAudio here and go straight to SCO connecting,
                        // so the SCO_CONNECTED event must come from elsewhere.
                        if (!btHandMicCore.isV200())
                        {
                            // If openScoAudio returns false, the state stays SPP connected and
                            // burstIdle is signalled instead of waiting for SCO.
                            if (btHandMicCore.getBtHandMicDeviceHelper().openScoAudio())
                            {
                                setState(SCOSTATE_SCO_CONNECTING);
                                logger.v("setState SCOSTATE_SCO_CONNECTING");
                            } else
                            {
                                btHandMicCore.burstIdle();
                            }
                        }
                        else
                        {
                            setState(SCOSTATE_SCO_CONNECTING);
                            logger.v("setState SCOSTATE_SCO_CONNECTING");
                        }
                        break;
                    default:
                        break;
                }

            }
        };

        private BtHandMicEventHandler scoConnectingEventHandler = new BtHandMicEventHandler()
        {
            @Override
            public void onEvent(Object event)
            {
                ScoEvent scoEvent = (ScoEvent) event;
                logger.v("scoConnectingEventHandler ScoEvent "+scoEvent.name());
                switch (scoEvent)
                {
                    // The state is set to connected before onPttRequest and onScoConnect run, so
                    // isScoOn is already true inside those callbacks.
                    case SCO_CONNECTED:
                        logger.v("setState SCOSTATE_SCO_CONNECTED");
                        setState(SCOSTATE_SCO_CONNECTED);
                        btHandMicCore.onPttRequest();
                        btHandMicCore.onScoConnect();
                        break;
                    // A release before SCO comes up only drops back to SPP connected, with no
                    // onScoDisconnect or burstIdle call.
                    case PTT_RELEASE:
                        logger.v("setState SCOSTATE_SPP_CONNECTED");
                        setState(SCOSTATE_SPP_CONNECTED);
                        break;
                    case SPP_DISCONNECTED:
                        logger.v("setState SCOSTATE_SPP_DISCONNECTED");
                        setState(SCOSTATE_SPP_DISCONNECTED);
                        break;
                    // SCO loss adds onScoDisconnect and then shares the burst path below: back to
                    // SPP connected, then burstIdle.
                    case SCO_DISCONNECTED:
                        btHandMicCore.onScoDisconnect();
                        // falls through
                    case BURST_IDLE:
                    case BURST_LISTEN:
                        logger.v("setState SCOSTATE_SPP_CONNECTED");
                        setState(SCOSTATE_SPP_CONNECTED);
                        btHandMicCore.burstIdle();
                        break;
                    default:
                        break;
                }

            }
        };

        private BtHandMicEventHandler scoConnectedEventHandler = new BtHandMicEventHandler()
        {
            @Override
            public void onEvent(Object event)
            {
                ScoEvent scoEvent = (ScoEvent) event;
                logger.v("scoConnectedEventHandler ScoEvent "+scoEvent.name());
                switch (scoEvent)
                {
                    // A release while connected calls onScoDisconnect after the state change but,
                    // unlike SCO_DISCONNECTED below, does not call burstIdle.
                    case PTT_RELEASE:
                        logger.v("setState SCOSTATE_SPP_CONNECTED");
                        setState(SCOSTATE_SPP_CONNECTED);
                        btHandMicCore.onScoDisconnect();
                        break;
                    // SPP loss goes straight to SPP disconnected; only SPP_CONNECTED leaves that
                    // state again.
                    case SPP_DISCONNECTED:
                        logger.v("setState SCOSTATE_SPP_DISCONNECTED");
                        setState(SCOSTATE_SPP_DISCONNECTED);
                        break;
                    case SCO_DISCONNECTED:
                        btHandMicCore.onScoDisconnect();
                        logger.v("setState SCOSTATE_SPP_CONNECTED");
                        setState(SCOSTATE_SPP_CONNECTED);
                        btHandMicCore.burstIdle();
                        break;
                    default:
                        break;
                }

            }
        };

        /**
         * Only ScoEvent instances count as valid, which the handlers rely on when they cast the
         * event without checking.
         */
        @Override
        protected boolean isEventValid(Object event)
        {
            return event instanceof ScoEvent;
        }
    }

}
