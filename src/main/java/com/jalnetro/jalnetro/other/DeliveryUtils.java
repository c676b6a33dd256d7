package com.jalnetro.jalnetro.other;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;

/**
 * Delivery price modes of a family: by postcode (the customer picks a postcode the restaurant
 * serves) or by zone (the customer's geocoded address must lie within the restaurant's radius).
 */
public class DeliveryUtils {

    /** deliveryPriceModeId of the zone (address and radius) mode; any other id is postcode mode. */
    public static final int ZONE_BASE_DELIVERY_MODE_ID = 2;

    public static boolean isZoneBaseDeliveryMode(int deliveryPriceModeId) {
        // Any other id, unknown ones included, means postcode mode.
        return deliveryPriceModeId == ZONE_BASE_DELIVERY_MODE_ID;
    }

    public static boolean isDeliveryPossible(RestaurantBean restaurant) {
        // A null restaurant counts as not delivering.
        return restaurant != null && restaurant.isCanDelivery();
    }

    /** Hint of the postcode field: Irish restaurants deliver by town. */
    public static String getHint(RestaurantBean restaurant) {
        return IWaiterApplication.getInstance().getString(RestaurantUtils.isIrelandRest(restaurant)
                ? R.string.delivery_town : R.string.delivery_address_postcode);
    }

    /** The address up to its first comma (street and number), "" without an address. */
    public static String createZoneBaseAddress1(UserAddressesBean address) {
        String description = description(address);
        int comma = description.indexOf(',');
        // "12 Main St, Dublin, Ireland" gives "12 Main St" here and "Dublin, Ireland" from
        // createZoneBaseAddress2. Text without a comma goes here whole.
        return (comma < 0 ? description : description.substring(0, comma)).trim();
    }

    /** The address after its first comma (town, country), "" when there is none. */
    public static String createZoneBaseAddress2(UserAddressesBean address) {
        String description = description(address);
        int comma = description.indexOf(',');
        return comma < 0 ? "" : description.substring(comma + 1).trim();
    }

    private static String description(UserAddressesBean address) {
        // A null bean or a null description becomes "", so both splits need no null checks.
        return address == null || address.getDescription() == null ? "" : address.getDescription();
    }
}
