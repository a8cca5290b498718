package com.norlarix.app.baseUI.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlarix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * TextView that does its own ellipsizing on word boundaries at draw time, trimming trailing
 * punctuation before appending the ellipsis character.
 */
public class PVEllipsizingTextView extends TextView {

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    /**
     * Trailing periods, commas, ellipses, semicolons, colons and whitespace.
     */
    private static final Pattern DEFAULT_END_PUNCTUATION = Pattern.compile("[\\.,\u2026;\\:\\s]*$", Pattern.DOTALL);

    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    private String mFullText;
    private int maxLines = Integer.MAX_VALUE;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean mDirty; // true if we need to auto-ellipsize
    private boolean mEllipsized; // true if the text was ellipsized, false otherwise
    private boolean mSettingText; // flag to indicate that we are the ones calling setText
    private Pattern mEndPunctuationPattern;
    private Drawable endDrawable = null;
    private int clickMode = 0;

    public PVEllipsizingTextView(Context context) {
        this(context, null);
    }

    public PVEllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PVEllipsizingTextView(Context context, AttributeSet attrs, int defStyle) { //NOPMD
        super(context, attrs, defStyle);
        // We have to initialize ellipsizing on our own.
        super.setEllipsize(null);

        // Attribute indexes are positional within the PVEllipsizingTextView styleable, so
        // reordering its declaration changes which case handles which attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PVEllipsizingTextView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    setMaxLines(a.getInt(attr, Integer.MAX_VALUE));
                    break;

                case 1:
                    setMaxLines(a.getBoolean(attr, false) ? 1 : Integer.MAX_VALUE);
                    break;
                case 2:
                    clickMode = a.getInt(attr, 0);
                    // Click mode 1 forces clickable, 2 forces non-clickable; 0 lets ellipsizeText
                    // set clickability from whether the text was cut.
                    if (clickMode == 1) {
                        setClickable(true);
                    } else if (clickMode == 2) {
                        setClickable(false);
                    }
                    break;
                case 3:
                    endDrawable = a.getDrawable(attr);
                    break;
            }
        }

        a.recycle();

        setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);
    }

    /**
     * Sets the string of characters that should be removed from the end of the
     * text before appending the ellipsis character.
     *
     * @param endPunctuationPattern as a precompiled {@link Pattern}.
     */
    public void setEndPunctuationPattern(Pattern endPunctuationPattern) {
        mEndPunctuationPattern = endPunctuationPattern;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only unlimited-line mode depends on view height, so only then does a size change require
        // ellipsizing again.
        if (hasUnlimitedLines()) {
            mDirty = true;
        }
    }

    public boolean hasUnlimitedLines() {
        return maxLines == Integer.MAX_VALUE;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        mDirty = true;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        if (hasUnlimitedLines()) {
            mDirty = true;
        }
    }

    @Override
    @SuppressLint("Override")
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Text set by ellipsizeText itself must not overwrite the full text, or each pass would
        // shorten the already-truncated string further.
        if (!mSettingText) {
            mFullText = text.toString();
            mDirty = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDirty) {
            ellipsizeText();
        }
        super.onDraw(canvas);
    }

    /**
     * Sets the end drawable before re-measuring, because the drawable narrows the layout width
     * used by createLayout.
     */
    private void ellipsizeText() {
        // Always reset compound draw to empty
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        /*
         * While we are truncating the text within this method,
         * TextView freaks out and recalls onTextChanged and does other weird stuff,
         * so we want to keep a local copy of the full text so we don't lose or mangle it
         */
        String workingText = mFullText;

        boolean ellipsized = false;
        Layout layout = createLayout(workingText);
        int linesCount = getLinesCount();
        if (layout.getLineCount() > linesCount) {
            ellipsized = true;
            if (endDrawable != null) {
                this.setCompoundDrawablesWithIntrinsicBounds(null, null, endDrawable, null);
            }

            // Layout is rebuilt after the compound drawable is set, since the available width may
            // have shrunk.
            layout = createLayout(workingText);
            linesCount = getLinesCount();
            workingText = mFullText.substring(0, layout.getLineEnd(linesCount - 1)).trim();

            // Drops whole words until text plus ellipsis fits; a single word longer than the space
            // stays as is and may still overflow.
            while (createLayout(workingText + "\u2026").getLineCount() > linesCount) {
                int lastSpace = workingText.lastIndexOf(' ');
                if (lastSpace == -1) {
                    break;
                }
                /* Truncate on word boundaries */
                workingText = workingText.substring(0, lastSpace);
            }
            // Removes trailing periods, commas, whitespace and similar so the result never ends
            // like ",…".
            workingText = mEndPunctuationPattern.matcher(workingText).replaceFirst("");

            workingText = workingText + "\u2026";
        }
        // Calling setText only on change avoids triggering another layout and text-change cycle
        // every draw.
        if (!workingText.equals(getText())) {
            mSettingText = true;
            try {
                setText(workingText);
            } finally {
                mSettingText = false;
            }
        }

        if (clickMode == 0) {
            if (ellipsized) {
                setClickable(true);
            } else {
                setClickable(false);
            }
        }

        mDirty = false;
        // Listeners hear only transitions, not every redraw.
        if (ellipsized != mEllipsized) {
            mEllipsized = ellipsized;
            for (EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    private int getLinesCount() {
        if (hasUnlimitedLines()) {
            int fullyVisibleLinesCount = getFullyVisibleLinesCount();
            // Falls back to one line when the computed count is -1.
            if (fullyVisibleLinesCount == -1) {
                fullyVisibleLinesCount = 1;
            }
            return fullyVisibleLinesCount;
        }
        return maxLines;
    }

    /*
     * getLineCount() method does not return number of fully visible lines,
     * but number of lines needed to completely redner text.
     * So we must have own calculations to get fully visible lines.
     */
    private int getFullyVisibleLinesCount() {
        // Line height is taken from a layout of empty text, so it reflects one line of the current
        // paint and spacing; e.g. 200px height with 48px lines gives 4 lines.
        Layout layout = createLayout("");
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int lineHeight = layout.getLineBottom(0);

        return (height / lineHeight);
    }

    private Layout createLayout(String text) {
        return new StaticLayout(
                text,
                getPaint(),
                getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingExtra,
                false);
    }

    /**
     * Ignored so callers cannot re-enable TextView's own ellipsizing, which would conflict with
     * the manual truncation.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // We don't support this method
    }

}
