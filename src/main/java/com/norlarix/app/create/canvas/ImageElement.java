/*
 * Represents an image placed on the editor canvas. The constructor reads a JSON config, resolves
 * the backing Thing through ModelCache, and derives sizing ratios, colorize state and mask state
 * from it. The mask state and mask spec feed buildImageParams, whose result becomes the request
 * URL that scheduleRedraw hands to ImageLoader on each redraw unless loading is suppressed.
 * setMaskSpec and resizeTo recompute width and height from the natural size and getFitScale, then
 * clear suppressLoad, redraw and notify the change listener. buildConfig writes these fields back
 * out, and exportConfig strips the Thing-derived display keys.
 */
package com.norlarix.app.create.canvas;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.ImageMask;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Thing;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.Locale;

public class ImageElement extends EditorItem {
    private PVNetworkImageView imageView = null;
    private Thing thing = null;

    /**
     * Natural dimensions are divisors in getFitScale and in the ratio derivation; the constructor
     * always overwrites these defaults from the config, falling back to the item's current width
     * and height.
     */
    private double naturalWidth = 1;
    private double naturalHeight = 1;
    private String colorize = "";
    /**
     * ratio is the natural width-to-height proportion, and scaleRatio is the width-to-height
     * proportion resizeTo keeps for unmasked items; both are stored in config as their inverses.
     */
    private double ratio = 1;
    private double scaleRatio = 1;
    private boolean masked = false;
    private JsonArray maskSpec = new JsonArray();

    /**
     * When true, scheduleRedraw skips issuing a new image request; applyMaskSpec and resizeTo both
     * reset it to false before redrawing.
     */
    private boolean suppressLoad;
    private ImageMask.MaskDefault maskingPolicy = ImageMask.MaskDefault.DEFAULT_YES;

    protected ImageElement(JsonObject config, Context context) {
        super(config);

        imageView = new PVNetworkImageView(context);
        // FIT_XY stretches the loaded bitmap to the view bounds, so the width and height computed
        // here decide the displayed proportions.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The lookup key is forced to the thing class before asking ModelCache, and the cached
        // model is cast to Thing; this put also changes the caller's config object.
        config.putString("object_class", "thing");

        thing = (Thing) ModelCache.getInstance().getModel(config);

        // A positive stored value is inverted; otherwise the current box proportion is used, with
        // 1.0 when height is zero to avoid dividing by it. Example: no stored value, width 200,
        // height 100 gives scaleRatio 2.0.
        double scaleRatio = config.optDouble("", 0.0);
        if (scaleRatio > 0.0) {
            this.scaleRatio = 1.0 / scaleRatio;
        } else if (height > 0) {
            this.scaleRatio = width / height;
        } else {
            this.scaleRatio = 1.0;
        }

        naturalWidth = config.optDouble("", width);
        naturalHeight = config.optDouble("", height);

        // Example: natural 300 by 150 with no stored value gives ratio 2.0, while a stored 0.25
        // gives ratio 4.0; a negative quotient is reset to 1.
        double aspectRatio = config.optDouble("", 0.0);
        if (aspectRatio > 0.0) {
            ratio = 1.0 / aspectRatio;
        } else {
            ratio = naturalWidth / naturalHeight;
            if (ratio < 0) {
                ratio = 1;
            }
        }

        // Opacity counts as overridden when allow_opacity is true or when any opacity other than
        // the -1.0 default is present.
        opacityOverridden = config.optBoolean("allow_opacity", false);
        if (config.optDouble("opacity", -1.0) != -1.0) {
            opacityOverridden = true;
        }

        // colorize is null unless the config has it; the item is colorizable when it is present or
        // allow_colorizable is set, and then a missing value becomes an empty string so
        // buildImageParams still adds a color parameter.
        colorize = config.optString("colorize", (String) null);
        opacityEdited = colorize != null || config.optBoolean("allow_colorizable", false);
        if (opacityEdited && colorize == null) {
            colorize = "";
        }

        maskingPolicy = ImageMask.fromWireValue(config.optString("masking_policy", (String) null));

        // Precedence: an explicit config entry wins, then colorizable or opacity-overridden items
        // are masked, and only otherwise does the masking policy decide.
        if (config.containsKey("")) {
            masked = config.optBoolean("", false);
        } else if (opacityEdited || opacityOverridden) {
            masked = true;
        } else {
            masked = maskingPolicy == ImageMask.MaskDefault.DEFAULT_NO || maskingPolicy == ImageMask.MaskDefault.NEVER;
        }

        // With resize false the stored width and height are kept; a non-empty spec forces masked
        // to true, while a null or empty one changes nothing.
        applyMaskSpec(config.optArray("mask_spec"), false);

        // if masked and no mask_spec, stake out the bounds
        if (masked && maskSpec.size() == 0) {
            // resizeTo(true) sizes the box to the natural dimensions times the fit scale and
            // issues the first image load through scheduleRedraw.
            resizeTo(masked);
        }
    }

