/*
 * Holds one conversation's messages in time order, oldest first, and binds each to a MessageView.
 * Live messages enter through addItem and older pages through loadHistoryList. Both skip entries
 * with a null or empty sender and audio with zero duration. oldMessageEntity tracks the oldest
 * message accepted. getLastMessageUpdated returns its creation time as the cursor for the next
 * history page, and reset clears both the list and the cursor. getView chooses the "mine" or
 * "other" rendering by comparing the sender with the logged-in user id.
 */
package com.cmcc.poc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.widget.MessageView;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private Logger logger = Logger.getLogger(MessageAdapter.class);
    private Context ctx;
    private PttService pttService;
    private ArrayList<PttMessageEntity> msgList = new ArrayList<>();
    /**
     * Cursor for history paging. Item 0 of msgList is expected to be this message.
     */
    private PttMessageEntity oldMessageEntity;

    public MessageAdapter(Context context, PttService service) {
        this.ctx = context;
        pttService = service;
    }

    /**
     * Inserts, updates or prepends a message. Example with times [10,20,30] and oldest 10: a new
     * id created at 25 is scanned from the end. 30 is later than 25, then 20 is not, so it is
     * inserted at index 2, giving [10,20,25,30]. If the scan reaches the same id first, only
     * status and path are copied onto the existing entry. A time at or before 10 makes the message
     * the new oldest, at index 0.
     */
    public void addItem(PttMessageEntity msg) {
        if (msg.getFromId() == null)
            return;

        if (msg.getFromId().equals(""))
            return;

        if (msg.getMsgType() == PttConstant.AUDIO && msg.getDuringTime() == 0)
            return;

        // The first accepted message becomes the cursor; if the list is empty it is then added as
        // the only entry.
        if(oldMessageEntity==null)
            oldMessageEntity = msg;

        if (msgList.size() > 0) {
            if (msg.getId() != oldMessageEntity.getId()) {
                if (msg.getCreated() > oldMessageEntity.getCreated()) {
                    // Scans from the newest end, so a message newer than all others is placed
                    // after one comparison.
                    for (int i = msgList.size(); i >0; i--) {
                        PttMessageEntity messageEntity = msgList.get(i-1);
                        if (messageEntity.getId() == msg.getId()) {
                            logger.v("update msg "+msg.getId());
                            messageEntity.setStatus(msg.getStatus());
                            messageEntity.setPath(msg.getPath());
                            break;
                        } else if (messageEntity.getCreated() <= msg.getCreated()) {
                            msgList.add(i, msg);
                            break;
                        }
                    }
                } else {
                    oldMessageEntity = msg;
                    msgList.add(0, msg);
                }
            } else {
                // A message with the same id as the cursor refreshes item 0, which is taken to be
                // that message.
                PttMessageEntity messageEntity = msgList.get(0);
                messageEntity.setStatus(msg.getStatus());
                messageEntity.setPath(msg.getPath());
            }
        } else {
            msgList.add(msg);
        }
        logger.v("addItem lastMessageUpdated:%d, fromId:%s id:%d ", oldMessageEntity.getCreated(),oldMessageEntity.getFromId(),oldMessageEntity.getId());
        notifyDataSetChanged();
    }

    /**
     * Returns the first non-null element, which is the oldest message, or null when the list is
     * empty.
     */
    public PttMessageEntity getTopMsgEntity() {
        if (msgList.size() > 0) {
            for (Object object : msgList) {
                if (object instanceof PttMessageEntity) {
                    return (PttMessageEntity) object;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the caller's list in place, then inserts the accepted messages at the front in
     * ascending order. A page older than the current content therefore lands before it. Example:
     * current [30,40] and page [20,10] sort to [10,20], and inserting at 0 then 1 gives
     * [10,20,30,40].
     */
    public void loadHistoryList(List<PttMessageEntity> msgList) {
        logger.v("loadHistoryList");
        if (msgList == null)
            return;

        if (msgList.size() > 0) {
            Collections.sort(msgList, new MessageTimeComparator()); //先按时间排序，然后再插入聊天列表。
            // position in the chat list for the next accepted history message
            int insertIndex = 0;
            for (int i = 0; i < msgList.size(); i++) {
                PttMessageEntity msg = msgList.get(i);
                if (msg.getFromId() == null)
                    continue;

                if (msg.getFromId().equals(""))
                    continue;

                if (msg.getMsgType() == PttConstant.AUDIO && msg.getDuringTime() == 0)
                    continue;

                // Moves the cursor to the earliest accepted message of the page.
                if (oldMessageEntity == null) {
                    oldMessageEntity = msg;
                } else if (msg.getCreated() < oldMessageEntity.getCreated()) {
                    oldMessageEntity = msg;
                }

                this.msgList.add(insertIndex++, msg);
            }
            // The list is redrawn only when the page is non-empty.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the list; the caller must refresh it.
     */
    public void reset() {
        msgList.clear();

        oldMessageEntity = null;
    }

    /**
     * With no message yet, returns the current time, so the first history request starts from now.
     */
    public long getLastMessageUpdated() {
        if(oldMessageEntity!=null)
        return oldMessageEntity.getCreated();
        return DateUtil.getTime();
    }

    /**
     * Copies only the status onto the first entry with the same id. Nothing is redrawn if no entry
     * matches.
     */
    public void updateItemState(PttMessageEntity messageEntity) {
        for (PttMessageEntity object : msgList) {
            if (messageEntity.getId() == object.getId()) {
                object.setStatus(messageEntity.getStatus());
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getCount()
    {
        return msgList == null ? 0 : msgList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions give null, and getView then skips binding.
        return (position < getCount() && position >= 0) ? msgList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageView messageView;
        if (convertView == null) {
            // initView runs once per inflated view; recycled views keep the service and adapter
            // they were given.
            messageView = (MessageView) LayoutInflater.from(ctx).inflate(R.layout.item_message, parent, false);
            messageView.initView(pttService, this);
            convertView = messageView;
        } else {
            messageView = (MessageView) convertView;
        }

        Object itemObj = getItem(position);
        if (itemObj != null) {
            PttMessageEntity messageEntity = (PttMessageEntity) itemObj;
            String userId = PttLoginSp.instance().getUserId();
            // The add filters guarantee a non-null sender here.
            if (messageEntity.getFromId().equals(userId)) {
                switch (messageEntity.getMsgType()) {
                    case PttConstant.PTT: //ptt message
                        messageView.showMinePttMsg(messageEntity);
                        break;
                    case PttConstant.TEXT: //text message
                        messageView.showMineTxtMsg(messageEntity);
                        break;
                    case PttConstant.IMAGE: //picture message
                        messageView.showMinePhotoMsg(messageEntity);
                        break;
                    case PttConstant.AUDIO: //audio message
                        messageView.showMineAudioMsg(messageEntity);
                        break;
                    case PttConstant.VIDEO: //video message
                        messageView.showMineVideoMsg(messageEntity);
                        break;
                    default:
                        break;
                }
            } else {
                switch (messageEntity.getMsgType()) {
                    case PttConstant.PTT: //ptt message
                        messageView.showOtherPttMsg(messageEntity);
                        break;
                    case PttConstant.TEXT: //text message
                        messageView.showOtherTxtMsg(messageEntity);
                        break;
                    case PttConstant.IMAGE: //picture message
                        messageView.showOtherPhotoMsg(messageEntity);
                        break;
                    case PttConstant.AUDIO: //audio message
                        messageView.showOtherAudioMsg(messageEntity);
                        break;
                    case PttConstant.VIDEO: //video message
                        messageView.showOtherVideoMsg(messageEntity);
                        break;
                    case PttConstant.UNKOWN: //unknown message
                        messageView.showOtherUnkownMsg(messageEntity);
                        break;
                }
            }

            // Set for every bound message, so a recycled view never keeps the previous time.
            messageView.showTimeMsg(DateUtil.getSessionTime(messageEntity.getCreated()));
        }

        return convertView;
    }

    /**
     * Sorts ascending by creation time. Long.compare avoids the overflow that subtracting two long
     * values could cause.
     */
    public static class MessageTimeComparator implements Comparator<PttMessageEntity> {

        @Override
        public int compare(PttMessageEntity lhs, PttMessageEntity rhs) {
            return Long.compare(lhs.getCreated(), rhs.getCreated());
        }
    }
}
