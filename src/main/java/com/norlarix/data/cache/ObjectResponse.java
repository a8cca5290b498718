/*
 * Holds one parsed ObjectRequest reply: the raw JSON, the entries built by the data source, and
 * next_token, which is null when the reply had none or held a JSON null.
 */
package com.norlarix.data.cache;

import com.norlarix.model.Entity;
import com.norlarix.utils.json.JsonObject;

import java.util.List;

class ObjectResponse<E extends Entity, M extends DataSourceItem> implements PageData {
	private Object nextToken;
	private JsonObject json;
	private List<ListEntry<E, M>> items;

	public JsonObject getJson() {
		return json;
	}

	public void setJson(JsonObject json) {
		this.json = json;
	}

	public List<ListEntry<E, M>> getItems() {
		return items;
	}

	public void setItems(List<ListEntry<E, M>> items) {
		this.items = items;
	}

	public Object getNextToken() {
		return nextToken;
	}

	public void setNextToken(Object nextToken) {
		this.nextToken = nextToken;
	}

}
