/*
 * Backs a sliding list of media upload records, keeping them newest-first in mediaList and binding
 * each one to a SlideListItem row. getView wires each row's controls: delete asks for
 * confirmation, a tap opens UploadCollectActivity, and a long press retries a failed upload
 * through the PttService upload manager. The add, delete, update and clear methods change the same
 * list. Most of them refresh the view through the overridden notifyDataSetChanged, which also
 * slides the list view back.
 */
package com.cmcc.poc.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.UploadCollectActivity;
import com.cmcc.poc.ui.widget.SlideListItem;
import com.cmcc.poc.ui.widget.SlidePauseListView;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.ImageCompress;
import com.dalvelio.ptt.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UploadAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	Logger logger = Logger.getLogger(UploadAdapter.class);
	private Context context;
	/**
	 * Starts at the current time. Changed only by addItemData and deleteItemData, which may lower
	 * it to an item's created time or raise it to the head item's created time.
	 */
	private long lastUpdated = DateUtil.getTime();
	private SlidePauseListView listView;
	/**
	 * Index read by getCurItem. It is only changed through setSelectItem and is not kept in step
	 * when the list changes.
	 */
	private int selectItem = 0;
	private List<MediaUploadEntity> mediaList = new ArrayList<MediaUploadEntity>();

	private PttService pttService;

	public UploadAdapter(Context context, PttService pttService, SlidePauseListView listView) {
		this.context = context;
		this.pttService = pttService;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return mediaList.size();
	}

	@Override
	public Object getItem(int position) {
		return mediaList.get(position);
	}

	/**
	 * Linear search by entity id. Returns null when no entry matches.
	 */
	public Object getItemById(int id) {
		MediaUploadEntity mediaUploadEntity = null;
		Iterator<MediaUploadEntity> iter = mediaList.iterator();
		while (iter.hasNext()) {
			MediaUploadEntity entity = iter.next();
			if (entity.getId() == id) {
				mediaUploadEntity = entity;
				break;
			}
		}
		return mediaUploadEntity;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so it changes whenever items are inserted at the
		// front.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Captured as final so the listeners below act on this position's entity, not on whatever
		// the recycled row later shows.
		final MediaUploadEntity uploadEntity = (MediaUploadEntity) getItem(position);
		SlideListItem uploadView;

		// Only a freshly inflated row gets initView. Recycled rows keep the service they were
		// first given.
		if (convertView == null) {
			uploadView = (SlideListItem) LayoutInflater.from(context).inflate(R.layout.item_upload_slide, parent, false);
			uploadView.initView(pttService);
			convertView = uploadView;
		} else {
			uploadView = (SlideListItem) convertView;
		}

		View btnDelete = uploadView.getBtnDelete();
		View itemUpload = uploadView.getItemLayout();

		// Listeners are reassigned on every bind because a recycled row still holds listeners for
		// its previous entity.
		if (btnDelete != null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtil.showCommonDialog(context,
							R.string.upload_delete_title,
							R.string.upload_prompt_delte_item_confirm,
							R.string.cancel, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// do nothing
								}
							},
							R.string.confirm, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The record is removed from the manager first, then from this
									// list. deleteItem already notifies, so the following call
									// refreshes a second time.
									pttService.getMediaUploadManager().deleteMedia(uploadEntity.getId());
									deleteItem(uploadEntity);
									notifyDataSetChanged();
								}
							});
				}
			});
		}

		if (itemUpload != null) {
			itemUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					entryUploadCollectActivity(uploadEntity.getPath(),uploadEntity.getId(),uploadEntity.getMediaType());
				}
			});
			itemUpload.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so no click follows. A long press on
					// any non-failed item falls through with false.
					boolean result = false;
					// a failed upload is retried on long press
					if (uploadEntity.getStatus() == MediaUploadConstant.UPLOAD_FAIL) {
						// When getQuality() is true the manager gets a null path. Otherwise a
						// compressed copy is made and offered instead of the original.
						if(uploadEntity.getQuality()){
							pttService.getMediaUploadManager().reUploadMedia(uploadEntity, null, uploadEntity.getQuality());
						}else{
							String filePath = null;
							File fileOrigin = new File(uploadEntity.getPath());
							try {
								filePath = ImageCompress.compressImage(uploadEntity.getPath (), 80);
								File fileCompress = new File(filePath);
								// The smaller file wins. For example, a 500 KB original with a 600
								// KB compressed copy sends the original path.
								if(FileUtil.getFileLen(fileOrigin)<=FileUtil.getFileLen(fileCompress)){
									filePath = uploadEntity.getPath();
								}
								pttService.getMediaUploadManager().reUploadMedia(uploadEntity, filePath, uploadEntity.getQuality());
							} catch (FileNotFoundException e) {
								// On this failure nothing is re-uploaded, and the user is told the
								// file is gone.
								e.printStackTrace();
								DialogUtil.showPromptDialog(context, R.drawable.common_icon_prompt_warn,
										R.string.upload_collect_prompt_file_is_not_exist);
							}

						}
						result = true;
					}
					return result;
				}
			});
		}

		uploadView.showUpload((MediaUploadEntity) getItem(position));
		return convertView;
	}

	/**
	 * Does nothing when the path is null or the file no longer exists. Otherwise it passes the
	 * type, id and path as extras.
	 */
	private void entryUploadCollectActivity(String path,long uploadId,int type){
		if (path != null && FileUtil.isFileExist(path)) {
			Intent intent = new Intent(context,UploadCollectActivity.class);
			intent.putExtra("mediaType", type);
			intent.putExtra("mediaId", uploadId);
			intent.putExtra("mediaPath", path);
			context.startActivity(intent);
		}
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every refresh through this adapter, including the internal ones, also slides the list
		// view back.
		listView.slideBack();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MediaUploadEntity mediaInfo = (MediaUploadEntity) getItem(position);
		if(mediaInfo == null){
			return;
		}

		// Only image and video items open the collect screen. Unlike a tap on the row layout, no
		// path is sent and file existence is not checked.
		if (mediaInfo.getMediaType() == MediaUploadConstant.IMAGE) {
			Intent intent = new Intent(context,UploadCollectActivity.class);
			intent.putExtra("mediaId", mediaInfo.getId());
			intent.putExtra("mediaType",MediaUploadConstant.IMAGE);
			context.startActivity(intent);
		}else if (MediaUploadConstant.VIDEO == mediaInfo.getMediaType()) {
			Intent intent = new Intent(context,UploadCollectActivity.class);
			intent.putExtra("mediaId", mediaInfo.getId());
			intent.putExtra("mediaType",MediaUploadConstant.VIDEO);
			context.startActivity(intent);
		}
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	/**
	 * Ids are compared null-safely. A known id replaces its old entry and moves to the front. The
	 * method returns right after the removal, so the for-each loop never advances past the
	 * modified list.
	 */
	public void addItemData(MediaUploadEntity data) {

		for(MediaUploadEntity uploadEntity :mediaList ){
			if(data.getId() == null ? uploadEntity.getId() == null : data.getId().equals(uploadEntity.getId())){
				mediaList.remove(uploadEntity);
				mediaList.add(0,data);
				notifyDataSetChanged();
				return;
			}
		}
		// Only the new-item path reaches here. It prepends without notifying, leaving the refresh
		// to the caller.
		if(data.getCreated()<lastUpdated){
			lastUpdated = data.getCreated();
		}
		if(mediaList.size()>10){
			MediaUploadEntity mediaUploadEntity = mediaList.get(0);

			if(mediaUploadEntity.getCreated() >lastUpdated){
				lastUpdated = mediaUploadEntity.getCreated();
			}
		}

		mediaList.add(0,data);
	}

	public void pullList(List<MediaUploadEntity> mediaUploadEntityList){
		// Copies each element into the adapter's own list, so later changes to the caller's list
		// are not reflected.
		mediaList.clear();
		for(MediaUploadEntity mediaUploadEntity:mediaUploadEntityList){
			mediaList.add(mediaUploadEntity);
		}
		notifyDataSetChanged();
	}

	public void deleteItemData(long id) {
		Iterator<MediaUploadEntity> iter = mediaList.iterator();
		while (iter.hasNext()) {
			MediaUploadEntity mediaInfo = iter.next();
			// Stops at the first match and notifies only when something was removed.
			if (mediaInfo.getId() == id) {
				if(mediaInfo.getCreated()<lastUpdated){
					lastUpdated = mediaInfo.getCreated();
				}
				mediaList.remove(mediaInfo);
				notifyDataSetChanged();
				break;
			}
		}
	}

	private void deleteItem(MediaUploadEntity mediaUploadEntity) {
		deleteItemData(mediaUploadEntity.getId());
	}

	public void clearItemData(){
		mediaList.clear();
		notifyDataSetChanged();
	}

	public void updateState(long mediaId,int stateCode){
		Iterator<MediaUploadEntity> iter = mediaList.iterator();
		while (iter.hasNext()) {
			MediaUploadEntity mediaInfo = iter.next();
			// Changes the status in place without notifying, so the row redraws only on the next
			// refresh.
			if (mediaInfo.getId() == mediaId) {
				mediaInfo.setStatus(stateCode);
				break;
			}
		}
	}

	public Object getCurItem() {
		// Returns null for an empty list or an index that is out of range.
		if (mediaList.size() == 0 || selectItem <0 ||selectItem >= mediaList.size()) {
			return null;
		}
		return mediaList.get(selectItem);
	}
}
