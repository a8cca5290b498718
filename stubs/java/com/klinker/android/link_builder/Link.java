// Stand-in for Klinker Link-Builder (Link): the text or Pattern to turn into a link and the listeners its clicks go to.
package com.klinker.android.link_builder;

import java.util.regex.Pattern;

public class Link {

    public interface OnClickListener {
        void onClick(String clickedText);
    }

    public interface OnLongClickListener {
        void onLongClick(String clickedText);
    }

    final String text;
    final Pattern pattern;
    OnClickListener clickListener;
    OnLongClickListener longClickListener;

    public Link(String text) {
        this.text = text;
        this.pattern = null;
    }

    public Link(Pattern pattern) {
        this.text = null;
        this.pattern = pattern;
    }

    public Link setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public Link setOnLongClickListener(OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        return this;
    }
}
