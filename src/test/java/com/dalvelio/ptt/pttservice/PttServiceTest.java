package com.dalvelio.ptt.pttservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PttServiceTest {
    private final ServiceHost host = new ServiceHost();
    private final List<PttEvent> events = new ArrayList<PttEvent>();
    private PttService connected;

    public void onEventMainThread(PttEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        host.start(new PttServiceConnector() {
            @Override
            public void onServiceConnected() {
                connected = getPttService();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
    }

    @After
    public void tearDown() {
        host.stop();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void serviceIsStartedAndBound() {
        assertSame(host.service, connected);
        assertSame(host.app, PttManager.instance().getContext());
    }

    @Test
    public void rightPasswordRegistersAndBringsTheUsersGroups() {
        host.login("13800000001", "123456");
        assertTrue(events.contains(PttEvent.PTT_REGIST_SUCCESS));
        assertEquals(2, PttManager.instance().getRegistStatus());

        connected.getXdmManager().refreshDirectory();
        ServiceHost.idle();
        List<String> callIds = new ArrayList<String>();
        for (PttCallEntity call : PttManager.instance().getCallList()) {
            callIds.add(call.getCallId());
        }
        assertTrue(callIds.contains("sip:9001@poc.example"));
        assertTrue(!callIds.contains("sip:9004@poc.example"));
        PttGroupEntity group = PttDBInterface.instance().getGroup("sip:9002@poc.example");
        assertNotNull(group);
        assertEquals("巡逻二组", group.getGroupName());
        assertEquals(3, PttDBInterface.instance().getGroupMember("sip:9002@poc.example").size());
    }

    @Test
    public void wrongPasswordFailsToRegister() {
        host.login("13800000001", "000000");
        assertTrue(events.contains(PttEvent.PTT_REGIST_FAILURE));
        assertEquals(0, PttManager.instance().getRegistStatus());
    }
}
