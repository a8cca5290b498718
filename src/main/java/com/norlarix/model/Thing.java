/*
 * Turns a JSON item into a likeable entity that holds prices, links, stock flags, image size,
 * sponsor and revenue data. readFields drives parsing: after the superclass it calls apply helpers
 * that write a field only when the JSON yields a value, so parsing a second JSON merges into the
 * values already held. Boolean and int fields fall back to their current value. Flat price keys
 * are read first and may then be overwritten by a nested "price" object. The liked flag and like
 * count are shared by setLiked, setLikeCount and toggleLike/applyLike, which post LIKE events on
 * the default EventBus. Related streams are created lazily and are also reachable by stream id
 * through findEntities.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.network.ModelRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * ****************************************************************************************************************
 *
 * Representation of an item that can be liked. It also holds the sponsoring user and the revenue attributes
 * of the item, if the json provides them.
 *
 * ****************************************************************************************************************
 *
 */

@SuppressWarnings("FieldCanBeLocal")
public class Thing extends Entity implements EntitySource {

    /**
     * Holds a copy of the whole JSON when object_class is "editoritem", or whatever
     * setEditorItemJson stores. ThingLoader fetches the item when this is null.
     */
    private JsonObject editorItem;
    private User sponsor;
    private RevenueAttributes revenueAttributes;

    /**
     * Parsed from the "revenue_attributes" object. Each field is set only when its key is present.
     * A URL that cannot be parsed leaves its field null.
     */
    public static class RevenueAttributes {
        private Double ecpm;
        private String type;
        private URL redirectUrl;
        private URL linkoutUrl;
        private String token;
        private String trackId;

        public URL getLinkoutUrl() {
            return linkoutUrl;
        }

        public URL getRedirectUrl() {
            return redirectUrl;
        }

        public String getType() {
            return type;
        }

        public String getToken() {
            return token;
        }

