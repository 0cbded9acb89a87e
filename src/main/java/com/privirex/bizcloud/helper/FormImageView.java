/*
 * A labelled image button. init inflates the form-image layout, shows the label and the
 * android:src drawable from the XML, and forwards taps on the image to the
 * OnImageButtonClickListener held in listener. The image can later be replaced with
 * setImageDrawable or setImageBitmap. The listener is looked up when the image is clicked, so
 * setListener must be called before the first tap.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

public class FormImageView extends ConstraintLayout {

    private TextView textLabel;
    private ImageButton imageValue;

    private OnImageButtonClickListener listener;

    public FormImageView(Context context) {
        super(context);
        init(null);
    }

    public FormImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FormImageView);

        inflate(getContext(), R.layout.view_form_image, this);

        textLabel = findViewById(R.id.entry_field_label);
        imageValue = findViewById(R.id.entry_field_image);

        textLabel.setText(attributes.getString(R.styleable.FormImageView_label));
        // The click handler is wired before the image is set, and the order does not matter
        // because the lambda reads listener only when the button is clicked.
        imageValue.setOnClickListener(v -> listener.onClick(v));
        // Without android:src, getDrawable returns null and the button starts with no image.
        imageValue.setImageDrawable(attributes.getDrawable(R.styleable.FormImageView_android_src));

        attributes.recycle();
    }

    public void setLabel(String s) {
        textLabel.setText(s);
    }

    public void setListener(OnImageButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Either setter replaces whatever image was shown before, including the one from XML.
     */
    public void setImageDrawable(Drawable d) {
        imageValue.setImageDrawable(d);
    }

    public void setImageBitmap(Bitmap b) {
        imageValue.setImageBitmap(b);
    }


    public interface OnImageButtonClickListener {
        void onClick(View v);
    }

}
