/*
 * Compound button built from a layout holding an image and a text. Both are set from styled
 * attributes and can be changed later through the forwarding setters or the exposed child views.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlarix.R;

public class PVImageTextButton extends LinearLayout {
    private final ImageView buttonImage;
    private final TextView buttonText;

    public PVImageTextButton(final Context context) {
        this(context, null, 0);
    }

    public PVImageTextButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PVImageTextButton(final Context context,
                             final AttributeSet attrs,
                             final int styleDef) {
        super(context, attrs, styleDef);
        // Inflating into this view adds the image and the text as children, so the lookups below
        // need the layout to contain both ids.
        inflate(context, R.layout.image_text_button, this);
        buttonImage = (ImageView) findViewById(R.id.button_image);
        buttonText = (TextView) findViewById(R.id.button_text);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PVImageTextButton);
        // Index 0 of the style array is the image resource, and the app logo drawable is used when
        // it is absent.
        buttonImage.setImageResource(
                typedArray.getResourceId(
                        0,
                        R.drawable.norlarix_logo));
        // Index 1 is the label, and getString gives null when it is absent.
        buttonText.setText(
                typedArray.getString(
                        1));
        typedArray.recycle();
    }

    /**
     * The returned view is the live child, so changes made through it show on the button.
     */
    public ImageView getButtonImage() {
        return buttonImage;
    }

    public TextView getButtonTextView() {
        return buttonText;
    }

    public void setText(final CharSequence text) {
        buttonText.setText(text);
    }

    public CharSequence getText() {
        return buttonText.getText();
    }

    public void setImageResource(final int resourceId) {
        buttonImage.setImageResource(resourceId);
    }
}
