/*
 * Builds a GET request for one page of items, queues it, and turns the JSON reply into a
 * PageResponse. Volley calls parseNetworkResponse first: it rejects unparsable or error replies,
 * reads the paging fields, and asks the listener to build entries when that listener is an
 * EntityDataSource. deliverResponse then passes the PageResponse to the listener once and drops
 * the reference.
 */
package com.norlarix.data.cache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.network.BaseApiRequest;
import com.norlarix.model.Entity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.List;
import java.util.Map;

class ItemsRequest<E extends Entity, M extends DataSourceItem> extends BaseApiRequest {
	/**
	 * Receives the parsed page and is cleared after the first delivery. When it is also an
	 * EntityDataSource, it supplies the offset and builds the entries during parsing.
	 */
	private Response.Listener<PageData> listener;

	/* Public methods */
	public static <E extends Entity, M extends DataSourceItem> ItemsRequest<E, M> create(String path, Map<String, Object> params, Response.Listener<PageData> listener,
			Response.ErrorListener errorListener) {
		// The map returned by signParams, not the raw params, is used for both the URL and
		// enqueue.
		Map<String, Object> data = signParams(params);
		URL url = UrlBuilder.buildDefaultUrl(path, data);

		ItemsRequest<E, M> r = new ItemsRequest<E, M>(url, listener, errorListener, Method.GET);
		enqueue(r, path, data);
		return r;
	}
	/* End public methods */

	/* Overrides */
	@Override
	public Priority getPriority() {
		return Priority.NORMAL;
	}

	@Override
	protected void deliverResponse(Object response) {
		// Every success result in this class holds a PageResponse, so the object Volley delivers
		// here is one.
		dispatchResponse((PageResponse<E, M>) response);
	}

	@Override
	protected Response<PageResponse<E, M>> parseNetworkResponse(NetworkResponse response) {
		JsonObject rJson;
		try {
			// The whole body is decoded as UTF-8. A parse failure becomes the generic localized
			// error text rather than a thrown exception.
			rJson = new JsonObject(new String(response.data, Charsets.UTF_8));
		}
		catch (JsonException e) {
			e.printStackTrace();
			return Response.error(new VolleyError(PVApplication.getInstance().getResources().getString(R.string.error)));
		}

		// UrlBuilder turns an API-level error in well-formed JSON into a VolleyError. Null means
		// the reply can be used.
		VolleyError error = UrlBuilder.toVolleyError(getEndpoint(), rJson);

		if (error != null) {
			Logger.error("Error handling req %s, got response %s", getUrl(), rJson);
			return Response.error(error);
		}

		/* Parse tokens */
		UrlBuilder.parseToken(rJson);
		AccountSession.ensureVisitorId();

		PageResponse<E, M> ps = new PageResponse<E, M>();
		ps.setResponse(rJson);
		// Missing before_message_id or seed fields become empty strings, which matches the
		// PageResponse defaults.
		ps.setBeforeMessageId(rJson.optString("before_message_id", ""));
		ps.setSeed(rJson.optString("seed", ""));

		JsonObject rResult = rJson.optJsonObject("result");

		if (rResult != null) {
			JsonArray rItems = rResult.optJsonArray("items");

			// A result without an items array still counts as success, with more pages forced off
			// and items left null.
			if (rItems == null) {
				Logger.error("EMPTY ITEMS IN RESPONSE FROM SERVER %s", response);
				ps.setMoreAvailable(false);
				return Response.success(ps, getCacheEntry());
			}

			ps.setMoreAvailable(rResult.optBoolean("more_pages", false));

			// Entries are parsed only when the listener is an EntityDataSource. For any other
			// listener, items stays null and count stays 0.
			if (listener instanceof EntityDataSource) {
				EntityDataSource<E, M> ds = (EntityDataSource<E, M>) listener;
				// count takes the data source's getOffset() value, not the number of items in this
				// page.
				ps.setCount(ds.getOffset());
				JsonArray items = new JsonArray();
				// Non-object elements such as numbers, strings or nulls are dropped, so
				// parseEntries only sees JsonObjects.
				for (Object item : rItems) {
					if (item instanceof JsonObject) {
						items.add((JsonObject) item);
					}
				}
				List<ListEntry<E, M>> list = ds.parseEntries(items);
				ps.setItems(list);
			}
			return Response.success(ps, getCacheEntry());
		}
		else {
			// A reply with no result object is reported as an error.
			Logger.error("BAD DS RESPONSE FROM SERVER %s", response);
			ps.setMoreAvailable(false);
			return Response.error(new VolleyError("BAD DS RESPONSE FROM SERVER"));
		}
	}

	private ItemsRequest(URL url, Response.Listener<PageData> listener, Response.ErrorListener errorListener, int method) {
		super(method, url.toString(), errorListener);
		// Timeout 1000 ms, 2 retries, backoff multiplier 2: with Volley's rule, attempts time out
		// after 1000, then 3000, then 9000 ms.
		setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2f));
		this.listener = listener;
	}

	/**
	 * The listener is set to null after one call, so a second delivery does nothing.
	 */
	protected void dispatchResponse(PageResponse<E, M> response) {
		if (listener != null) {
			listener.onResponse(response);
		}
		listener = null;
	}
}
