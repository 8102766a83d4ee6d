package com.dalvelio.ptt.pttservice.manager;

import com.dalvelio.ptt.utils.Logger;

/**
 * Reports the device's position to the CWT GPS server.
 */
public class CwtGpsManager extends BaseManager {
    private static CwtGpsManager inst = new CwtGpsManager();
    private Logger logger = Logger.getLogger(CwtGpsManager.class);

    public static CwtGpsManager instance() {
        return inst;
    }

    public CwtGpsManager() {
        super();
        logger.v("creating CwtGpsManager");
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
    }
}
