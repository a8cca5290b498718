/*
 * Builds a GET request from the params plus a path id, queues it, and parses the JSON reply into
 * an ObjectResponse. The reply's content may be an object holding next_token and items, or a bare
 * array of items. In both forms, the items are unwrapped and, when the listener is an
 * EntityDataSource, turned into entries by it. deliverResponse hands the result to the listener
 * once and then drops it.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Volley Request for Norlarix API.
 */
class ObjectRequest<E extends Entity, M extends DataSourceItem> extends BaseApiRequest {

	private Response.Listener<PageData> listener;

	/* Public methods */
	public static <E extends Entity, M extends DataSourceItem> ObjectRequest<E, M> create(String path, Map<String, Object> params,
			Response.Listener<PageData> listener, Response.ErrorListener errorListener) {
		// The JsonObject returned by withPathId is used for both the URL and enqueue.
		JsonObject p = withPathId(new JsonObject(params));
		URL url = UrlBuilder.buildApiUrl(path, p);
		ObjectRequest<E, M> r = new ObjectRequest<>(url, listener, errorListener, Method.GET);
		enqueue(r, path, p);
		return r;
	}

	/* Overrides */
	@Override
	protected void deliverResponse(Object response) {
		// Every success result here holds an ObjectResponse, so this cast matches what
		// parseNetworkResponse produced.
		dispatchResponse((ObjectResponse<E, M>) response);
	}

	@Override
	protected Response<ObjectResponse<E, M>> parseNetworkResponse(NetworkResponse response) {
		// The body is read through a UTF-8 reader. The finally block closes it on both success and
		// parse failure, and a failed close is only logged.
		Reader reader = new InputStreamReader(new ByteArrayInputStream(response.data), Charsets.UTF_8);
		JsonObject rJson = null;
		try {
			rJson = new JsonObject(reader);
		}
		catch (JsonException e) {
			Logger.error("Error parsing JSON");
			return Response.error(new VolleyError(PVApplication.getInstance().getResources().getString(R.string.error)));
		}
		finally {
			try {
				reader.close();
			}
			catch (IOException e) {
				Logger.error("Error closing input stream");
			}
		}

		// A reply with an error key fails, using the error's message or, when it is absent, the
		// generic localized error text.
		if (rJson.containsKey("error")) {
			JsonObject error = rJson.getJsonObject("error");
			VolleyError verror = new VolleyError(error.optString("message", PVApplication.getInstance().getResources().getString(R.string.error)));
			Logger.error("Error handling req %s, got response %s", getUrl(), rJson);
			return Response.error(verror);
		}

		AccountSession.ensureVisitorId();
		ObjectResponse<E, M> ds = new ObjectResponse<>();
		ds.setJson(rJson);
		// content is looked up both as an object and as an array, so either reply shape is
		// accepted.
		JsonObject content = rJson.optJsonObject("content");
		JsonArray items = rJson.optJsonArray("content");

		if (content != null || items != null) {
			Object nextToken = null;
			if (content != null) {
				nextToken = content.opt("next_token");
				// A JSON null next_token is stored as Java null, so callers can test for the last
				// page with a plain null check.
				nextToken = JsonObject.NULL.equals(nextToken) ? null : nextToken;
				items = content.optJsonArray("items");
				ds.setNextToken(nextToken);
			}
			else {
				// Array-form content carries no paging token.
				ds.setNextToken(null);
			}

			// Object-form content without items succeeds with items left null.
			if (items == null) {
				Logger.error("EMPTY ITEMS IN RESPONSE FROM SERVER %s", response);
				return Response.success(ds, getCacheEntry());
			}
			if (listener instanceof EntityDataSource) {
				EntityDataSource<E, M> feed = (EntityDataSource<E, M>) listener;
				JsonArray itemsArray = new JsonArray();
				for (Object item : items) {
					if (item instanceof JsonObject) {
						JsonObject itemObject = (JsonObject) item;
						// Items with a null class are skipped. A list-item wrapper with an object
						// contributes that inner object, and any other classed item is kept whole;
						// e.g. {class: list-item, object: {id: 1}} adds {id: 1}.
						String itemClass = itemObject.getString("class");
						if (itemClass != null) {
							final JsonObject object = itemObject.optJsonObject("object");
							if ("list-item".equals(itemClass) && object != null) {
								itemsArray.add(object);
							}
							else {
								itemsArray.add((JsonObject) item);
							}
						}
					}
				}

				List<ListEntry<E, M>> list = feed.parseEntries(itemsArray);
				ds.setItems(list);
			}
		}
		else {
			// If content is neither an object nor an array, the reply is reported as an error.
			Logger.error("BAD DS RESPONSE FROM SERVER %s", response);
			return Response.error(new VolleyError("BAD DS RESPONSE FROM SERVER"));
		}
		return Response.success(ds, getCacheEntry());
	}

	/**
	 * The listener is cleared after one call, so a repeated delivery is ignored.
	 */
	protected void dispatchResponse(ObjectResponse<E, M> response) {
		if (listener != null) {
			listener.onResponse(response);
		}
		listener = null;
	}

	@Override
	public Priority getPriority() {
		return Priority.NORMAL;
	}

	/* Private methods */
	private ObjectRequest(URL url, Response.Listener<PageData> listener, Response.ErrorListener errorListener, int method) {
		super(method, url.toString(), errorListener);
		// Same retry behaviour as ItemsRequest: 2 retries, with timeouts of 1000, 3000 and 9000
		// ms.
		setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2f));
		this.listener = listener;
	}
	/* End private methods */
}
