// Stand-in for Klinker Link-Builder (LinkBuilder): makes every match of each Link's text or Pattern in a TextView a clickable span that calls the Link's click / long-click listener with the matched text.
package com.klinker.android.link_builder;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class LinkBuilder {
    private final TextView textView;
    private final List<Link> links = new ArrayList<>();

    private LinkBuilder(TextView textView) {
        this.textView = textView;
    }

    public static LinkBuilder on(TextView textView) {
        return new LinkBuilder(textView);
    }

    public LinkBuilder addLink(Link link) {
        links.add(link);
        return this;
    }

    /** Sets the linked text on the TextView; empty matches and matches over an earlier link are skipped. */
    public void build() {
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        boolean linked = false;
        for (Link link : links) {
            if (link.pattern != null) {
                Matcher matcher = link.pattern.matcher(plain);
                while (matcher.find()) {
                    linked |= addSpan(spannable, link, matcher.start(), matcher.end());
                }
            } else if (link.text != null && link.text.length() > 0) {
                for (int start = plain.indexOf(link.text); start >= 0; start = plain.indexOf(link.text, start + link.text.length())) {
                    linked |= addSpan(spannable, link, start, start + link.text.length());
                }
            }
        }
        if (linked) {
            textView.setText(spannable);
            if (!(textView.getMovementMethod() instanceof LinkTouchMovementMethod)) {
                textView.setMovementMethod(new LinkTouchMovementMethod());
            }
        }
    }

    private static boolean addSpan(SpannableString spannable, Link link, int start, int end) {
        if (start >= end || spannable.getSpans(start, end, LinkSpan.class).length > 0) {
            return false;
        }
        spannable.setSpan(new LinkSpan(link, spannable.subSequence(start, end).toString()), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    /**
     * Draws with ClickableSpan's default link colour and underline; the library's span applies
     * each Link's own colour and underline settings.
     */
    static final class LinkSpan extends ClickableSpan {
        private final Link link;
        private final String clickedText;

        LinkSpan(Link link, String clickedText) {
            this.link = link;
            this.clickedText = clickedText;
        }

        @Override
        public void onClick(View widget) {
            if (link.clickListener != null) {
                link.clickListener.onClick(clickedText);
            }
        }

        void onLongClick() {
            if (link.longClickListener != null) {
                link.longClickListener.onLongClick(clickedText);
            }
        }
    }

    /** Clicks a LinkSpan on release, or long-clicks it when held for the long-press timeout. */
    static final class LinkTouchMovementMethod extends LinkMovementMethod {
        private LinkSpan pressed;
        private Runnable longPress;
        private boolean longPressed;

        @Override
        public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = spanAt(widget, buffer, event);
                    if (pressed != null) {
                        final LinkSpan span = pressed;
                        longPressed = false;
                        longPress = new Runnable() {
                            @Override
                            public void run() {
                                longPressed = true;
                                span.onLongClick();
                            }
                        };
                        widget.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                        Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pressed != null) {
                        if (spanAt(widget, buffer, event) != pressed) {
                            release(widget, buffer);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pressed != null) {
                        LinkSpan span = pressed;
                        boolean wasLongPress = longPressed;
                        release(widget, buffer);
                        if (!wasLongPress && spanAt(widget, buffer, event) == span) {
                            span.onClick(widget);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    release(widget, buffer);
                    break;
                default:
                    break;
            }
            return Touch.onTouchEvent(widget, buffer, event);
        }

        private void release(TextView widget, Spannable buffer) {
            if (longPress != null) {
                widget.removeCallbacks(longPress);
                longPress = null;
            }
            pressed = null;
            Selection.removeSelection(buffer);
        }

        private static LinkSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout == null) {
                return null;
            }
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                return null;
            }
            int offset = layout.getOffsetForHorizontal(line, x);
            LinkSpan[] spans = buffer.getSpans(offset, offset, LinkSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
