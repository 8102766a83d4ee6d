/*
 * Bundles a company name, its contact and department lists, and an int updated value. Everything
 * is set once in the constructor, and the class has no setters.
 */
package com.dalvelio.ptt.pttservice.event;

import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttDepartEntity;

import java.util.List;

/**
 * XDM 目录事件
 *
 */

public class XdmDepartEvent {
    private String companyName;
    private List<PttContactEntity> contactList;
    private List<PttDepartEntity> departList;
    /**
     * Passed through unchanged; this class gives it no meaning or range.
     */
    private int updated;

    /**
     * The lists are kept by reference, so changes made to them after construction show through the
     * getters.
     */
    public XdmDepartEvent(String companyName, List<PttContactEntity> contactList,
                          List<PttDepartEntity> departList, int updated) {
        this.companyName = companyName;
        this.contactList = contactList;
        this.departList = departList;
        this.updated = updated;
    }

    public String getCompanyName() {
        return companyName;
    }

    public List<PttContactEntity> getContactList() {
        return contactList;
    }

    public List<PttDepartEntity> getDepartList() {
        return departList;
    }

    public int getUpdated() {
        return updated;
    }
}