    /**
     * Copies the spec into a fresh array and redraws. When resizing, getFitScale runs before the
     * spec is replaced, so it measures with the old spec. Example: new bounds width 0.5, natural
     * width 400, fit scale 0.5 gives width 100.
     */
    private void applyMaskSpec(JsonArray spec, boolean resize) {
        if (spec == null || spec.size() == 0) {
            return;
        }

        if (resize) {
            double scale = getFitScale();

            RectF bounds = ImageMask.boundsOf(spec);
            width = bounds.width() * naturalWidth * scale;
            height = bounds.height() * naturalHeight * scale;
        }
        masked = true;
        maskSpec = new JsonArray();
        maskSpec.addAll(spec);
        suppressLoad = false;
        scheduleRedraw();
        if (changeListener != null) {
            changeListener.onItemChanged(this);
        }
    }

    /**
     * Returns displayed full-image width over natural width. With a spec, the box width is divided
     * by the spec bounds width to recover the full image width; without one, an unmasked wide
     * image (ratio above 1) uses height times ratio. Example: width 100, bounds width 0.5, natural
     * 400 gives 200 / 400 = 0.5.
     */
    private double getFitScale() {
        double width;

        // scale to measured bounds
        if (maskSpec.size() > 0) {
            RectF bounds = ImageMask.boundsOf(maskSpec);
            width = this.width / bounds.width();
        } else {
            width = !masked && ratio > 1 ? height * ratio : this.width;
        }

        return width / (double) naturalWidth;
    }

    private URL buildImageUrl() {
        return UrlBuilder.buildActionUrl("img-thing", buildImageParams());
    }

    private JsonObject buildImageParams() {
        // Only a masked item with no spec that is not colorizable requests jpg; every other
        // combination requests png.
        boolean png = !masked || maskSpec.size() != 0 || opacityEdited;

        JsonObject bun = new JsonObject();
        bun.putString("", thing.getEntityId());
        bun.putString("size", "orig");
        bun.putString(".out", png ? "png" : "jpg");
        if (!masked) {
            bun.putString("mask", "1");
        }
        // A mask spec replaces the plain mask flag, so the two parameters are never sent together.
        if (maskSpec.size() != 0) {
            bun.putString("mask_spec", maskSpec.toString());
            bun.removeKey("mask");
        }
        if (colorize != null) {
            bun.putString("color", colorize);
        }
        return bun;
    }

    public JsonArray getMaskSpec() {
        return maskSpec;
    }

    public String getColorize() {
        return colorize;
    }

    public boolean isColorizable() {
        return opacityEdited;
    }

    public boolean isOpacityAllowed() {
        return opacityOverridden;
    }

