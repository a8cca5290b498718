/*
 * Shows an uploaded camera image on the editor canvas, with a small indicator drawn over its
 * bottom-right corner. The constructor looks up an ImageModel from the config through ModelCache,
 * and a Thing when "thing_id" is present; scheduleRedraw then binds the model to the image view.
 * When a main-thread event reports a successful load for this same view, the item attaches and
 * updateOverlay layers an indicator over the bitmap: the placeholder while no Thing is set, the
 * completion graphic once one is. When the Thing has an editor item, buildConfig writes the item
 * as a THING with its original size and aspect, and exportConfig drops the image path.
 */
package com.norlarix.app.create.canvas;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.ImageMask;
import com.norlarix.model.ImageModel;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Thing;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.Locale;

/**
 * {@link EditorItem} implementation for a camera upload image.
 *
 */
public class CameraUploadElement extends EditorItem {

    private PVNetworkImageView imageView;
    private ImageModel model;
    private Thing thing;
    /**
     * Becomes true the first time the completion indicator is chosen, so later passes with a Thing
     * keep the overlay already assigned.
     */
    private boolean placeholderShown = false;

    private Drawable placeholderDrawable;
    private Drawable completeDrawable;
    /**
     * Indicator currently layered over the bitmap; while it is null, updateOverlay shows the bare
     * bitmap.
     */
    private Drawable overlayDrawable = null;

    private int indicatorSize;
    private int indicatorPadding;

    public static class InvalidImageException extends RuntimeException {
        public InvalidImageException(String message) {
            super(message);
        }
    }

    protected CameraUploadElement(JsonObject config, Context context) {
        super(config);
        imageView = new PVNetworkImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        config.putString("object_class", "camera_upload");
        model = (ImageModel) ModelCache.getInstance().getModel(config);
        if (!TextUtils.isEmpty(config.getString("thing_id"))) {
            thing = ModelCache.getInstance().getById(Thing.class, config.getString("thing_id"));
        }
        // At least one of model or thing must resolve, otherwise construction fails with an
        // unchecked exception that carries the config text.
        if (thing == null && model == null) {
            throw new InvalidImageException("Invalid image from " + config);
        }

        placeholderDrawable = imageView.getContext().getResources().getDrawable(R.drawable.camera_img_upload);
        completeDrawable = imageView.getContext().getResources().getDrawable(R.drawable.camera_img_upload_complete);
        indicatorSize = ViewUtils.getDimensionPixelSize(R.dimen.camera_upload_indicator);
        indicatorPadding = ViewUtils.getDimensionPixelSize(R.dimen.camera_upload_indicator_padding);
        // Runs last because the overridden scheduleRedraw reaches updateOverlay and
        // computeIndicatorBounds, which read the drawables and sizes assigned just above.
        scheduleRedraw();
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public JsonObject exportConfig() {
        JsonObject config = super.exportConfig();
        if (hasThing()) {
            // Remove image path, because we have a thing id
            config.remove("image_uri");
        }
        return config;
    }

    @Override
    public JsonObject buildConfig() {
        JsonObject config = super.buildConfig();
        config.putString("image_uri", model.getImageUri());

        if (hasThing()) {
            // Original size comes from the Thing's editor item and falls back to this item's
            // current width and height when "ow" or "oh" is absent.
            double originalWidth = thing.getEditorItem().optDouble("ow", width);
            double originalHeight = thing.getEditorItem().optDouble("oh", height);
            config.putString("type", EditorItem.typeToString(EditorItem.ItemType.THING));
            config.putString("thing_id", thing.getEntityId());
            // Aspect is height over width, formatted in the US locale so the decimal separator is
            // always '.'; for example ow 200 and oh 100 give "0.50000". "a" and "oa" carry the
            // same value.
            config.putString("a", String.format(Locale.US, "%.5f", originalHeight / originalWidth));
            config.putString("oa", String.format(Locale.US, "%.5f", originalHeight / originalWidth));
            config.putDouble("ow", originalWidth);
            config.putDouble("oh", originalHeight);
            config.putBoolean("bkgd", true);
            config.putString("masking_policy", ImageMask.toWireValue(ImageMask.MaskDefault.DEFAULT_NO));
            config.putArray("mask_spec", new JsonArray());
            config.putBoolean("allow_colorizable", opacityEdited);
            config.putBoolean("allow_opacity", opacityOverridden);
        }
        return config;
    }


    @Override
    public void onEventMainThread(Events.MainThreadEvent event) {
        final PVNetworkImageView view = event.viewRef.get();
        // Events for other views are ignored, and a failed load leaves the item unattached.
        if (event.success && view != null && imageView == view) {
            attach();
            updateOverlay();
        }
    }
    /**
     * Does nothing until the view holds a drawable. After the first pass the view holds a
     * LayerDrawable: layer 0 is taken as the bitmap and the layer with id 1001 is swapped for the
     * current overlay. Otherwise a new two-layer drawable is built around the bitmap.
     */
    private void updateOverlay() {
        // Overlay the upload indicator on the loaded image
        Drawable lastDrawable = imageView.getDrawable();
        if (lastDrawable != null) {
            if (thing == null) {
                overlayDrawable = placeholderDrawable;

            } else if (!placeholderShown) {
                overlayDrawable = completeDrawable;
                placeholderShown = true;
            }
            BitmapDrawable actualDrawable = null;
            if (lastDrawable instanceof LayerDrawable) {
                actualDrawable = (BitmapDrawable) ((LayerDrawable) lastDrawable).getDrawable(0);
            } else if (lastDrawable instanceof BitmapDrawable) {
                actualDrawable = (BitmapDrawable) lastDrawable;
            }
            if (actualDrawable != null) {
                if (overlayDrawable == null) {
                    imageView.setImageDrawable(actualDrawable);
                } else if (lastDrawable instanceof  LayerDrawable) {
                    ((LayerDrawable) lastDrawable).setDrawableByLayerId(1001, overlayDrawable);
                    // Want to set inset from bottom right
                    Rect lArgBounds = lastDrawable.getBounds();
                    // The computed Rect holds insets, not coordinates, so they are added to or
                    // subtracted from the layer's bounds to get the indicator's absolute
                    // rectangle.
                    Rect lNewBounds = computeIndicatorBounds(lArgBounds);
                    overlayDrawable.setBounds(lArgBounds.left + lNewBounds.left,
                            lArgBounds.top + lNewBounds.top,
                            lArgBounds.right - lNewBounds.right,
                            lArgBounds.bottom - lNewBounds.bottom);
                } else {
                    Drawable[] arrayDrawable = new Drawable[] {actualDrawable, overlayDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(arrayDrawable);
                    layerDrawable.setId(1, 1001);
                    // Want to set inset from bottom right
                    Rect lBounds = computeIndicatorBounds(lastDrawable.getBounds());
                    // The same inset Rect feeds setLayerInset directly, because layer insets are
                    // measured from each edge of the drawable.
                    layerDrawable.setLayerInset(1, lBounds.left, lBounds.top, lBounds.right, lBounds.bottom);
                    imageView.setImageDrawable(layerDrawable);
                }
                if (overlayDrawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) overlayDrawable).start();
                }
            }
        }
    }

