package com.jalnetro.jalnetro.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The TextView the app's layouts use for their texts.
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Only the layout-inflation constructor; attrs pass straight to AppCompatTextView.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
