/*
 * Group notification made of an Event kind with, optionally, the group entity and its member list.
 * The constructors fill progressively more of the payload, and anything omitted stays null until
 * the matching setter runs.
 */
package com.dalvelio.ptt.pttservice.event;

import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;

import java.util.List;

public class PttGroupEvent {
	/**
	 * Only three kinds exist: NONE, group info queried successfully, and group deleted.
	 */
	public enum Event {
		NONE,                   		//空类型
		GROUP_INFO_OK,          		//群组信息查询成功
		GROUP_INFO_DELETE   			//群组删除
	}
	private Event event;
	private PttGroupEntity groupEntity;
	private List<PttGroupMemberEntity> groupMemberList;
	
	/**
	 * Only the kind is set; the group entity and the member list remain null.
	 */
	public PttGroupEvent(Event event) {
		this.event = event;
	}
	
	public PttGroupEvent(Event event, PttGroupEntity groupEntity) {
		this.groupEntity = groupEntity;
		this.event = event;
	}
	
	/**
	 * Stores the member list reference as given; no copy is made.
	 */
	public PttGroupEvent(Event event, PttGroupEntity groupEntity
						, List<PttGroupMemberEntity> groupMemberList) {
		this.event = event;
		this.groupEntity = groupEntity;
		this.groupMemberList = groupMemberList;
	}
	
	public PttGroupEntity getGroupEntity() {
		return groupEntity;
	}
	
	public void setGroupEntity(PttGroupEntity groupEntity) {
		this.groupEntity = groupEntity;
	}
	
	public void setGroupMemberList(List<PttGroupMemberEntity> groupMemberList) {
		this.groupMemberList = groupMemberList;
	}
	
	public Event getEvent() {
		return event;
	}
	
	public void setEvent(Event event) {
		this.event = event;
	}

	public List<PttGroupMemberEntity> getGroupMemberList() {
		return groupMemberList;
	}
}