        /**
         * Missing keys leave the matching field null. Example: {"type":"x"} sets only type.
         */
        public RevenueAttributes(JsonObject json) {
            if (json.containsKey("track_id")) {
                trackId = json.getString("track_id");
            }
            if (json.containsKey("linkout_url")) {
                String str = json.getString("linkout_url");
                // The URL constructor throws MalformedURLException for text it cannot parse. The
                // trace is printed and linkoutUrl stays null.
                try {
                    linkoutUrl = new URL(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (json.containsKey("redirect_url")) {
                String str = json.getString("redirect_url");
                try {
                    redirectUrl = new URL(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (json.containsKey("ecpm")) {
                ecpm = json.getDouble("ecpm");
            }
            if (json.containsKey("type")) {
                type = json.getString("type");
            }
            if (json.containsKey("token")) {
                token = json.getString("token");
            }
        }
    }

    private String description;
    private String origPrice;
    private String localOrigPrice;
    private String displayMaxPrice;
    private String origMaxPrice;
    private String displayPrice;
    private String localDisplayPrice;
    private String localDisplayMaxPrice;
    private String localOrigMaxPrice;

    private URL url;
    private URL displayUrl;
    private boolean onSale;
    private boolean buyable;
    private boolean inStock;
    private boolean product;
    private boolean liked;
    private boolean monetized;

    private int pageViews;
    private int likeCount;
    private String categoryId;
    private int height;
    private int width;

    /**
     * Weak references let the streams built by getThingStream and getSetStream be
     * garbage-collected once no caller holds them. The next call then rebuilds them.
     */
    private WeakReference<EntityDataSource<Thing, DataSourceItem>> thingsStreamRef;
    private WeakReference<EntityDataSource<Entity, DataSourceItem>> setsStreamRef;

    /**
     * Strong reference, created on first use by getRelatedThingsStream. readFields appends
     * "similar_things" entries to it, and getThingStream copies its items into a new stream.
     */
    private EntityDataSource<Thing, DataSourceItem> relatedThingsStream;

    private EntityDataSource<SetModel, DataSourceItem> relatedSetsStream;


    public Thing(JsonObject json){
        super(json);
    }

    /**
     * Clears monetized first, so a JSON without a usable type, or a null JSON, leaves it false.
     * The type comes from revenue_attributes.type when that object exists, even if its type is
     * empty; otherwise it comes from monetization_type. Example: "None" gives false, any other
     * non-empty text gives true.
     */
    public void parseMonetization(JsonObject json){
        monetized = false;
        if(json == null){
            return;
        }
        JsonObject revenue = json.optJsonObject("revenue_attributes");
        String type;
        if(revenue != null){
            type = revenue.getString("type");
        }
        else{
            type = json.getString("monetization_type");
        }
        monetized = !TextUtils.isEmpty(type) && !"none".equalsIgnoreCase(type);
    }


    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);

        // Uses the default "thing" so that a JSON without object_class never matches.
        if ("editoritem".equals(json.optString("object_class", "thing"))) {
            // keep a copy of the object json as editor item
            editorItem = new JsonObject(json);
        }
        readLabel(json, "title");
        // Each apply call below stores its value only when the key yields a non-null string, or
        // for booleans and ints keeps the current value when the key is missing.
        applyDescription(json, "description");
        applyOrigPrice(json, "orig_price");
        applyDisplayPrice(json, "display_price");
        applyLcDisplayPrice(json, "lc_display_price");
        applyLcDisplayMaxPrice(json, "lc_display_max_price");
        applyLcOrigPrice(json, "lc_orig_price");
        applyLcOrigMaxPrice(json, "lc_orig_max_price");
        applyDisplayMaxPrice(json, "display_max_price");
        applyOrigMaxPrice(json, "orig_max_price");
        applyLinkUrl(json, "url");
        applyDisplayUrl(json, "displayurl");
        applyOnSale(json, "on_sale");
        applyBuyable(json, "buyable");
        applyInStock(json, "instock");
        applyProduct(json, "is_product");
        applyPageViews(json, "pageview");
        // like_count is applied after fav_count, so it wins when both are present. setLikeCount
        // posts a LIKE event whenever the count changes, so parsing can post events.
        applyLikeCount(json, "fav_count");
        applyLikeCount(json, "like_count");
        applyWidth(json, "ow");
        applyHeight(json, "oh");
        applyCategoryId(json, "category_id");
        // Only the first key found is used, in the order is_user_fav, in_user_items, like_state.
        // When none is present, liked keeps its value.
        if (json.has("is_user_fav")) {
            applyLiked(json, "is_user_fav");
        } else if (json.has("in_user_items")) {
            applyLiked(json, "in_user_items");
        } else if (json.has("like_state")) {
            applyLiked(json, "like_state");
        }

        /*
         * if the json contains a similar_things member, add it to the related things stream.
         */
        if (json.has("similar_things")) {
            // addEntries appends to the lazily created stream each time readFields sees this key.
            getRelatedThingsStream().addEntries(json.optJsonArray("similar_things"));
        }

        /*
         * if the json contains a collections member, add it to the related sets stream.
         */
        if (json.has("collections")) {
             getRelatedSetsStream().addEntries(json.optJsonArray("collections"));
        }

        // Builds a user JSON from the flat sponsor_* keys and resolves it through ModelCache. The
        // cast assumes the cache returns a User for object_class "user".
        if (json.has("sponsor_id")) {
            JsonObject sponsor = new JsonObject();
            try {
                sponsor.put("object_class", "user");
                sponsor.put("user_id", json.optString("sponsor_id"));
                sponsor.put("user_name", json.optString("sponsor_user_name"));
                sponsor.put("display_name", json.optString("sponsor_display_name"));
                sponsor.put("buddyicon", json.optString("sponsor_buddyicon"));
            } catch (JsonException e) {
                // When a put fails, the partly filled object is still passed to the cache below.
                e.printStackTrace();
            }
            ModelCache cache = ModelCache.getInstance();
            this.sponsor = (User)cache.getModel(sponsor);
        }

        if(json.has("revenue_attributes")){
            JsonObject revenue = json.optJsonObject("revenue_attributes");
            if(revenue != null){
                // Replaces any earlier RevenueAttributes only when the value is a JSON object.
                revenueAttributes = new RevenueAttributes(revenue);
            }
        }

        // The nested price object overrides the flat price fields set above. Only the first
        // element of each array is read. A sale price becomes the display price; without one, the
        // first regular price does. Example: prices[0].formatted "$10" and
        // sale_prices[0].formatted "$8" give origPrice "$10" and displayPrice "$8". Without
        // sale_prices, displayPrice is "$10".
        if (json.has("price")) {
            JsonObject priceJson = json.optJsonObject("price");
            // Returning here also skips parseMonetization at the end, so monetized keeps its
            // previous value for this JSON.
            if (priceJson == null) return;
            /***
             * Original Values
             */
            if (priceJson.has("original")) {
                JsonObject original = priceJson.optJsonObject("original");
                JsonObject origPrice = null;
                if (original.has("prices")) {
                    origPrice = original.getJsonArray("prices").getJsonObject(0);
                    applyOrigPrice(origPrice, "formatted");
                }
                if (original.has("sale_prices")) {
                    origPrice = original.getJsonArray("sale_prices").getJsonObject(0);
                    applyDisplayPrice(origPrice, "formatted");
                } else if (origPrice != null) applyDisplayPrice(origPrice, "formatted");
            }
            /***
             * Local Values
             */
            if (priceJson.has("local")) {
                // Same rule as the original values, writing the local fields: a local sale price
                // becomes the local display price, otherwise the local regular price does.
                JsonObject local = priceJson.optJsonObject("local");
                JsonObject lcOrigPrice = null;
                if (local.has("prices")) {
                    lcOrigPrice = local.getJsonArray("prices").getJsonObject(0);
                    applyLcOrigPrice(lcOrigPrice, "formatted");
                }
                if (local.has("sale_prices")) {
                    lcOrigPrice = local.getJsonArray("sale_prices").getJsonObject(0);
                    applyLcDisplayPrice(lcOrigPrice, "formatted");
                } else if (lcOrigPrice != null) applyLcDisplayPrice(lcOrigPrice, "formatted");
            }
        }
        // Runs last, after revenue attributes are stored. It reads the JSON again rather than the
        // parsed fields.
        parseMonetization(json);
    }

    @Override
    protected String readEntityId(JsonObject json) {
        // Logs through Logger but still returns the empty or null id.
        String entityId = parseId(json);
        if (TextUtils.isEmpty(entityId)) Logger.errorCaller("***** NO THING ID SET ******");
        return entityId;
    }

    /**
     * Tries "id", then "object_id", then "thing_id"; an empty string counts as missing. May return
     * null or empty when none is set.
     */
    public static String parseId(JsonObject json) {
        String entityId = json.getString("id");
        if (TextUtils.isEmpty(entityId)) entityId = json.getString("object_id");
        if (TextUtils.isEmpty(entityId)) entityId = json.getString("thing_id");
        return entityId;
    }

    /**
     * Writes the field directly, so unlike setLiked no LIKE event is posted.
     */
    @Override
    public void reset() {
        liked = false;
    }

    @Override
    public boolean equals(Object olhs) {
        if (this == olhs) return true;
        if (!(olhs instanceof Thing)) return false;
        return super.equals(olhs);
    }

    @Override
    public String toString() {
        return String.format("%s %d %s %s", this.getClass().getSimpleName(), hashCode(), getEntityId(),
                getLabel());
    }

    /**
     * Builds the "img-thing" action URL from the entity id, a jpg output format and the size name.
     */
    @Override
    public URL buildImageUrl( ImageSpec size ) {
        Map<String, Object> query = new HashMap<>();
        query.put("tid", getEntityId() );
        query.put(".out", "jpg");
        query.put("size", size.getName());
        return UrlBuilder.buildActionUrl("img-thing", query);
    }

    /**
     * Starts from findSizeAtLeast(ideal). When either ideal or that size's pixels exceed the
     * image's larger side, it switches to findSizeAtMost of that side. Example: width 600 and
     * height 400 with ideal 800 give maxDimension 600, so the result is findSizeAtMost(600).
     */
    @Override
    public ImageSpec getImageSize(int ideal) {
        int maxDimension = getMaxDimension();
        ImageSpec size = ImageLoader.findSizeAtLeast(ideal);

        if (ideal > maxDimension || size.getSizePx() > maxDimension)
            size = ImageLoader.findSizeAtMost(maxDimension);
        return size;
    }

    /**
     * Falls back to 1024 when either width or height is unknown, meaning zero or negative.
     */
    public int getMaxDimension() {
        if(height>0 && width>0) {
            return  Math.max(height, width);
        }
        return 1024;
    }

    @Override
    public void requestServiceUrl(String serviceId, final StringCallback callback) {
        if (serviceId == null) {
            serviceId = "";
        }

        Map<String, Object> params = new HashMap<>();
        params.put("id", getEntityId());
        params.put("service", serviceId);

        JsonObjectRequest.fetch(
                "thing.embed_url",
                params,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject json) {
                        String fetchedUrl = json.getString("url");
                        callback.onResult(fetchedUrl);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.errorCaller("error getting thing embed url " + error.getLocalizedMessage());
                        callback.onResult(null);
                    }
                });
    }

    /**
     * Descriptions and every price pass through ViewUtils2.normalizeHearts before storage. A key
     * that is absent or null leaves the field unchanged.
     */
    private void applyDescription(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setDescription(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyOrigPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setOrigPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyDisplayPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setDisplayPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyLcDisplayPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setLocalDisplayPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyLcDisplayMaxPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setLocalDisplayMaxPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyLcOrigPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setLocalOrigPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyLcOrigMaxPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setLocalOrigMaxPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyDisplayMaxPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setDisplayMaxPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    private void applyOrigMaxPrice(JsonObject json, String fieldName) {
        if (json.getString(fieldName) != null)
            setOrigMaxPrice(ViewUtils2.normalizeHearts(json.getString(fieldName)));
    }

    /**
     * A missing key or an unparseable value leaves url as it was; the exception is only printed.
     */
    private void applyLinkUrl(JsonObject json, String fieldName) {
        if (json.containsKey(fieldName)) {
            String s = json.getString(fieldName);
            try {
                setUrl(new URL(s));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyDisplayUrl(JsonObject json, String fieldName) {
        if (json.containsKey(fieldName)) {
            String s = json.getString(fieldName);
            try {
                if (s != null && !s.startsWith("http")) s = "http://" + s;
                setDisplayUrl(new URL(s));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The current value is the default, so a missing or non-boolean key keeps onSale unchanged.
     * The helpers below follow the same rule.
     */
    private void applyOnSale(JsonObject json, String fieldName) {
        setOnSale(json.optBoolean(fieldName, onSale));
    }

    private void applyBuyable(JsonObject json, String fieldName) {
        setBuyable(json.optBoolean(fieldName, buyable));
    }

    private void applyInStock(JsonObject json, String fieldName) {
        setInStock(json.optBoolean(fieldName, inStock));
    }

    private void applyProduct(JsonObject json, String fieldName) {
        setProduct(json.optBoolean(fieldName, product));
    }

    private void applyPageViews(JsonObject json, String fieldName) {
        setPageViews(json.optInt(fieldName, pageViews));
    }

    private void applyLikeCount(JsonObject json, String fieldName) {
        setLikeCount(json.optInt(fieldName, likeCount));
    }

    private void applyWidth(JsonObject json, String fieldName) {
        setWidth(json.optInt(fieldName, width));
    }

    private void applyHeight(JsonObject json, String fieldName) {
        setHeight(json.optInt(fieldName, height));
    }

    private void applyCategoryId(JsonObject json, String fieldName) {
        setCategoryId(json.optString(fieldName, categoryId));
    }

    private void applyLiked(JsonObject json, String fieldName) {
        setLiked(json.optBoolean(fieldName, liked));
    }

    /**
     * The stream id given here is the one findEntities matches to return this same instance.
     */
    public EntityDataSource<Thing, DataSourceItem> getRelatedThingsStream() {
        if(relatedThingsStream == null) {
            relatedThingsStream = new EntityDataSource<>(this, "PVTHING_DS_PREVIEW_RELATED_THINGS");
        }
        return relatedThingsStream;
    }

    public EntityDataSource<SetModel, DataSourceItem> getRelatedSetsStream() {
        if(relatedSetsStream == null) {
            relatedSetsStream = new EntityDataSource<>(this, "PVTHING_DS_PREVIEW_RELATED_SETS");
        }
        return relatedSetsStream;
    }

    /**
     * Posts a LIKE event only when the value actually changes.
     */
    public void setLiked(boolean liked) {
        if(this.liked != liked) {
            this.liked = liked;
            de.greenrobot.event.EventBus.getDefault().post(new Events.ActionEvent(this, ActivityType.LIKE));
        }
    }


    public void refresh(Response.Listener<Entity> listener) {
        refreshWith(listener, null);
    }

    /**
     * Registers the listener on the entity first. notifyListeners fires it after the model request
     * succeeds. On error, the listener is not called, and only the optional errorListener hears
     * about it.
     */
    public void refreshWith(final Response.Listener<Entity> listener, final Response.ErrorListener errorListener) {
        addListener(listener);
        Map<String, Object> params = new HashMap<>();
        params.put("id", getEntityId());
        params.putAll(UrlBuilder.buildApiConfigParams());

        // The id in params fills the %s of the path; the API config params are added alongside it.
        ModelRequest.fetch(
                this,
                "1.0/thing/%s",
                params,
                new Response.Listener<Thing>() {
                    @Override
                    public void onResponse(Thing response) {
                        // Marks the entity as loaded before telling listeners, so they see it as
                        // loaded.
                        loaded = true;
                        notifyListeners();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.errorCaller(String.format("Error populating thing with id: %s",
                        	getEntityId()));
    					if(errorListener!=null) {
    						errorListener.onErrorResponse(error);
    					}
                    }
                });
    }

    public String getDescription() {
        return description;
    }

    /**
     * Assigns whenever the value differs or the current value is null, so null can replace a
     * stored description. The other string setters follow the same pattern.
     */
    public void setDescription(String description) {
        if ((this.description == null) || (!this.description.equals(description))) {
            this.description = description;
        }
    }

    public void setOrigPrice(String origPrice) {
        if ((this.origPrice == null) || (!this.origPrice.equals(origPrice))) {
            this.origPrice = origPrice;
        }
    }

    public void setLocalOrigPrice(String localOrigPrice) {
        if ((this.localOrigPrice == null) || (!this.localOrigPrice.equals(localOrigPrice))) {
            this.localOrigPrice = localOrigPrice;
        }
    }

    public void setDisplayMaxPrice(String displayMaxPrice) {
        if ((this.displayMaxPrice == null) || (!this.displayMaxPrice.equals(displayMaxPrice))) {
            this.displayMaxPrice = displayMaxPrice;
        }
    }

    public void setOrigMaxPrice(String origMaxPrice) {
        if ((this.origMaxPrice == null) || (!this.origMaxPrice.equals(origMaxPrice))) {
            this.origMaxPrice = origMaxPrice;
        }
    }

    public String getLocalDisplayPrice() {
        return localDisplayPrice;
    }

    public void setLocalDisplayPrice(String localDisplayPrice) {
        if ((this.localDisplayPrice == null) || (!this.localDisplayPrice.equals(localDisplayPrice))) {
            this.localDisplayPrice = localDisplayPrice;
        }
    }

    public void setLocalDisplayMaxPrice(String localDisplayMaxPrice) {
        if ((this.localDisplayMaxPrice == null) || (!this.localDisplayMaxPrice.equals(localDisplayMaxPrice))) {
            this.localDisplayMaxPrice = localDisplayMaxPrice;
        }
    }

    public void setLocalOrigMaxPrice(String localOrigMaxPrice) {
        if ((this.localOrigMaxPrice == null) || (!this.localOrigMaxPrice.equals(localOrigMaxPrice))) {
            this.localOrigMaxPrice = localOrigMaxPrice;
        }
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getHost() {
        // Gives "" rather than null when there is no display URL or it has no host.
        URL url = getDisplayUrl();
        return (url!=null && url.getHost()!=null)?
                url.getHost() : "";
    }

    public URL getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(URL displayUrl) {
        this.displayUrl = displayUrl;
    }

    public void setOnSale(boolean on_sale) {
        if (this.onSale != on_sale) {
            this.onSale = on_sale;
        }
    }

    public boolean getBuyable() {
        return buyable;
    }

    public void setBuyable(boolean buyable) {
        if (this.buyable != buyable) {
            this.buyable = buyable;
        }
    }

    /**
     * A product can be preordered when it is out of stock but still has a display price.
     */
    public boolean isPreorderable() {
        // Example: a product with inStock false and displayPrice "$5" is preorderable. With an
        // empty display price it is not.
        return getProduct() && !getInStock() && !TextUtils.isEmpty(getDisplayPrice());
    }

    public boolean getProduct() {
        return product;
    }

    public boolean getInStock() {
        return inStock;
    }


    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        if ((this.displayPrice == null) || (!this.displayPrice.equals(displayPrice))) {
            this.displayPrice = displayPrice;
        }
    }

    public void setInStock(boolean in_stock) {
        if (this.inStock != in_stock) {
            this.inStock = in_stock;
        }
    }

    public void setProduct(boolean is_product) {
        if (this.product != is_product) {
            this.product = is_product;
        }
    }


    public boolean getLiked() {
        return liked;
    }

    public void setPageViews(int pageviews) {
        if (this.pageViews != pageviews) {
            this.pageViews = pageviews;
        }
    }


    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Posts a LIKE event only on change, which also happens during readFields.
     */
    public void setLikeCount(int like_count) {
        if (this.likeCount != like_count) {
            this.likeCount = like_count;
            de.greenrobot.event.EventBus.getDefault().post(new Events.ActionEvent(this, ActivityType.LIKE));
        }
    }

    public void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
        }
    }

    public void setCategoryId(String categoryid) {
        this.categoryId = categoryid;
    }

    public void setWidth(int width) {
        if (this.width != width) {
            this.width = width;
        }
    }

    public User getSponsor() {
        return sponsor;
    }

    public RevenueAttributes getRevenueAttributes(){
        return revenueAttributes;
    }

    /**
     * Reuses the weakly held stream while it is alive. Otherwise it builds a fresh one with limit
     * 100 and the "things" filter, seeded with the items of the related things stream.
     */
    public EntityDataSource<Thing, DataSourceItem> getThingStream() {
        EntityDataSource<Thing, DataSourceItem> source = null;
        if (thingsStreamRef != null && thingsStreamRef.get()!=null) {
            source = thingsStreamRef.get();
        }
        //If it is cleared
        if (source == null) {
            JsonObject params = new JsonObject();
            params.putString("id", getEntityId());
            params.put("limit", 100);
            params.putString("filter", "things");
            source = new EntityDataSource<>("1.0/thing/%s/stream", params);
            source.setItems(getRelatedThingsStream().getItems());
            thingsStreamRef = new WeakReference<>(source);
        }
        return source;
    }

    /**
     * Same reuse rule as getThingStream, but the new stream uses the "sets" filter and is not
     * seeded with related sets.
     */
    public EntityDataSource<Entity, DataSourceItem> getSetStream() {
        EntityDataSource<Entity, DataSourceItem> source = null;
        if (setsStreamRef != null && setsStreamRef.get()!=null) {
            source =  setsStreamRef.get();
        }
        if(source == null) {
            JsonObject params = new JsonObject();
            params.putString("id", getEntityId());
            params.putString("filter", "sets");
            source = new EntityDataSource<Entity, DataSourceItem>("1.0/thing/%s/stream",params,null);
            setsStreamRef = new WeakReference<>(source);
        }
        return source;
    }

    /**
     * Analytics run before login is checked, so they are recorded even when login fails. The
     * engagement name follows the current state: liked gives "unlikething".
     */
    public void toggleLike(PVActionBarActivity host, String clientEvent ) {
        AnalyticsTracker.trackLikeView(this, clientEvent);
        if(liked) {
            AnalyticsTracker.trackEngagement("unlikething", getEntityId());
        }
        else {
            AnalyticsTracker.trackEngagement("likething", getEntityId());
        }

        AccountSession.requireLogin(
                host, new PVActionBarActivity.LoginCallback() {

                    @Override
                    public void onLoginSuccess() {
                        // liked is read when login succeeds, not when toggleLike was called.
                        applyLike(!liked);
                    }

                    @Override
                    public void onLoginFailure() {

                    }
                }
        );
    }

    /**
     * Returns early when nothing changes or no one is logged in. Otherwise it updates liked and
     * likeCount locally before the request is sent. The response and error handlers are empty, so
     * the local state stays as set here whatever the server answers.
     */
    private void applyLike(boolean newLiked) {
        if(liked == newLiked) {
            return;
        }
        
        if(!AccountSession.isLoggedIn() ) {
            return;
        }
        liked = newLiked;
        String methodName;
        if(newLiked) {
            // Changes the field directly instead of calling setLikeCount, so only the single LIKE
            // event at the end is posted.
            likeCount++;
            
            methodName = "favorite.add_thing";
        } else {
            likeCount--;
            methodName = "favorite.delete_thing";
        }

        Map<String, Object> params = new HashMap<>();
        params.put("id", getEntityId());
        JsonObjectRequest.send(
                methodName,
                params,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        /*
         *  let the listeners know that the like has changed
         */
        
        if (newLiked) {
            // Keeps the account's saved items in line with the new liked state.
            AccountSession.addSavedItem(this);
        } else {
            AccountSession.removeSavedItem(this);
        }

        de.greenrobot.event.EventBus.getDefault().post(new Events.ActionEvent(this, ActivityType.LIKE));
        // A RefreshEvent follows the LIKE event.
        de.greenrobot.event.EventBus.getDefault().post(new Events.RefreshEvent());
    }

    @Override
    public EntityDataSource<? extends Entity, DataSourceItem> findEntities(String streamId) {
        // Only the two related-stream ids are known; any other id gives null.
        if ("PVTHING_DS_PREVIEW_RELATED_SETS".equals(streamId)) {
            return getRelatedSetsStream();
        } else if ("PVTHING_DS_PREVIEW_RELATED_THINGS".equals(streamId)) {
            return getRelatedThingsStream();
        } else {
            return null;
        }
    }

    /**
     * The local display price, falling back to the display price. A value of "0" is treated like
     * an empty one.
     */
    public String getLocalOrDisplayPrice(){
        // Example: localDisplayPrice "0" or "" returns displayPrice, which may itself be null.
        if(!TextUtils.isEmpty(localDisplayPrice) && ! localDisplayPrice.equals("0")){
            return localDisplayPrice;
        }
        return displayPrice;
    }
    /**
     * The local original max price is preferred over the original max price. Returns null when
     * both are empty or "0".
     */
    public CharSequence getLocalOrOrigMaxPrice(){
        // Example: localOrigMaxPrice "0" and origMaxPrice "$20" return "$20"; with both empty or
        // "0", the result is null.
        if(!TextUtils.isEmpty(localOrigMaxPrice) && !localOrigMaxPrice.equals("0")){
            return localOrigMaxPrice;
        }
        else if(!TextUtils.isEmpty(origMaxPrice) && ! origMaxPrice.equals("0")){
            return origMaxPrice;
        }
        return null;
    }

    /**
     * Falls back to origPrice when localOrigPrice is empty or "0".
     */
    public CharSequence getLocalOrOrigPrice(){
        // Unlike getLocalOrOrigMaxPrice, origPrice is returned without checking it for empty or
        // "0".
        if(!TextUtils.isEmpty(localOrigPrice) && ! localOrigPrice.equals("0")){
            return localOrigPrice;
        }
        return origPrice;
    }


    public JsonObject getEditorItem() {
        return editorItem;
    }


    /**
     * ThingLoader sets this from the "thing" member of an "item" response.
     */
    public void setEditorItemJson(JsonObject editorItemJson) {
        this.editorItem = editorItemJson;
    }

    public boolean getMonetized() {
        return monetized;
    }
}