    /**
     * A Thing without an editor item counts as absent, so configs keep the image path and plain
     * image form.
     */
    public boolean hasThing() {
        return thing != null && thing.getEditorItem() != null;
    }

    /**
     * Only returns the model; no scaling state changes.
     */
    public ImageModel getModel() {
        return model;
    }

    /**
     * Redraws so the overlay and configs follow the new Thing; passing null returns the overlay to
     * the placeholder on the next update.
     */
    public void setThing(Thing thing) {
        this.thing = thing;
        scheduleRedraw();
    }

    @Override
    protected void scheduleRedraw() {
        super.scheduleRedraw();
        if (model != null) {
            // Bind the upload model to the image view for loading
            ImageLoader.bindEntity(imageView, model);
        }
        updateOverlay();
        imageView.invalidate();
    }

    /**
     * Converts indicator size and padding from item units to drawable pixels using the ratio of
     * drawable width and height to the item's width and height. Left and top are the gaps from the
     * drawable's left and top edges; right and bottom are the padding. Example: bounds 400x200,
     * item 200x100, indicatorSize 20, padding 5 gives a 40x40 indicator with insets 10 and 10,
     * returning (350, 150, 10, 10).
     */
    private Rect computeIndicatorBounds(Rect argBounds) {
        final int lIndicatorWidth = (int) (indicatorSize * argBounds.width() / width);
        final int lIndicatorHeight = (int) (indicatorSize * argBounds.height() / height);
        final int lRightInset = (int) (indicatorPadding * argBounds.width() / width);
        final int lBottomInset = (int) (indicatorPadding * argBounds.height() / height);

        return new Rect(
                argBounds.width() - lIndicatorWidth - lRightInset,
                argBounds.height() - lIndicatorHeight - lBottomInset,
                lRightInset,
                lBottomInset);
    }
}
