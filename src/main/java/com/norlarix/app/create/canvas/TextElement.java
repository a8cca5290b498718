/*
 * Represents a text item on the editor canvas, built from per-token views inside a FrameLayout.
 * Text is split into rows of TextTokenView tokens and handed to a TextLayoutTask, which works
 * asynchronously and calls back through onMetricsLoaded and onLayoutReady. onLayoutReady adopts
 * the task's font, color and views, positions rows with layoutRows and derives width and height
 * from token metrics. updateView applies per-token scaling and margins relative to the parent's
 * size once the task is complete. onEventMainThread counts successful token loads and attaches the
 * item when none remain.
 */
package com.norlarix.app.create.canvas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.create.text.TextLayoutTask;
import com.norlarix.app.create.text.TextLine;
import com.norlarix.app.create.text.TextMetrics;
import com.norlarix.app.create.text.TextTokenView;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TextElement extends EditorItem implements TextLayoutTask.LayoutListener {
    /**
     * Holds the token views; its parent's size is the reference that updateView scales against.
     */
    private final ViewGroup container;
    /**
     * Created with this item as listener; each content change cancels and restarts it.
     */
    private final TextLayoutTask editor = new TextLayoutTask(this);
    private double scale;
    private List<TextTokenView> charViews = new ArrayList<>();
    private int fontId;
    private int point;
    private String text;
    private String color;
    private List<TextLine> rows = new ArrayList<>();
    /**
     * Set whenever metrics or layout change so the next updateView reapplies per-token layout;
     * cleared only once the task is complete.
     */
    private boolean needsLayout = true;
    /**
     * Count of token loads still expected before attach() runs; reset on every content change and
     * zeroed by release.
     */
    private int pendingLoads;
    /**
     * True during construction so the first onLayoutReady does not report onItemChanged; cleared
     * at the end of every onLayoutReady.
     */
    private boolean silent = false;
    private Alignment alignment;

    protected TextElement(JsonObject config, Context context) {
        super(config);
        container = new FrameLayout(context);
        scale = config.optDouble("scale", 1.0);
        fontId = config.optInt("font_id", 466);
        point = config.optInt("point", 100);
        text = config.optString("text", "");
        color = config.optString("color", "");
        opacityEdited = true;
        silent = true;
        alignment = toAlignment(config.optInt("alignment", 0));

        // Tokens are restored from the saved positions, skipping non-object entries, and the
        // layout task starts at once. Without a pos array, the task is not started here and
        // pendingLoads stays zero.
        JsonArray arr = config.optArray("pos");
        if (arr != null) {
            for (Object bun : arr) {
                if (bun instanceof JsonObject) {
                    TextTokenView token = new TextTokenView((JsonObject) bun, context, scale);
                    token.setEnabled(false);
                    container.addView(token);
                    charViews.add(token);
                }
            }
            editor.setViews(charViews);
            editor.setFontId(fontId);
            editor.setColor(color);
            editor.start();
            pendingLoads = charViews.size();
        }
        needsLayout = true;
    }

    /**
     * 1 maps to CENTER and 2 to RIGHT; 0 and any unknown value fall back to LEFT. alignmentToInt
     * is the inverse.
     */
    public static Alignment toAlignment(int type) {
        switch(type) {
            default:
                return Alignment.LEFT;
            case 1:
                return Alignment.CENTER;
            case 2:
                return Alignment.RIGHT;
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    protected void updateView() {
        // Without a parent there is no reference size, so only the base update runs.
        if (container.getParent() == null) {
            super.updateView();
            return;
        }
        // Item size as a fraction of the parent, so the token scale grows as the item fills more
        // of it. Example: width 200 in a parent 400 wide gives 0.5, and scale 1 gives scaleX 2.
        double layoutWidth = width / ((View)container.getParent()).getWidth();
        double layoutHeight = height / ((View)container.getParent()).getHeight();

        double scaleX = scale / layoutWidth;
        double scaleY = scale / layoutHeight;

        Bounds bounds = buildBounds();
        // Skipped until the task completes; needsLayout stays set, so a later updateView retries.
        if (needsLayout && editor.isComplete()) {
            for (TextTokenView token : charViews) {
                token.setEnabled(false);
                token.applyLayout(fontId, scaleX, scaleY);

                if (token.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) token.getLayoutParams();
                    // Margins are the negated maximum token margins scaled to the view; any
                    // negative result is clamped to zero.
                    lp.topMargin = (int) -(bounds.top * scaleY);
                    lp.leftMargin = (int) -(bounds.left * scaleX);

                    if (lp.leftMargin < 0) {
                        lp.leftMargin = 0;
                    }

                    if (lp.topMargin < 0) {
                        lp.topMargin = 0;
                    }

                    token.setLayoutParams(lp);
                }

            }
            needsLayout = false;
        }

        super.updateView();
    }

    public String getColor() {
        return color;
    }

    /**
     * Sets the color for the text
     *
     * @param type the color string of the text
     */
    public void setColor(String type) {
        // Restarts the task when the requested color differs from the stored one or the task's
        // color has drifted; the color field itself changes only in onLayoutReady.
        if (!color.equals(type) || !color.equals(editor.getColor())) {
            editor.setColor(type);
            editor.start();
        }
    }

    public String getText() {
        return text;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * Sets the font by id
     *
     * @param fontId the new font id
     */
    public void setFontId(int fontId) {
        // Returns early only when both the stored font and the task's font already match;
        // otherwise all token views are rebuilt, and fontId is updated later in onLayoutReady.
        if (this.fontId == fontId && fontId == editor.getFontId()) {
            return;
        }
        setContent(text, alignment.ordinal(), fontId);
    }

    public int getFontId() {
        return fontId;
    }

    public void setTextAndAlignment(String val, int alignment) {
        // Keeps the current font; only the text and alignment change.
        setContent(val, alignment, fontId);
    }

    /**
     * Sets the text and the alignment of the text view
     *
     * @param val         The new text value
     * @param alignment   The new alignment value
     * @param newFontId   new font id
     */
    public void setContent(String val, int alignment, int newFontId) {
        // Discards all current views and rows and cancels the running task before building new
        // tokens. "\n" tokens close a row, and the trailing row is always appended, so rows holds
        // one more entry than there are separators. The new views are not added to the container
        // here; onMetricsLoaded adds them. charViews stays empty until onLayoutReady adopts the
        // task's views, while text is updated at once.
        this.alignment = toAlignment(alignment);
        container.removeAllViews();
        charViews.clear();
        rows.clear();
        editor.cancel();
        List<TextTokenView> views = new LinkedList<>();

        TextLine row = new TextLine(newFontId);

        for (String tok : ViewUtils2.splitLines(val)) {
            if (tok.equals("\n")) {
                rows.add(row);
                row = new TextLine(newFontId);
            } else {
                JsonObject config = new JsonObject();
                config.putString("", tok);
                TextTokenView view = new TextTokenView(config, container.getContext(), scale);
                view.setEnabled(false);
                views.add(view);
                row.tokens.add(view);
            }
        }
        rows.add(row);

        editor.setFontId(newFontId);
        editor.setColor(color);
        editor.setViews(views);
        editor.start();
        text = val;
        pendingLoads = views.size();
    }

    private Bounds buildBounds() {
        // Each field is the largest matching margin over all tokens, starting at zero; tokens with
        // no metrics for the current font are skipped.
        Bounds bounds = new Bounds();

        for (TextTokenView token : charViews) {
            TextMetrics metrics = token.getMetrics(fontId);
            if (metrics != null) {
                bounds.top = Math.max(bounds.top, metrics.getMarginTop());
                bounds.bottom = Math.max(bounds.bottom, metrics.getMarginRight());
                bounds.right = Math.max(bounds.right, metrics.getMarginBottom());
                bounds.left = Math.max(bounds.left, metrics.getMarginLeft());
            }
        }

        return bounds;
    }

    private class Bounds {
        public double left;
        public double right;

        public double top;
        public double bottom;
    }

    @Override
    protected void scaleAround(double scaleFactor, double width, double height) {
        // Scale compounds across calls. Example: 1.0 scaled by 1.5 and then by 2 gives 3.0.
        this.scale *= scaleFactor;
        super.scaleAround(scaleFactor, width, height);
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public JsonObject buildConfig() {
        JsonObject json = super.buildConfig();
        json.putInt("font_id", fontId);
        json.putInt("point", point);
        json.putDouble("scale", scale);
        json.putString("color", color);
        json.putString("text", text);
        // Tags the saved config with the app version that wrote it.
        json.putString("client", "android/" + DeviceInfo.getAppVersionName());
        json.putInt("alignment", alignmentToInt(alignment));

        JsonArray arr = new JsonArray();
        // Before the first onLayoutReady, charViews is empty, so the task's pending views are
        // saved instead and a save made in that window still keeps the tokens.
        if (charViews.size() != 0) {
            for (TextTokenView token : charViews) {
                arr.add(token.toBundle(scale));
            }
        } else if (editor.getViews() != null && editor.getViews().size() != 0) {
            for (TextTokenView token : editor.getViews()) {
                arr.add(token.toBundle(scale));
            }
        }
        json.putArray("pos", arr);
        return json;
    }

    /**
     * Converts a text alignment to its int value
     *
     * @param alignment The {@code Alignment} to convert
     * @return the int value of the align type
     */
    public static int alignmentToInt(Alignment alignment) {
        // The default branch shares LEFT's value; a null alignment makes the switch throw
        // NullPointerException.
        int alignString;
        switch (alignment) {
            case LEFT:
            default:
                alignString = 0;
                break;
            case RIGHT:
                alignString = 2;
                break;
            case CENTER:
                alignString = 1;
                break;
        }
        return alignString;
    }

    /**
     * Represents the text alignment of the layout
     */
    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    @Override
    public void release() {
        super.release();
        // Cancelling stops further task callbacks; with pendingLoads at zero, a late load event
        // decrements it to -1, so attach is never reached.
        editor.cancel();
        pendingLoads = 0;
    }

    @Override
    public void onImageLoaded(TextLayoutTask task, PVNetworkImageView view, URL url) {
        Logger.debugCaller("on image loaded " + url.toString());
    }

    @Override
    public void onMetricsLoaded(TextLayoutTask task, Map<String, TextMetrics> metrics) {
        // Adds the task's views that have no parent at a 1 by 1 size, stopping at the first one
        // that already has a parent, then flags a relayout.
        if (editor.getViews() == null) {
            return;
        }

        boolean recalc = false;
        for (TextTokenView view : editor.getViews()) {
            if (view.getParent() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                container.addView(view);
                recalc = true;
            } else {
                break;
            }
        }
        if (recalc) {
            needsLayout = true;
            scheduleRedraw();
        }
    }

    @Override
    public void onLayoutReady(TextLayoutTask task) {
        if (!color.equals(editor.getColor())) {
            color = editor.getColor();
        }

        // Taken before layoutRows can change the size; during the silent first pass,
        // onItemChangeStarted fires only if the size was exactly 70 by 70 beforehand.
        boolean defSize = width == 70 && height == 70;
        if (fontId != editor.getFontId()) {
            fontId = editor.getFontId();
            for (TextLine row : rows) {
                row.fontId = fontId;
            }
            layoutRows();
        }

        // Adopts the task's views when the list differs, lays out the rows, and adds any token not
        // yet in the container.
        if (!charViews.equals(editor.getViews())) {
            charViews = editor.getViews();
            layoutRows();
            for (TextTokenView token : charViews) {
                if (token.getParent() == null) {
                    container.addView(token);
                }
            }
        }

        needsLayout = true;
        scheduleRedraw();
        if (changeListener != null && !silent) {
            changeListener.onItemChanged(this);
        }

        if (changeListener != null && silent && defSize) {
            changeListener.onItemChangeStarted(this);
        }
        silent = false;
    }

    /**
     * Positions the tokens row by row according to the alignment and updates the size
     */
    private void layoutRows() {
        // Rows are stacked by the font's line height, and each row's top offset is the larger of
        // the previous row's bottom margin and this row's top margin. Between neighbouring tokens,
        // the gap is the larger of the facing margins. Example: a previous right margin of 4 and a
        // left margin of 6 give a gap of 6. RIGHT places tokens leftward from x = 0 into negative
        // values.
        double y = 0;
        double layoutWidth = 0;
        TextMetrics lineMetrics = TextMetrics.getMetrics("", fontId);
        TextLine prevRow = null;
        for (TextLine row : rows) {
            double rowTop = Math.max(prevRow == null ? 0 : prevRow.getMaxMarginBottom(), row.getMaxMarginTop());
            TextTokenView prev = null;
            double x = 0;
            if (alignment == Alignment.RIGHT) {
                int i = row.tokens.size() - 1;
                while (i >= 0) {
                    TextTokenView token = row.tokens.get(i);
                    token.y = y + rowTop;

                    token.x = x - token.getMetrics(fontId).getWidth();
                    token.x -= Math.max(prev == null ? 0 : prev.getMetrics(fontId).getMarginLeft(), token.getMetrics(fontId).getMarginRight());
                    x = token.x;
                    i--;
                    prev = token;
                }
            } else {
                for (TextTokenView token : row.tokens) {
                    token.y = y + rowTop;

                    x += Math.max(prev == null ? 0 : prev.getMetrics(fontId).getMarginRight(), token.getMetrics(fontId).getMarginLeft());
                    token.x = x;
                    x += token.getMetrics(fontId).getWidth();
                    prev = token;
                }
            }
            y += lineMetrics.getHeight();
            layoutWidth = Math.max(layoutWidth, row.getTotalWidth());
            prevRow = row;
        }

        // RIGHT shifts everything by the widest row. CENTER offsets each row by half the
        // difference between the widest row and its own width. Example: widest 300 and row 100
        // move that row's tokens by 100.
        if (alignment == Alignment.RIGHT) {
            for (TextTokenView token : charViews) {
                token.x += layoutWidth;
            }
        } else if (alignment == Alignment.CENTER) {
            for (TextLine row : rows) {
                double leftMargin = row.getTotalWidth() / 2;
                for (TextTokenView token : row.tokens) {
                    token.x += layoutWidth / 2 - leftMargin;
                }
            }
        }
        // skip resizing while no row has a width or the scale is out of range
        if (layoutWidth == 0 || scale > 10000) {
            Logger.debugCaller("max row is not right");
            return;
        }
        updateSize();
    }

    /**
     * Updates the size of the text layout
     */
    private void updateSize() {
        double bounds[] = computeBounds();
        // Width and height are the unscaled bounds multiplied by the current scale.
        width = scale * bounds[0];
        height = scale * bounds[1];
    }

    private double[] computeBounds() {
        double retval[] = new double[2];
        // Both start at 1e-3, so the size never becomes zero even with no tokens. Height is the
        // lowest token bottom, and width is the widest row including its outer margins.
        Arrays.fill(retval, 1e-3f);

        for (TextTokenView token : charViews) {
            retval[1] = Math.max(retval[1], token.y + token.getMetrics(fontId).getHeight());
        }

        for (TextLine row : rows) {
            double totalWidth = row.getFirstMarginLeft() + row.getTotalWidth() + row.getLastMarginRight();
            if (totalWidth > retval[0]) {
                retval[0] = totalWidth;
            }
        }
        return retval;
    }

    @Override
    public void onEventMainThread(Events.MainThreadEvent mte) {
        // Only successful loads of views in the task's list count; when the count reaches zero,
        // the item attaches.
        if (mte.succeeded) {
            for (TextTokenView token : editor.getViews()) {
                if (token.equals(mte.viewRef.get())) {
                    pendingLoads--;
                    if (pendingLoads == 0) {
                        attach();
                    }
                }
            }
        }
    }
}
