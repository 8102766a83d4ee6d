/*
 * Call notification carrying an Event kind and, depending on the constructor used, the call
 * entity, its member list or a message entity. Queue priority and position are set by no
 * constructor; they stay 0 until setQueueResponse fills both. Any payload a constructor leaves out
 * is null, so consumers should read getEvent first and use only the getters that kind populates.
 */
package com.dalvelio.ptt.pttservice.event;

import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;

import java.util.List;

/***
 *  Call相关类型
 *
 */

public class PttCallEvent {
	public enum Event {
		NONE,                   		//空类型

		CALL_LOCK,

		CALL_UNLOCK,

		CALL_RING,  					//用户手动点对点集群群组时，先返回，服务器将发起ringing命令，此后成员状态提示应为在线

		CALL_ESTABLISH,         		//呼叫建立, 表明有人成功加入Call,有可能是第一个成员加入,即Call建立本身,应由第一个加入的成员处理成员状态

		CALL_CLOSED,            		//呼叫关闭,本地成员主动close或服务器CallCloseCmd通知删除Call

		CALL_INCOMING,          		//收到呼叫，没有被阻塞或者静默

		CALL_REMOTE_CANCLE,     		//呼叫方在未建立之前取消呼叫

		CALL_MEMBER_STATUS, 	 		//对讲组或者一对一对讲成员在线状态变化,包含呼叫建立时。 详细类型见 ONLINE_STATUS

		CALL_BURST_GRANT,				//互斥call ： take 返回址 应刷新member状态

		CALL_BURST_DENY,				//本次不允许发言

		CALL_BURST_TAKEN, 				//CALL发言已/或被占用

		CALL_BURST_REVOKE,				//强拆，显示发言者信息

		CALL_BURST_IDLE,

		CALL_BURST_QUEUE_RESPONSE,		//队列应答

		CALL_MESSAGE,             		//Call/Group消息,包含Call/Group被创建、被删除以及所有人或组主修改通知

		CALL_ACCEPT,					// P2P calling ,accepted

		CALL_REJECT,					// P2P calling ,rejected

		CALL_SEND_MESSAGE_RSP			// a messaage sent  from local client has got response from server.

	}
	private Event event;
	private PttCallEntity callEntity;
	private List<PttCallMemberEntity> callMemberList;
	private PttMessageEntity messageEntity;
	/**
	 * Set together with queuePosition by setQueueResponse; it is 0 when no queue response was
	 * recorded.
	 */
	private int proirity;
	private int queuePosition;

	/**
	 * Leaves the call entity, the member list and the message entity null.
	 */
	public PttCallEvent(Event event) {
		this.event = event;
	}
	
	public PttCallEvent(Event event, PttCallEntity callEntity) {
		this.callEntity = callEntity;
		this.event = event;
	}
	
	/**
	 * The list reference is stored as given, so later changes to that list are visible through
	 * getCallMemberList.
	 */
	public PttCallEvent(Event event, PttCallEntity callEntity
						, List<PttCallMemberEntity> callMemberList) {
		this.event = event;
		this.callEntity = callEntity;
		this.callMemberList = callMemberList;
	}
	
	public PttCallEvent(Event event, PttCallEntity callEntity, PttMessageEntity messageEntity) {
		this.event = event;
		this.callEntity = callEntity;
		this.messageEntity = messageEntity;
	}


	public PttMessageEntity getMessageEntity() {
		return messageEntity;
	}

	public void setMessageEntity(PttMessageEntity messageEntity) {
		this.messageEntity = messageEntity;
	}

	/**
	 * This is the only way to set priority and queue position, and neither value is checked here.
	 */
	public void setQueueResponse(int proirity, int queuePosition) {
		this.proirity = proirity;
		this.queuePosition = queuePosition;
	}

	public int getProirity() {
		return proirity;
	}

	public int getQueuePosition() {
		return queuePosition;
	}

	public PttCallEntity getCallEntity() {
		return callEntity;
	}
	
	public void setCallEntity(PttCallEntity callEntity) {
		this.callEntity = callEntity;
	}
	
	public void setCallMemberList(List<PttCallMemberEntity> callMemberList) {
		this.callMemberList = callMemberList;
	}
	
	public Event getEvent() {
		return event;
	}
	
	public void setEvent(Event event) {
		this.event = event;
	}

	public List<PttCallMemberEntity> getCallMemberList() {
		return callMemberList;
	}
}
