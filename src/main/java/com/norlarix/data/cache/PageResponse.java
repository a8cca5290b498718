/*
 * Holds one parsed ItemsRequest page: the seed, before_message_id and more-pages paging values,
 * the source offset recorded as count, the raw reply and the parsed entries.
 */
package com.norlarix.data.cache;

import com.norlarix.model.Entity;
import com.norlarix.utils.json.JsonObject;

import java.util.List;

class PageResponse<E extends Entity, M extends DataSourceItem> implements PageData {
	/**
	 * The defaults match what ItemsRequest writes for missing fields (empty strings, false, 0).
	 * items stays null unless an EntityDataSource parsed entries.
	 */
	private String seed = "";
	private String beforeMessageId = "";
	private boolean moreAvailable = false;
	private int count = 0;
	private JsonObject response;
	private List<ListEntry<E, M>> items;

	public String getSeed() {
		return seed;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}

	public String getBeforeMessageId() {
		return beforeMessageId;
	}

	public void setBeforeMessageId(String beforeMessageId) {
		this.beforeMessageId = beforeMessageId;
	}

	public boolean isMoreAvailable() {
		return moreAvailable;
	}

	public void setMoreAvailable(boolean moreAvailable) {
		this.moreAvailable = moreAvailable;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public JsonObject getResponse() {
		return response;
	}

	public void setResponse(JsonObject response) {
		this.response = response;
	}

	public List<ListEntry<E, M>> getItems() {
		return items;
	}

	public void setItems(List<ListEntry<E, M>> items) {
		this.items = items;
	}

}
