// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;

import static com.norlarix.stubserver.Store.*;

/**
 * The create screens (PVCreateActivity, CanvasFragment, the text and mask tools, PVOpenSetActivity):
 * drafts kept per user in the "drafts" table (id = the app's "did"), canvas items kept as posted,
 * text measured and drawn with java.awt for the fonts font.list names.
 */
final class ApiCreate {
    /** font.list: font_id to the java.awt font that measures and draws it (466 is the editor's default). */
    static final Map<Integer, Font> FONTS = new LinkedHashMap<>();

    static {
        FONTS.put(466, new Font(Font.SANS_SERIF, Font.PLAIN, 100));
        FONTS.put(1, new Font(Font.SERIF, Font.PLAIN, 100));
        FONTS.put(2, new Font(Font.MONOSPACED, Font.PLAIN, 100));
        FONTS.put(3, new Font(Font.SANS_SERIF, Font.BOLD, 100));
        FONTS.put(4, new Font(Font.SERIF, Font.ITALIC, 100));
    }

    private ApiCreate() { }

    static void register(ApiServer api) {
        Store st = api.store;

        // ---- drafts and sets on the canvas ------------------------------------------------------
        // PVCreateActivity.saveDraftAndRun {id, did, basedon_tid, items}: the user's draft did is updated, else a
        // new one made; PVCreateActivity reads the top-level "did".
        api.action("set.draft", r -> {
            String me = r.me();
            Map<String, Object> d = st.get("drafts", r.str("did"));
            if (d == null || !s(d, "user_id").equals(me)) {
                d = st.add("drafts", o("user_id", me, "basedon_tid", r.str("basedon_tid")));
            }
            d.put("items", list(r.json("items")));
            d.put("createdon_ts", now());
            return o("did", s(d, "id"));
        });
        // PVCreateActivity.loadSet {id} / loadDraft {did}: {"collection": the set's fields and its canvas items}.
        api.action("set.load", r -> {
            if (r.str("did") != null) return o("collection", draft(st, ownDraft(st, r), r, true));
            Map<String, Object> set = st.need("sets", r.need("id")), v = st.set(set, r, false);
            v.put("items", set.containsKey("layout") ? list(set.get("layout")) : layout(st, strs(set.get("things")), r));
            return o("collection", v);
        });
        // SetModel.discard {did}.
        api.action("set.discard", r -> {
            Map<String, Object> d = ownDraft(st, r);
            st.t.get("drafts").remove(s(d, "id"));
            return o("result", o("did", s(d, "id")));
        });
        // SetModel.delete {id}: the creator's set leaves every list (groups, contests) with it.
        api.action("set.delete", r -> {
            String me = r.me();
            Map<String, Object> set = st.need("sets", r.need("id"));
            if (!s(set, "user_id").equals(me)) throw new Fail("Only the set's creator can delete it.");
            st.t.get("sets").remove(s(set, "id"));
            return o("result", o("id", s(set, "id")));
        });
        // OpenSetFragment drafts tab: the user's drafts, newest first.
        api.action("mystuff.drafts", r -> {
            String me = r.me();
            return Api.page(r, st.find("drafts", d -> s(d, "user_id").equals(me)).stream().map(d -> (Object) draft(st, d, r, false)).toList());
        });
        // PVCreateActivity.addItemToCanvas, ThingLoader.attachThing {id}: the product as a canvas item ("editoritem").
        api.action("item", r -> o("thing", editorItem(st, st.need("things", r.need("id")), r)));

        // ---- text: TextMetrics.measure {v, font_id, point, tokens}, TextTokenView.getImageUrl ------------
        // {metrics: {token: {w, h, mt, mr, mb, ml}}}: advance width, line height, half the leading above and below.
        api.action("text-metrics", r -> {
            FontMetrics fm = metrics(font(r));
            Map<String, Object> out = new LinkedHashMap<>();
            for (String token : strs(r.json("tokens"))) {
                out.put(token, o("w", fm.stringWidth(token), "h", fm.getAscent() + fm.getDescent(),
                        "mt", fm.getLeading() / 2.0, "mb", fm.getLeading() / 2.0, "ml", 0, "mr", 0));
            }
            return o("metrics", out);
        });
        // {font_id, point, color, .out, text}: the token drawn in its colour on a transparent PNG of its metrics' size.
        api.action("img-text.bg", r -> {
            Font font = font(r);
            FontMetrics fm = metrics(font);
            String text = Objects.toString(r.str("text"), "");
            BufferedImage img = new BufferedImage(Math.max(1, fm.stringWidth(text)), fm.getAscent() + fm.getDescent(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            String colour = Objects.toString(r.str("color"), "");
            g.setColor(colour.matches("#[0-9a-fA-F]{6}") ? Color.decode(colour) : Color.BLACK);
            g.drawString(text, 0, fm.getAscent());
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return new ApiServer.Bytes(png.toByteArray(), "image/png");
        });
        // FontPickerFragment (CachedRequest {v}): {result: {items: [{font_id}]}}.
        api.action("font.list", r -> o("result", o("items", FONTS.keySet().stream().map(id -> (Object) o("font_id", String.valueOf(id))).toList())));

        // ---- MaskControlFragment {tid}: the cut-outs offered for the product, as polygons in 0..1 image units ----
        api.action("app.get_masks", r -> {
            String tid = s(st.need("things", r.need("tid")), "id");
            return Api.page(r, List.of(
                    o("object_class", "mask_spec", "id", tid + ":square", "spec", polygon(4, 0.4, Math.PI / 4)),
                    o("object_class", "mask_spec", "id", tid + ":round", "spec", polygon(16, 0.45, 0))));
        });

        // PVCreateActivity autocomplete (SearchFilterLoader {inc_men}): brands, shops and categories of the products.
        api.action("autocomplete.editor", r -> {
            Set<String> brands = new TreeSet<>(), shops = new TreeSet<>();
            for (Map<String, Object> th : st.find("things", x -> true)) {
                if (!s(th, "brand").isEmpty()) brands.add(s(th, "brand"));
                if (!s(th, "displayurl").isEmpty()) shops.add(s(th, "displayurl").replaceAll("/.*", ""));
            }
            List<Object> cats = new ArrayList<>();
            for (Object c : st.taxonomy) cats.add(o("label", s(map(c), "title"), "value", s(map(c), "id")));
            return o("ac_data", o("brand", o("items", brands.stream().map(b -> (Object) o("value", b)).toList()),
                    "displayurl", o("items", shops.stream().map(u -> (Object) o("value", u)).toList()),
                    "category_id", o("items", cats)));
        });
    }

    private static Map<String, Object> ownDraft(Store st, Req r) {
        String me = r.me();
        Map<String, Object> d = st.need("drafts", r.need("did"));
        if (!s(d, "user_id").equals(me)) throw new Fail("This draft belongs to another user.");
        return d;
    }

    /**
     * A draft as SetModel reads it: "did" (no "id", so its key is "draft" + did), the "schedule_id" ScheduleEntry
     * needs of every set in a list, and its items when loaded.
     */
    private static Map<String, Object> draft(Store st, Map<String, Object> d, Req r, boolean withItems) {
        return o("object_class", "set", "did", s(d, "id"), "spec_uuid", "draft" + s(d, "id"), "schedule_id", Long.parseLong(s(d, "id")),
                "basedon_tid", d.get("basedon_tid"), "createdon_ts", d.get("createdon_ts"), "creator", st.creator(d),
                "items", withItems ? list(d.get("items")) : null);
    }

    /** A product as a canvas item at its original size. */
    private static Map<String, Object> editorItem(Store st, Map<String, Object> th, Req r) {
        Map<String, Object> v = st.thing(th, r);
        v.putAll(o("object_class", "editoritem", "type", "image", "w", v.get("ow"), "h", v.get("oh"), "x", 0, "y", 0));
        return v;
    }

    /** Canvas items for a set made before the canvas was kept: its products side by side, two to a row. */
    private static List<Object> layout(Store st, List<String> thingIds, Req r) {
        List<Object> items = new ArrayList<>();
        for (String tid : thingIds) {
            Map<String, Object> th = st.get("things", tid);
            if (th == null) continue;
            Map<String, Object> item = editorItem(st, th, r);
            int i = items.size();
            item.putAll(o("w", 240, "h", 240, "x", i % 2 * 260, "y", i / 2 * 260));
            items.add(item);
        }
        return items;
    }

    private static Font font(Req r) {
        Font font = FONTS.get(r.num("font_id", 466));
        if (font == null) throw new Fail("Unknown font: " + r.str("font_id"));
        return r.num("point", 0) > 0 ? font.deriveFont((float) r.num("point", 0)) : font;
    }

    private static FontMetrics metrics(Font font) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        g.dispose();
        return fm;
    }

    /** A regular polygon around the image centre. */
    private static List<Object> polygon(int corners, double radius, double start) {
        List<Object> points = new ArrayList<>();
        for (int i = 0; i < corners; i++) {
            double a = start + 2 * Math.PI * i / corners;
            points.add(o("x", 0.5 + radius * Math.cos(a), "y", 0.5 + radius * Math.sin(a)));
        }
        return points;
    }
}
