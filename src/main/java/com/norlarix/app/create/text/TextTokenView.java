/*
 * Image view that shows one text token rendered by the server as a PNG, placed at x and y in
 * layout units. The constructor reads the token and divides the stored coordinates by ratio, and
 * toBundle multiplies them back, so a round trip with the same ratio restores the values.
 * getImageUrl builds the image request from font, point size and color, and applyLayout sizes and
 * positions the view from the token's cached TextMetrics.
 */
package com.norlarix.app.create.text;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.utils.GeometryUtils;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.Map;

public class TextTokenView extends PVNetworkImageView {
    private String token;
    public double x;
    public double y;

    public TextTokenView(JsonObject data, Context context, double ratio) {
        super(context);

        token = "";
        x = 0.0D;
        y = 0.0D;

        token = data.optString("t", "");
        // Example: a stored x of 300 with ratio 2 gives x 150, and toBundle(2) writes 300 back. A
        // ratio of 0 gives infinite or NaN coordinates.
        x = data.optDouble("x", 0.0) / ratio;
        y = data.optDouble("y", 0.0) / ratio;

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public JsonObject toBundle(double ratio) {
        JsonObject result = new JsonObject();
        result.putValue("t", token);
        result.putNumber("x", x * ratio);
        result.putNumber("y", y * ratio);
        return result;
    }

    /**
     * Every parameter is sent, even a font id of 0 or an empty color, whereas TextMetrics.measure
     * leaves out zero values.
     */
    public URL getImageUrl(int fontId, int pointSize, String color) {
        JsonObject params = new JsonObject();
        params.putNumber("font_id", fontId);
        params.putNumber("point", pointSize);
        params.putValue("color", color);
        params.putValue(".out", "png");
        params.putValue("text", token);
        return UrlBuilder.buildActionUrl("img-text.bg", (Map) params);
    }

    public void applyLayout(int fontId, double scaleX, double scaleY) {
        // Does nothing while metrics for this token and font are not cached. The view must already
        // have layout parameters, because they are changed in place.
        TextMetrics metrics = getMetrics(fontId);
        if (metrics != null) {
            ViewGroup.LayoutParams params = getLayoutParams();
            // Width and height are floored to whole pixels, and the scale is applied separately
            // through setScaleX and setScaleY.
            params.width = (int) Math.floor(metrics.getWidth());
            params.height = (int) Math.floor(metrics.getHeight());
            setLayoutParams(params);

            // A top-left pivot makes scaling grow from the same corner that the translation
            // places.
            setPivotX(0.0F);
            setPivotY(0.0F);
            setScaleX((float) GeometryUtils.roundToStep(scaleX, 0.01D));
            setScaleY((float) GeometryUtils.roundToStep(scaleY, 0.01D));
            // Subtracting the margin puts the box's left edge marginLeft before x, and scale and
            // offset are rounded to 0.01 steps. Example: x 40, left margin 5 and scaleX 1.5 give a
            // translation of 52.5.
            setTranslationX((float) GeometryUtils.roundToStep((x - metrics.getMarginLeft()) * scaleX, 0.01D));
            setTranslationY((float) GeometryUtils.roundToStep((y - metrics.getMarginTop()) * scaleY, 0.01D));
        }
    }

    public TextMetrics getMetrics(int fontId) {
        TextMetrics result = null;
        // Goes through getCache, so looking up an unseen font adds an empty map for that font to
        // the shared cache.
        Map<String, TextMetrics> metrics = TextMetrics.getCache(fontId);
        if (metrics != null) {
            result = metrics.get(token);
        }
        return result;
    }

    public String getTokenString() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            return result;
        }

        if (o == null) {
            result = false;
        } else if (!(o instanceof TextTokenView)) {
            result = false;
        } else {
            TextTokenView that = (TextTokenView) o;
            // Equality uses the token text and exact coordinates rather than view identity, so two
            // separate views with the same token and position compare equal.
            if (!token.equals(that.token) || x != that.x || y != that.y) {
                result = false;
            }
        }

        return result;
    }
}
