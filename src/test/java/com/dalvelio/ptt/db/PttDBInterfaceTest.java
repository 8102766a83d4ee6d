/*
 * Checks PttDBInterface directly on the Robolectric application: configuration rows, the contact
 * status reset, message insertion and paging, group deletion, and the database kept for each user.
 * Each test opens the singleton for one user number in setUp and closes it in tearDown. Every
 * message comes from the message helper, which sets only call id, creation time and content.
 */
package com.dalvelio.ptt.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.pttservice.manager.XdmManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PttDBInterfaceTest {
    /**
     * The shared singleton; initDbHelp must run before it is used, and setUp does that for every
     * test.
     */
    private final PttDBInterface db = PttDBInterface.instance();

    @Before
    public void setUp() {
        db.initDbHelp(RuntimeEnvironment.getApplication(), "13800000001");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void configKeepsOneRowPerServiceAndName() {
        // The ready flag is written twice, yet the xdm service must keep a single config row, so
        // the second write replaces the first.
        XdmManager.instance().setGroupReady(false);
        XdmManager.instance().setGroupReady(true);
        assertTrue(XdmManager.instance().isGroupReady());
        assertEquals(1, db.getConfig("xdm").size());
    }

    @Test
    public void resetContactStatusTakesEveryContactOffline() {
        PttContactEntity contact = new PttContactEntity(null);
        contact.setContactId("sip:13800000002@poc.example");
        contact.setContactStatus(PttConstant.CONTACT_ONLINE);
        db.insertOrUpdateContact(contact);
        // A contact stored as online must read back offline after the reset.
        db.resetContactStatus();
        assertEquals(PttConstant.CONTACT_OFFLINE, db.getContact("sip:13800000002@poc.example").getContactStatus());
    }

    @Test
    public void insertMessageAlwaysAddsARow() {
        PttMessageEntity message = message("sip:9001@poc.example", 1000);
        // Inserting the same entity twice gives two different ids and two rows, so insertMessage
        // never updates an existing row.
        Long first = db.insertMessage(message);
        Long second = db.insertMessage(message);
        assertNotEquals(first, second);
        assertEquals(2, db.getMessage("sip:9001@poc.example").size());
    }

    @Test
    public void historyPagesStrictlyOlderNewestFirst() {
        // Five messages at 1000 to 5000, plus one at 2500 in another call. Asking for 2 older than
        // 4000 gives 3000 then 2000, so 4000 itself is excluded, the other call is ignored, and
        // the newest comes first.
        for (long created = 1000; created <= 5000; created += 1000) {
            db.insertMessage(message("sip:9001@poc.example", created));
        }
        db.insertMessage(message("sip:9002@poc.example", 2500));
        List<PttMessageEntity> page = db.getHistoryMsg("sip:9001@poc.example", 4000, 2);
        assertEquals(2, page.size());
        assertEquals(3000, page.get(0).getCreated());
        assertEquals(2000, page.get(1).getCreated());
    }

    @Test
    public void deleteGroupTakesItsMembers() {
        PttGroupEntity group = new PttGroupEntity(null);
        group.setGroupId("sip:9001@poc.example");
        db.insertOrUpdateGroup(group);
        PttGroupMemberEntity member = new PttGroupMemberEntity(null);
        member.setGroupId("sip:9001@poc.example");
        member.setMemberId("sip:13800000002@poc.example");
        db.insertOrUpdateGroupMember(member);
        // Deleting the group must also remove its member rows.
        db.deleteGroup("sip:9001@poc.example");
        assertNull(db.getGroup("sip:9001@poc.example"));
        assertTrue(db.getGroupMember("sip:9001@poc.example").isEmpty());
    }

    @Test
    public void eachUserHasADatabaseOfItsOwn() {
        db.insertMessage(message("sip:9001@poc.example", 1000));
        // Switching the helper to another user number opens that user's database, where the
        // message just written is absent.
        db.initDbHelp(RuntimeEnvironment.getApplication(), "13800000002");
        assertTrue(db.getMessage("sip:9001@poc.example").isEmpty());
    }

    private static PttMessageEntity message(String callId, long created) {
        PttMessageEntity message = new PttMessageEntity(null);
        message.setCallId(callId);
        message.setCreated(created);
        message.setContent("hi");
        return message;
    }
}
