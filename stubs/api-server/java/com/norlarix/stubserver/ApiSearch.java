// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static com.norlarix.stubserver.Store.*;

/**
 * Shop search (the product search with its filters and facets), its suggestions and the shop's
 * trends. The searches for sets, collections, users and groups are in Api.java.
 */
final class ApiSearch {
    private static final int ALL = Integer.MAX_VALUE;

    private ApiSearch() { }

    static void register(ApiServer api) {
        Store st = api.store;
        // The product queries searched so far and how often: the popular searches autocomplete.shop suggests.
        Map<String, Integer> searched = new LinkedHashMap<>();

        // ShopSearchFragment through SearchFilterLoader {.cacheable, inc_men, ship_region}: ac_data.{brand,
        // displayurl, category_id, query}.items; categories carry their label and their id as the value.
        api.action("autocomplete.shop", r -> {
            List<Map<String, Object>> things = st.find("things", x -> true);
            List<String> popular = new ArrayList<>(searched.keySet());
            popular.sort(Comparator.comparing(q -> -searched.get(q)));
            return o("ac_data", o("brand", o("items", values(things.stream().map(x -> s(x, "brand")), ALL)),
                    "displayurl", o("items", values(things.stream().map(ApiSearch::host), ALL)),
                    "category_id", o("items", categories(st.taxonomy).stream().map(c -> o("label", s(c, "label"), "value", s(c, "id"))).toList()),
                    "query", o("items", values(popular.stream(), ALL))));
        });
        // ShopSearchFragment, ProductGridFragment and the filter pickers: SearchFilterSet.toRequestParams. content.facets
        // lists the brands, colours and stores (hosts) of all the products found, brand_limit / host_limit of each.
        api.rest("GET", "1.0/shop/search", r -> {
            if (r.str("query") != null && !r.str("query").isEmpty()) searched.merge(r.str("query").toLowerCase(), 1, Integer::sum);
            List<Map<String, Object>> hits = search(st, r.p);
            Map<String, Object> answer = Api.page(r, st.render("things", hits, r));
            map(answer.get("content")).put("facets", o("brand", values(hits.stream().map(x -> s(x, "brand")), r.num("brand_limit", ALL)),
                    "color", values(hits.stream().map(x -> s(x, "color")), ALL),
                    "host", values(hits.stream().map(ApiSearch::host), r.num("host_limit", ALL))));
            return answer;
        });
        // TrendsFragment (DataSourceRegistry.getDefaultSource) and the create start's TrendingStreamAdapter {type: "shop"}:
        // TrendModel {title, shop_search, items}, the items being what its shop search finds.
        api.rest("GET", "1.0/splash_trend/shop_search/stream", r -> Api.page(r, st.find("trends", t -> true).stream()
                .map(t -> (Object) o("object_class", "splash-trend-shop-search", "id", s(t, "id"), "title", s(t, "title"),
                        "shop_search", t.get("shop_search"), "items", st.render("things", search(st, map(t.get("shop_search"))), r)))
                .toList()));
    }

    /**
     * The products that match every parameter given: query (words of title or brand), category_id (the category
     * and its subcategories), brand, host (the store) and the "filter" object (JSON text or a map): color, price
     * {from, to}, on_sale, max_age ("P8D": added in the last 8 days), size_class.
     */
    private static List<Map<String, Object>> search(Store st, Map<String, Object> p) {
        Map<String, Object> f = map(p.get("filter") instanceof String text ? Json.tryParse(text) : p.get("filter"));
        Map<String, Object> price = map(f.get("price"));
        Set<String> cats = new HashSet<>();
        for (Map<String, Object> c : categories(st.taxonomy)) {
            if (!s(c, "id").equals(s(p, "category_id"))) continue;
            cats.add(s(c, "id"));
            categories(list(c.get("children"))).forEach(sub -> cats.add(s(sub, "id")));
        }
        Matcher age = Pattern.compile("P(\\d+)D").matcher(s(f, "max_age"));
        long since = age.matches() ? now() - Long.parseLong(age.group(1)) * 86400 : 0;
        return st.find("things", x -> Api.matches(s(p, "query"), x, "title", "brand")
                && (s(p, "category_id").isEmpty() || cats.contains(s(x, "category_id")))
                && (s(p, "brand").isEmpty() || s(x, "brand").equalsIgnoreCase(s(p, "brand")))
                && (s(p, "host").isEmpty() || host(x).equalsIgnoreCase(s(p, "host")))
                && (s(f, "color").isEmpty() || s(x, "color").equalsIgnoreCase(s(f, "color")))
                && (!price.containsKey("from") || dbl(x, "price") >= dbl(price, "from"))
                && (!price.containsKey("to") || dbl(x, "price") < dbl(price, "to"))
                && (!bool(f, "on_sale") || dbl(x, "orig_price") > dbl(x, "price"))
                && (s(f, "size_class").isEmpty() || s(x, "size_class").equals(s(f, "size_class")))
                && dbl(x, "createdon_ts") >= since);
    }

    /** A product's store: the host of its displayurl. */
    private static String host(Map<String, Object> thing) {
        return s(thing, "displayurl").replaceFirst("^https?://", "").split("/")[0];
    }

    /** The categories of a taxonomy tree, each followed by its subcategories. */
    private static List<Map<String, Object>> categories(List<Object> nodes) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object n : nodes) {
            out.add(map(n));
            out.addAll(categories(list(map(n).get("children"))));
        }
        return out;
    }

    /** The first {@code limit} distinct non-empty values as facet / suggestion items {value}. */
    private static List<Object> values(Stream<String> values, int limit) {
        return values.filter(v -> !v.isEmpty()).distinct().limit(limit).map(v -> (Object) o("value", v)).toList();
    }
}
