/*
 * Draws one selectable ordering option as a row with an icon and a label, built in code rather
 * than from a layout. The constructor sizes everything from a single 12dp padding and starts
 * unchecked. initOrderingView then picks the delivery or collection icon and text, and sets the
 * starting state. Both state methods go through setState, so the checked flag and the green or
 * gray background always change together.
 */
package com.jalnetro.jalnetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnetro.jalnetro.R;

/**
 * One ordering method (delivery or collection) with its icon and label. It shows whether it is
 * chosen; a click does not change that, the screen's click listener decides through
 * {@link #initPressedState()} and {@link #initUnPressedState()}.
 */
public class CustomOrderingMethodView extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private boolean checked;

    public CustomOrderingMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // 12dp converted to whole pixels. At xhdpi (density 2) that is 24px, which makes the icon
        // 72px square through padding * 3.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics()));
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        label = new TextView(context);
        label.setPadding(padding, 0, 0, 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(ContextCompat.getColor(context, R.color.iwaiter_black));
        addView(icon, new LayoutParams(padding * 3, padding * 3));
        addView(label);
        // A view never passed through initOrderingView still reports unchecked and shows the gray
        // background.
        initUnPressedState();
    }

    public void initOrderingView(boolean isDelivery, boolean isChecked) {
        icon.setImageResource(isDelivery ? R.drawable.ic_delivery : R.drawable.ic_collection);
        label.setText(isDelivery ? R.string.my_orders_row_delivery : R.string.delivery_takeaway_collection);
        if (isChecked) {
            initPressedState();
        } else {
            initUnPressedState();
        }
    }

    public void initPressedState() {
        setState(true, R.drawable.ordering_method_background_green);
    }

    public void initUnPressedState() {
        setState(false, R.drawable.delivery_zone_base_background_gray);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The only writer of checked, so isChecked always matches the background last set.
     */
    private void setState(boolean checked, int background) {
        this.checked = checked;
        setBackgroundResource(background);
    }
}
