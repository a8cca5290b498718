/*
 * Renders a solid block of colour as a plain View whose background is the hex string from the
 * config's "color" entry, black when absent; buildConfig writes the same string back.
 */
package com.norlarix.app.create.canvas;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.norlarix.utils.json.JsonObject;

/**
 * {@link com.norlarix.app.create.canvas.EditorItem} implementation for a colored square.
 *
 */
public class ColorBlockElement extends EditorItem {

    private String colorHex = "#000000";

    private final View colorView;

    protected ColorBlockElement(JsonObject config, Context context) {
        super(config);
        colorView = new View(context);
        // Both opacity flags start set for colour blocks.
        opacityEdited = true;
        opacityOverridden = true;
        colorHex = config.optString("color", "#000000");
        attach();
    }

    @Override
    public View getView() {
        return colorView;
    }

    @Override
    public JsonObject buildConfig() {
        JsonObject config = super.buildConfig();
        config.putString("color", colorHex);
        return config;
    }

    @Override
    protected void updateView() {
        super.updateView();
        // Color.parseColor throws IllegalArgumentException on an unparseable string, so a bad
        // "color" value fails here.
        getView().setBackgroundColor(Color.parseColor(colorHex));
    }
}