    public String getThingId() {
        return thing == null ? null : thing.getEntityId();
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    protected void scheduleRedraw() {
        // Every redraw rebuilds the URL from the current mask and color state, so changes made
        // before this call are reflected in the next load.
        super.scheduleRedraw();
        if (!suppressLoad) {
            ImageLoader.loadUrl(imageView, buildImageUrl());
        }
        imageView.invalidate();
    }

    @Override
    public JsonObject exportConfig() {
        // Drops the keys that buildConfig fills from the Thing, leaving only layout and mask
        // fields.
        JsonObject config = super.exportConfig();
        config.removeKey("title");
        config.removeKey("display_price");
        config.removeKey("displayurl");
        config.removeKey("url");
        return config;
    }

    @Override
    public JsonObject buildConfig() {
        JsonObject bun = super.buildConfig();
        bun.putString("title", thing.getLabel());
        bun.putString("display_price", thing.getDisplayPrice());
        // Only the host of the display URL is stored.
        if (thing.getDisplayUrl() != null) {
            bun.putString("displayurl", thing.getDisplayUrl().getHost());
        }
        bun.putValue("url", thing.getUrl());
        bun.putString("thing_id", thing.getEntityId());

        bun.putString("", String.format(Locale.US, "", 1.0 / scaleRatio));
        bun.putString("", String.format(Locale.US, "", 1.0 / ratio));
        bun.putDouble("", naturalWidth);
        bun.putDouble("", naturalHeight);
        bun.putBoolean("", masked);
        // Written with toWireValue, which the constructor reads back with fromWireValue.
        bun.putString("masking_policy", ImageMask.toWireValue(maskingPolicy));
        bun.putArray("mask_spec", maskSpec);
        bun.putBoolean("allow_colorizable", opacityEdited);
        bun.putBoolean("allow_opacity", opacityOverridden);
        // colorize is written only for colorizable items, matching the constructor, which treats
        // any present colorize as colorizable.
        if (opacityEdited) {
            bun.putString("colorize", colorize);
        }
        return bun;
    }

    /**
     * Resizes the box to the new spec's bounds; a null or empty spec is ignored entirely, with no
     * redraw or notification.
     */
    public void setMaskSpec(JsonArray maskSpec) {
        applyMaskSpec(maskSpec, true);
    }

    public ImageMask.MaskDefault getMaskingPolicy() {
        return maskingPolicy;
    }

    /**
     * With a spec, the thing's spec must have the same length, and each pair of entries must
     * either be the same object or have exactly equal numeric values; one null entry fails the
     * match. Without a spec, the result depends only on the mask's enabled flag.
     */
    public boolean matchesThing(ImageMask mask) {
        // if we have a mask spec, ensure that the same spec exists on the thing;
        // otherwise, match against on/off and opacity
        if (maskSpec.size() > 0) {
            JsonArray thingSpec = mask.getSpec();
            if (thingSpec == null || thingSpec.size() != maskSpec.size()) {
                return false;
            }
            for (int i = 0; i < maskSpec.size(); i++) {
                JsonObject leftArray = maskSpec.getObject(i);
                JsonObject rightArray = thingSpec.getObject(i);
                if (leftArray != rightArray) {
                    if ((leftArray == null && rightArray != null) || (leftArray != null && rightArray == null)) {
                        return false;
                    }
                    double leftFirst = leftArray.getDouble("");
                    double rightFirst = rightArray.getDouble("");
                    double leftSecond = leftArray.getDouble("");
                    double rightSecond = rightArray.getDouble("");

                    if (leftFirst != rightFirst || leftSecond != rightSecond) {
                        return false;
                    }
                }
            }

            return true;
        } else if (opacityEdited || opacityOverridden) {
            return !mask.isMaskEnabled();
        } else {
            return masked == !mask.isMaskEnabled();
        }
    }

    public void resizeTo(boolean masked) {
        // The scale is taken before the spec is cleared, so it reflects the current spec. Example:
        // unmasked, natural 400 by 200, scale 0.5, ratio 2 and scaleRatio 2 give height 100 and
        // width 200.
        double scale = getFitScale();

        if (masked) {
            width = naturalWidth * scale;
            height = naturalHeight * scale;
        } else if (ratio > 1) {
            height = naturalHeight * scale;
            width = height * scaleRatio;
        } else {
            width = naturalWidth * scale;
            height = width / scaleRatio;
        }
        this.masked = masked;
        maskSpec = new JsonArray();
        suppressLoad = false;
        scheduleRedraw();
        if (changeListener != null) {
            changeListener.onItemChanged(this);
        }
    }

    @Override
    public void onEventMainThread(Events.MainThreadEvent mte) {
        // The view reference may yield null, and events for other items' views are ignored; only a
        // successful load of this item's own view attaches it.
        PVNetworkImageView view = mte.viewRef.get();
        if (mte.succeeded && view != null && imageView == view) {
            attach();
        }
    }
}
