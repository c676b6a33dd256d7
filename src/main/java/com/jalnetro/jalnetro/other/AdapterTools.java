package com.jalnetro.jalnetro.other;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;

import java.util.HashSet;
import java.util.List;

/**
 * Shared behaviour of the dish rows.
 */
public class AdapterTools {

    /**
     * Shows the minus button and the quantity of one addon combination of a dish while it is
     * ordered, hides both when it is not (the quantity stays visible when {@code showZero}), and
     * keeps the dish id in {@code orderedIds} exactly while any combination of it is ordered.
     */
    public static void showMinusAndQuantity(MenuItemBean item, ImageView minus, TextView quantityTv,
                                            HashSet<Long> orderedIds, List<MenuAddonBean.MenuAddonItem> addons,
                                            boolean showZero) {
        // The count of this addon combination only. With 2 plain and 1 with an extra addon, the
        // plain row shows 2.
        int quantity = item.getQuantityForOrderedAddons(addons);
        minus.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
        quantityTv.setVisibility(quantity > 0 || showZero ? View.VISIBLE : View.GONE);
        quantityTv.setText(quantityTv.getContext().getString(R.string.number_of_items_sign, String.valueOf(quantity)));
        // Uses the dish's total over all combinations, so the id stays while another combination
        // of the dish is still ordered.
        if (item.getQuantity() > 0) {
            orderedIds.add(item.getRestaurantMenuItemId());
        } else {
            orderedIds.remove(item.getRestaurantMenuItemId());
        }
    }
}
