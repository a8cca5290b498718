/*
 * Holds an ordered, de-duplicated list of entities, each optionally paired with a model, that
 * backs a named API query with its parameters. Weakly held observers are told about every insert,
 * removal and clear. loadRange either answers its listener at once from the loaded items or queues
 * a ListenerDispatcher and starts a network request. This object is itself the Volley listener for
 * that request: a response appends the new entries and replays the queued dispatchers, and an
 * error fails them. Paging uses either page numbers (page, length, seed, before_message_id) or a
 * next_token cursor, and which one is fixed at construction. The items list and entitySet must
 * always change together.
 */
package com.norlarix.data.cache;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.norlarix.network.BaseApiRequest;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelFactory;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class EntityDataSource<E extends Entity, M extends DataSourceItem>
        implements Response.ErrorListener, Response.Listener<PageData> {

    /**
     * Each value selects one observer callback: onInsert gives onItemsAdded, onInsertAll gives
     * onItemsLoaded, onDelete gives onItemsChanged and onDeleteAll gives onItemsCleared.
     */
    public static enum ChangeType {
        onInsert, onInsertAll, onDelete, onDeleteAll
    }

    /**
     * Checked against each batch passed to an insert, add or replace, not against the total list,
     * so repeated appends can grow the list past this size.
     */
    private static final int MAX_CACHE_SIZE = 1000;

    /**
     * Ordered entries as shown to observers. entitySet mirrors their entities so that contains()
     * is a hash lookup, and every add or remove updates both.
     */
    private final List<ListEntry<E, M>> items = new ArrayList<ListEntry<E, M>>();
    private final Set<E> entitySet = new HashSet<E>();
    private final EntityConverter<E, M> converter;
    /**
     * Observers are keys of a WeakHashMap, so an observer no longer referenced elsewhere drops out
     * silently. The values are unused nulls.
     */
    private final Map<ItemListener<E, M>, Object> observers = Collections
            .synchronizedMap(new WeakHashMap<ItemListener<E, M>, Object>());

    /**
     * Holds the stripped query parameters plus the paging keys that fetchFromNetwork writes into
     * it before each request.
     */
    private final TreeMap<String, Object> params =
            new TreeMap<String, Object>();
    /**
     * Dispatchers waiting on the request in flight. While this list is non-empty, loadRange queues
     * new callers instead of starting another fetch.
     */
    private final List<ListenerDispatcher<E, M>> pendingRequests = new ArrayList<ListenerDispatcher<E, M>>();
    private final boolean useCursor;
    private boolean hasError = false;
    private String name = "";
    private String queryString = "";
    /**
     * Set on each page-mode fetch to page × pageSize. With page 2 and pageSize 30 it is 60.
     */
    private int offset;
    /**
     * Count reported by the last page response. getPageNumber divides it by pageSize to pick the
     * next page.
     */
    private int pageIndex = 0;
    private int pageSize = -1;
    private boolean hasMore = false;
    private Date lastUpdated = null;
    private JsonObject responseMeta;
    private String beforeMessageId = "";
    private String seed = "";
    private boolean loggedInDependent = false;
    /**
     * Caps getTotalCount and canLoadMore without trimming the items themselves.
     */
    private int limit = Integer.MAX_VALUE;
    private BaseApiRequest request = null;
    /**
     * Cursor from the last cursor-mode response. Null means there is no further page.
     */
    private Object nextToken;
    /**
     * Created lazily by loadFresh so the newest first page can be checked without touching this
     * list.
     */
    private EntityDataSource<E, M> freshSource = null;

    /**
     * Only builds the query string from the entity's keys and the filter type. The name stays
     * empty and hasMore stays false, so loadRange answers at once and never fetches.
     * updatePageSize is never called, so pageSize stays at -1.
     */
    public EntityDataSource(Entity entity, String filterType) {
        this.converter = new EntityConverter<E, M>(){};
        JsonObject queryParam = new JsonObject();
        if (entity != null) {
            String keys = ModelFactory.toKeyString(entity);
            queryParam.putString("entity_id", keys);
        }
        queryParam.putString("type", filterType);

        queryString = queryParam.toString();
        useCursor = false;
    }

    public EntityDataSource(String name, JsonObject params) {
        this(name, params, null);
    }

    /**
     * setQuery runs before updatePageSize because the page size depends on the name. Initial items
     * are inserted before any observer can be registered, so their notification reaches no one.
     */
    public EntityDataSource(String name, JsonObject params,
            List<E> initialItems) {
        this.converter = new EntityConverter<E, M>(){};
        setQuery(name, params);
        updatePageSize(true);
        if (initialItems != null) {
            addItems(initialItems);
        }
        // Cursor paging is used only for a non-empty name that UrlBuilder recognizes as an API
        // action. Every other query uses page numbers.
        useCursor =
                !Strings.isNullOrEmpty(name) && UrlBuilder.isApiAction(name);
    }

    /**
     * Removes the five paging keys so that two queries differing only in paging compare equal and
     * produce the same query string.
     */
    private static JsonObject stripPagingParams(Map<String, Object> params) {
        JsonObject clean = new JsonObject(params);
        clean.removeKey("page");
        clean.removeKey("before_message_id");
        clean.removeKey("seed");
        clean.removeKey("length");
        clean.removeKey("next_token");
        return clean;
    }

    /**
     * Whether or not two queries are sufficiently the same as to have the same
     * results (non-paging related params are equal and base action is the same)
     */
    public static boolean sameQuery(String name, Map<String, Object> params,
            String otherName, Map<String, Object> otherParams) {
        // A null name on either side counts as the same query. setQuery turns a null new name into
        // "" first, so it never takes this branch.
        if (name == null || otherName == null) {
            return true;
        }
        if (!name.equals(otherName)) {
            return false;
        }
        if (params == null && otherParams == null) {
            return true;
        }
        // Example: ("a", null) against ("a", {}) is false here, while ("a", {page:1, q:"x"})
        // against ("a", {page:2, q:"x"}) is true after stripping.
        if (params == null || otherParams == null) {
            return false;
        }
        if (params.isEmpty() && otherParams.isEmpty()) {
            return true;
        }
        return Objects.equal(stripPagingParams(params),
                stripPagingParams(otherParams));
    }

    /**
     * Casts this same instance. The stored entities are not converted or checked.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public <EM extends Entity>
            EntityDataSource<EM, M> asType() {
        return (EntityDataSource<EM, M>) this;
    }

    public void setQuery(String newQueryName, JsonObject newQueryParams) {
        boolean changed = false;

        if (newQueryName == null) {
            newQueryName = "";
        }

        // Only a change in name or non-paging parameters replaces the stored query. Passing the
        // same query again keeps the loaded items.
        if (!sameQuery(this.name, this.params, newQueryName, newQueryParams)) {
            changed = true;
            this.name = newQueryName;
            this.params.clear();
            if (newQueryParams != null) {
                this.params.putAll(stripPagingParams(newQueryParams));
            }
        }

        if (changed) {
            // The old request is cancelled and its queued listeners are failed before the list is
            // cleared, so none of them waits for results of the old query.
            if (request != null) {
                request.cancel();
                request = null;
            }
            dispatchPending();
        }

        // A changed query drops the old items and notifies observers.
        if (changed) {
            // A pageIndex of 0 makes the next page-mode fetch request page 1.
            pageIndex = 0;
            items.clear();
            entitySet.clear();
            notifyObservers(ChangeType.onDeleteAll, null, -1);
        }
        // This runs even when the query is unchanged, so every call restarts the before_message_id
        // anchor. seed and nextToken are left as they are.
        beforeMessageId = "";

        // Any non-empty query is assumed to have more data until a response says otherwise.
        hasMore = !this.name.isEmpty();
        rebuildQueryString();
    }

    /**
     * An empty name yields the string of an empty JsonObject. Otherwise the string holds the
     * action, the stripped parameters and the logged-in flag, so toggling that flag changes the
     * query identity.
     */
    private void rebuildQueryString() {
        JsonObject queryParam = new JsonObject();
        if (!Strings.isNullOrEmpty(name)) {
            queryParam.putString("action", name);
            queryParam.putJson("params", stripPagingParams(params));
            queryParam.putBoolean("logged_in_user_dependent", loggedInDependent);
        }
        queryString = queryParam.toString();
    }

    /**
     * Returns a json string representing the action and params
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * Appends items from json array to the end of the current list.
     */
    public void addEntries(JsonArray entries) {
        List<ListEntry<E, M>> itemList = parseEntries(entries);
        insertEntries(itemList);
    }

    /**
     * Appends entries whose entity is not already present. If the list was empty, observers get
     * onItemsLoaded and lastUpdated is stamped. Otherwise they get onItemsAdded with the old size
     * as the index; with three items and a new batch of two, the index is 3.
     */
    private void insertEntries(List<ListEntry<E, M>> itemList) {
        if (itemList != null) {
            if (itemList.size() > MAX_CACHE_SIZE) {
                Logger.warn("attempting to add %d results but only taking the first %d - %s",
                        itemList.size(),
                        MAX_CACHE_SIZE,
                        this);
                itemList = itemList.subList(0, MAX_CACHE_SIZE - 1);
            }
            if (!itemList.isEmpty()) {
                ChangeType listChangeType = ChangeType.onInsertAll;
                if (!items.isEmpty()) {
                    listChangeType = ChangeType.onInsert;
                }
                int index = items.size();
                for (ListEntry<E, M> item : itemList) {
                    if (!contains(item.getEntity())) {
                        items.add(item);
                        entitySet.add(item.getEntity());
                    }
                }
                notifyObservers(listChangeType, itemList, index);
                if (listChangeType == ChangeType.onInsertAll) {
                    lastUpdated = new Date();
                }
            }
        }
    }

    /**
     * Returns null for null input. Otherwise it returns entries in array order, skipping elements
     * that are not objects and objects that do not convert to an entity.
     */
    public List<ListEntry<E, M>> parseEntries(JsonArray entries) {
        List<ListEntry<E, M>> itemList = null;
        if (entries != null) {
            if (entries.size() > MAX_CACHE_SIZE) {
                Logger.warn("attempting to add %d results but only taking the first %d - %s",
                        entries.size(),
                        MAX_CACHE_SIZE,
                        this);
                JsonArray truncatedArray =
                        new JsonArray(entries.subList(0,
                                MAX_CACHE_SIZE - 1));
                entries = truncatedArray;
            }
            itemList = new LinkedList<ListEntry<E, M>>();
            for (int i = 0; i < entries.size(); i++) {
                JsonObject obj = entries.optJsonObject(i);
                if (obj == null) {
                    continue;
                }
                // Wrapped list items keep their payload under "object". If that key is missing,
                // obj becomes null, toEntity returns null and the element is skipped below.
                if ("list-item".equals(obj.optString("class"))) {
                    obj = obj.optJsonObject("object");
                }

                // take it out of the list item
                ListEntry<E, M> item = new ListEntry<E, M>();
                item.entity = converter.toEntity(obj);

                // that cast might fail if it's the wrong type of entity
                if (item.entity == null) {
                    Logger.error("Could not cast %s into entity type %s."
                            + " Check your template type for this data source: %s",
                            obj,
                            converter.entityClass,
                            this);
                    continue;
                }

                // The model may be null when conversion yields nothing of type M. The entry is
                // kept regardless.
                item.model = converter.toModel(obj);
                itemList.add(item);
            }
        }
        return itemList;
    }

    public boolean contains(E groupable) {
        return entitySet.contains(groupable);
    }

    /**
     * The items argument is null only for onDeleteAll. The index is passed through for inserts and
     * deletes, while onItemsLoaded and onItemsCleared take none.
     */
    private void notifyObservers(ChangeType reason,
            List<ListEntry<E, M>> items, int index) {
        Set<ItemListener<E, M>> observerSet = observers.keySet();
        for (ItemListener<E, M> observer : observerSet) {
            if (observer == null) {
                continue;
            }
            if (reason == ChangeType.onDelete) {
                List<E> entities = extractEntities(items);
                observer.onItemsChanged(this, entities, index);
            } else if (reason == ChangeType.onDeleteAll) {
                observer.onItemsCleared(this);
            } else if (reason == ChangeType.onInsert) {
                List<E> entities = extractEntities(items);
                observer.onItemsAdded(this, entities, index);
            } else if (reason == ChangeType.onInsertAll) {
                List<E> entities = extractEntities(items);
                observer.onItemsLoaded(this, entities);
            }
        }
    }

    /**
     * Lists.transform returns a lazy view, so each entity is read from the backing list only when
     * an observer accesses it.
     */
    private List<E> extractEntities(
            List<ListEntry<E, M>> entries) {
        return Lists.transform(entries,
                new Function<ListEntry<E, M>, E>() {
                    @Override
                    public E apply(
                            ListEntry<E, M> input) {
                        if (input == null) {
                            return null;
                        }
                        return input.entity;
                    }
                });
    }

    public void addItem(E newItem) {
        List<E> newItems = new ArrayList<E>();
        newItems.add(newItem);
        addItems(newItems);
    }

    /**
     * Wraps each entity in an entry without a model. Duplicates are filtered out later in
     * insertEntries.
     */
    public void addItems(List<E> newItems) {
        if (newItems != null) {
            if (newItems.size() > MAX_CACHE_SIZE) {
                Logger.warn("attempting to add %d results but only taking the first %d - %s",
                        newItems.size(),
                        MAX_CACHE_SIZE,
                        this);
                newItems = newItems.subList(0, MAX_CACHE_SIZE - 1);
            }
            List<ListEntry<E, M>> entries =
                    new LinkedList<ListEntry<E, M>>();
            for (E newItem : newItems) {
                ListEntry<E, M> entry = new ListEntry<E, M>();
                entry.entity = newItem;
                entries.add(entry);
            }
            insertEntries(entries);
        }
    }

    public void replaceItem(E newItem) {
        replaceItem(newItem, true);
    }

    public void replaceItem(E newItem, boolean shouldNotify) {
        List<E> newItems = new ArrayList<E>();
        newItems.add(newItem);
        replaceItems(newItems, shouldNotify);
    }

    /**
     * Puts the given entities first, without duplicates, and then appends the old entries whose
     * entity was not among them, in their old order. Example: items [A,B,C] and newItems [B,D]
     * give [B,D,A,C], and observers get onItemsAdded for [B,D] at index 0. A re-added entity gets
     * a fresh entry without its old model.
     */
    public void replaceItems(List<E> newItems, boolean shouldNotify) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        if (newItems.size() > MAX_CACHE_SIZE) {
            Logger.warn("attempting to add %d results but only taking the first %d - %s",
                    newItems.size(),
                    MAX_CACHE_SIZE,
                    this);
            newItems = newItems.subList(0, MAX_CACHE_SIZE - 1);
        }

        ChangeType listChangeType = ChangeType.onInsertAll;
        if (!items.isEmpty()) {
            listChangeType = ChangeType.onInsert;
        }

        List<ListEntry<E, M>> tempItems =
                new LinkedList<ListEntry<E, M>>(items);
        List<ListEntry<E, M>> newModels =
                new LinkedList<ListEntry<E, M>>();
        // Both structures are emptied before the loops so that contains() reflects only the list
        // being rebuilt.
        entitySet.clear();
        items.clear();

        for (E entity : newItems) {
            if (!contains(entity)) {
                ListEntry<E, M> entry = new ListEntry<E, M>();
                entry.entity = entity;
                items.add(entry);
                entitySet.add(entity);
                newModels.add(entry);
            }
        }
        for (ListEntry<E, M> item : tempItems) {
            if (!contains(item.getEntity())) {
                items.add(item);
                entitySet.add(item.getEntity());
            }
        }
        if (shouldNotify) {
            notifyObservers(listChangeType, newModels, 0);
        }
        // Stamped whenever the list was empty beforehand, even when notification is suppressed.
        if (listChangeType == ChangeType.onInsertAll) {
            lastUpdated = new Date();
        }
    }

    /**
     * Despite the name, old items not in itemList are kept after the new ones, as replaceItems
     * does.
     */
    public void setItems(List<E> itemList) {
        replaceItems(itemList, true);
    }

    /**
     * Remove items from the data source for this range [start, start+length)
     * 
     * @param start
     *            index of first item
     * @param length
     *            number of items to remove
     * @return false if the range is invalid
     */
    public boolean removeRange(int start, int length) {
        // Valid ranges need start in [0, size-1] and length no greater than size - start. With 5
        // items, (3, 2) passes and (3, 3) fails. An empty list always fails.
        int size = items.size();
        if (start < 0 || start > size - 1 || (length > size - start)) {
            return false;
        }
        List<ListEntry<E, M>> entries =
                new LinkedList<ListEntry<E, M>>();
        for (int i = 0; i < length; i++) {
            // Removing at the same index each time works because later entries shift down after
            // every removal.
            ListEntry<E, M> item = items.get(start);
            items.remove(start);
            entitySet.remove(item.entity);
            entries.add(item);
        }
        notifyObservers(ChangeType.onDelete, entries, start);
        return true;
    }

    public boolean removeItem(E item) {
        return removeItem(item, true);
    }

    /**
     * Removes only the first entry whose entity equals item. The index sent to observers is that
     * entry's position before removal.
     */
    public boolean removeItem(E item, boolean shouldNotify) {
        if (item == null) {
            return false;
        }
        int index = 0;
        Iterator<ListEntry<E, M>> iter = items.iterator();
        while (iter.hasNext()) {
            ListEntry<E, M> entry = iter.next();
            if (item.equals(entry.entity)) {
                iter.remove();
                entitySet.remove(entry.entity);
                List<ListEntry<E, M>> removedItems =
                        new LinkedList<ListEntry<E, M>>();
                removedItems.add(entry);
                if (shouldNotify) {
                    notifyObservers(ChangeType.onDelete, removedItems,
                            index);
                }
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * Resets all paging state but not seed. The in-flight request is cancelled and its queued
     * listeners are failed only if a request object exists. Observers are told only when there
     * were items to clear and the flag allows it.
     */
    public void clear(boolean shouldNotifyObservers) {
        beforeMessageId = "";
        pageIndex = 0;
        nextToken = null;
        params.remove("next_token");
        if (request != null) {
            request.cancel();
            request = null;
            dispatchPending();
        }
        hasMore = !name.isEmpty();
        if (!items.isEmpty()) {
            items.clear();
            entitySet.clear();
            if (shouldNotifyObservers) {
                notifyObservers(ChangeType.onDeleteAll, null, -1);
            }
        }
        responseMeta = null;
        lastUpdated = null;
    }

    public void reset() {
        clear(true);
    }

    public void addObserver(ItemListener<E, M> observer) {
        if (observer != null) {
            observers.put(observer, null);
        }
    }

    public void removeObserver(ItemListener<E, M> observer) {
        if (observer != null) {
            observers.remove(observer);
        }
    }

    /**
     * Linear scan by equals that returns -1 when no entry matches.
     */
    public int indexOf(E item) {
        int i = 0;
        for (ListEntry<E, M> entry : items) {
            if (entry.entity.equals(item)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * An index at or beyond the size is logged and returns null rather than throwing.
     */
    public E get(int index) {
        E item = null;
        if (index < items.size()) {
            item = items.get(index).entity;
        } else {
            Logger.error("Invalid index %d,, size is %d",
                    index,
                    items.size());
        }
        return item;
    }

    /**
     * Affects only page-mode fetches, through the length parameter and the offset.
     */
    public void updatePageSize(boolean twoColumns) {
        if ("activity.list".equals(name)) {
            pageSize = 50;
        } else {
            pageSize = twoColumns ? 30 : 12;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map, which also holds paging keys written by the latest fetch.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Returns a new list of the entities. Changing it does not affect this source.
     */
    public List<E> getItems() {
        List<E> entities = new ArrayList<E>();
        for (ListEntry<E, M> item : items) {
            entities.add(item.entity);
        }
        return entities;
    }

    public JsonObject getResponseMeta() {
        return responseMeta;
    }

    public void resetWith(List<E> newItems) {
        reset();
        addItems(newItems);
    }

    /**
     * Copies the other source's entries, including their models, after a full reset that notifies
     * observers. A source that is null, empty or limited to 0 leaves this one empty.
     */
    public void resetFrom(EntityDataSource<E, M> from) {
        reset();
        if (from == null || from.getTotalCount() <= 0) {
            return;
        }
        insertEntries(from.items);
    }

    public void loadFirstPage(PageListener<E, M> listener) {
        loadRange(0, 10, listener);
    }

    /**
     * Checked in this order: the requested range is already loaded; nothing more can load; a
     * logged-in user is needed but absent; a fetch is already queued; otherwise fetch. The current
     * user id is recorded so a queued request can be dropped if the user changes before its reply.
     * Example: with 25 items, range (20, 29) has 29 ≥ 25 and therefore fetches when canLoadMore is
     * true.
     */
    public void loadRange(int index, int lastIndex,
            PageListener<E, M> listener) {
        ListenerDispatcher<E, M> dispatcher =
                new ListenerDispatcher<E, M>(listener);
        dispatcher.lastIndex = lastIndex;
        dispatcher.index = index;
        dispatcher.cursor = AccountSession.getCurrentUserId();

        int max = Math.max(index, lastIndex);
        int totalCount = getTotalCount();
        if (max < totalCount) {
            dispatcher.notifyLoaded(this, true);
            dispatcher.notifyRefreshed(this);
        } else if (!canLoadMore()) {
            dispatcher.notifyLoaded(this, true);
            dispatcher.notifyRefreshed(this);
        } else if (loggedInDependent && AccountSession.getCurrentUser() == null) {
            Logger.error("Should not have gotten logindependent=true but current user not logged in!");
            dispatcher.notifyFailed(this);
            dispatcher.notifyRefreshed(this);
        } else if (hasPendingRequests()) {
            pendingRequests.add(dispatcher);
        } else {
            pendingRequests.add(dispatcher);
            fetchFromNetwork();
        }
    }

    /**
     * Gets the total count of loaded items - capped at the limit
     */
    public int getTotalCount() {
        // Example: a limit of 20 with 35 loaded items gives 20.
        return Math.min(limit, items.size());
    }

    public int getSize() {
        return items.size();
    }

    public boolean hasPendingRequests() {
        return pendingRequests.size() > 0;
    }

    /**
     * Any earlier request is cancelled, so only the newest reply is delivered. Cursor mode sends
     * next_token when one is known. Page mode writes page, seed, before_message_id and length into
     * the shared params first.
     */
    private void fetchFromNetwork() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (useCursor) {
            if (nextToken != null) {
                params.put("next_token", nextToken);
            }

            Logger.verbose("Making DS fetch request for %s, params %s", name, params);
            request = ObjectRequest.create(name, params, this, this);
        } else {
            int page = getPageNumber();
            params.put("page", page);
            params.put("seed", seed);
            params.put("before_message_id", beforeMessageId);

            // update offset
            offset = page * pageSize;

            params.put("length", pageSize);

            Logger.verbose("Making DS fetch request for %s, params %s", name, params);
            request = ItemsRequest.create(name, params, this, this);
        }
    }

    /**
     * Integer division already floors the value. Examples: pageIndex 30 with pageSize 30 gives 2,
     * and pageIndex 45 gives 2 as well.
     */
    private int getPageNumber() {
        return (int) Math.floor(Math.max((pageIndex / pageSize) + 1, 1)); // 0,
                                                                          // 10
                                                                          // =>
                                                                          // 1
    }

    public boolean canLoadMore() {
        return hasMore && limit > getTotalCount();
    }

    /**
     * Requests the ten positions right after the current list, using the raw size rather than the
     * limit. With 24 items that is (24, 33).
     */
    public void loadNextPage(PageListener<E, M> dsProxy) {
        int index = items.size();
        int lastIndex = index + 10 - 1;
        loadRange(index, lastIndex, dsProxy);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error("   ds got err -- %s %s", this, error);
        // Every listener queued behind the failed request is told it failed.
        dispatchPending();
        // this is strictly to handle the offline case
        if (!DeviceInfo.isNetworkConnected()) {
            hasError = true;
        }
    }

    /**
     * The queue is copied and cleared before any callback runs, so a listener that calls loadRange
     * from its callback is queued anew and is not failed a second time.
     */
    private void dispatchPending() {
        Collection<ListenerDispatcher<E, M>> dispatchers =
                new ArrayList<ListenerDispatcher<E, M>>(pendingRequests);
        pendingRequests.clear();
        for (ListenerDispatcher<E, M> dispatcher : dispatchers) {
            dispatcher.notifyFailed(this);
            dispatcher.notifyRefreshed(this);
        }
    }

    public boolean isLoggedInDependent() {
        return loggedInDependent;
    }

    /**
     * The flag is part of the query string, so it is rebuilt, and the items are reset because they
     * may depend on the user. Nothing happens if the value is unchanged.
     */
    public void setLoggedInDependent(boolean loggedInDependent) {
        if (this.loggedInDependent != loggedInDependent) {
            this.loggedInDependent = loggedInDependent;
            rebuildQueryString();
            reset();
        }
    }

    public boolean isFreshPending() {
        return freshSource != null && freshSource.hasPendingRequests();
    }

    /**
     * Loads the first page of the same query into freshSource and reports freshSource when its
     * first entity differs from this list's first entity, or when either list is empty. It reports
     * null when the first entities match or no source came back. This source's own items are not
     * changed. A second call while a fresh load is pending is ignored.
     */
    public void loadFresh(final PageListener<E, M> listener) {
        if (listener == null || isFreshPending()) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            listener.onPageLoaded(null, false);
            listener.onPageRefreshed(null);
            return;
        }
        JsonObject infinityParams = new JsonObject(stripPagingParams(params));
        infinityParams.putInt("page", 1);
        if (freshSource == null) {
            freshSource = new EntityDataSource<E, M>(name, infinityParams);
        } else {
            freshSource.setQuery(name, infinityParams);
        }
        // The reset runs before the flag is copied. setLoggedInDependent resets again only when
        // the value differs.
        freshSource.reset();
        freshSource.setLoggedInDependent(isLoggedInDependent());
        // freshSource was just reset, so this range is never already loaded, and it fetches
        // whenever a query exists.
        freshSource.loadRange(0, 1, new PageListener<E, M>() {
            @Override
            public void onPageLoaded(EntityDataSource<E, M> ds,
                    boolean hasModifications) {
                if (ds == null) {
                    listener.onPageLoaded(null, hasModifications);
                    return;
                }
                if (freshSource.getTotalCount() == 0) {
                    listener.onPageLoaded(freshSource, hasModifications);
                    return;
                }
                ListEntry<E, M> newFirst =
                        freshSource.items.get(0);
                if (newFirst == null) {
                    listener.onPageLoaded(null, hasModifications);
                    return;
                }

                if (getTotalCount() == 0) {
                    listener.onPageLoaded(freshSource, hasModifications);
                    return;
                }

                ListEntry<E, M> currentFirst = items.get(0);
                // The first entities are compared by equals, with two nulls counting as the same.
                boolean sameFirsts =
                        currentFirst != null
                                && (newFirst.entity == null ? currentFirst.entity == null
                                        : newFirst.entity.equals(currentFirst.entity));
                if (sameFirsts) {
                    listener.onPageLoaded(null, hasModifications);
                } else {
                    listener.onPageLoaded(freshSource, hasModifications);
                }
            }

            @Override
            public void onPageLoaded(EntityDataSource<E, M> ds) {
                listener.onPageLoaded(null);
            }

            @Override
            public void onPageRefreshed(EntityDataSource<E, M> ds) {
                listener.onPageRefreshed(null);
            }
        });
    }

    /**
     * Replays each queued request through loadRange now that new items are in place, which may
     * start the next fetch. A request queued under a different user id is failed instead. One
     * queued with no user id is always replayed.
     */
    private void dispatchDeferred() {
        Collection<ListenerDispatcher<E, M>> dispatchers =
                new ArrayList<ListenerDispatcher<E, M>>(pendingRequests);
        pendingRequests.clear();
        for (ListenerDispatcher<E, M> dispatcher : dispatchers) {
            if (dispatcher == null) {
                continue;
            }
            if (dispatcher.cursor != null
                    && !dispatcher.cursor.equals(AccountSession.getCurrentUserId())) {
                dispatcher.notifyFailed(this);
                dispatcher.notifyRefreshed(this);
                continue;
            }
            loadRange(dispatcher.index, dispatcher.lastIndex,
                    dispatcher.getListener());
        }
    }

    public boolean hasQuery() {
        return !Strings.isNullOrEmpty(name);
    }

    public int getOffset() {
        return offset;
    }

    /**
     * A response whose type does not match the paging mode is ignored and leaves the queued
     * listeners waiting.
     */
    @Override
    public void onResponse(PageData response) {
        if (!useCursor && response instanceof PageResponse) {
            applyPageResponse((PageResponse<E, M>) response);
        } else if (useCursor && response instanceof ObjectResponse) {
            applyObjectResponse((ObjectResponse<E, M>) response);
        }
    }

    /**
     * Paging state is updated before the replay so that canLoadMore in the replayed loadRange
     * calls sees the new hasMore.
     */
    private void applyPageResponse(PageResponse<E, M> response) {
        beforeMessageId = response.getBeforeMessageId();
        seed = response.getSeed();
        hasMore = response.isMoreAvailable();
        pageIndex = response.getCount();
        List<ListEntry<E, M>> items = response.getItems();
        insertEntries(items);
        responseMeta = response.getResponse();
        dispatchDeferred();
    }

    private void applyObjectResponse(ObjectResponse<E, M> response) {
        nextToken = response.getNextToken();
        // A null token ends cursor paging.
        hasMore = nextToken != null;
        List<ListEntry<E, M>> items = response.getItems();
        insertEntries(items);
        responseMeta = response.getJson();
        dispatchDeferred();
    }

    /**
     * Returns this for chaining. Already loaded items beyond the limit stay in the list.
     */
    public EntityDataSource<E, M> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The copy has the same query and logged-in flag but no items, observers or limit.
     */
    public EntityDataSource<E, M> copy() {
        JsonObject infinityParams = new JsonObject(stripPagingParams(params));
        infinityParams.putInt("page", 1);
        EntityDataSource<E, M> other =
                new EntityDataSource<E, M>(name, infinityParams);
        other.setLoggedInDependent(isLoggedInDependent());
        return other;
    }
}
