/*
 * Binds a list of RestaurantBean to rows inflated from the layout given to the constructor. Each
 * row shows the name, then the address and city joined with ", " with empty parts skipped. It also
 * shows an open or closed label, green or red, taken from RestaurantUtils.isOpenNow. A click
 * reports the restaurant at the holder's position at that moment. updateList swaps the whole list
 * and rebinds every row.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.RestaurantUtils;

import java.util.ArrayList;

/**
 * The restaurants to choose from: a row per restaurant with its name, address and whether it is
 * open now. A tap on a row reports that restaurant.
 */
public class RestaurantsListAdapter extends RecyclerView.Adapter<RestaurantsListAdapter.ViewHolder> {

    public interface OnRestaurantSelectedListener {
        void onRestaurantSelectedListener(RestaurantBean restaurantBean);
    }

    private final Context context;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItemCount reports no rows. updateList replaces the reference
     * rather than copying into it.
     */
    private ArrayList<RestaurantBean> restaurants;
    private final OnRestaurantSelectedListener listener;

    public RestaurantsListAdapter(Context context, int rowLayoutRes, ArrayList<RestaurantBean> restaurants,
                                  OnRestaurantSelectedListener listener) {
        this.context = context;
        this.rowLayoutRes = rowLayoutRes;
        this.restaurants = restaurants;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
        ViewHolder holder = new ViewHolder(row);
        // The listener is set once per created holder, not on each bind, so it reads the position
        // when the click happens and follows later list changes.
        row.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // The position is NO_POSITION while the row is being removed or before a pending
            // layout, and such clicks are dropped.
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onRestaurantSelectedListener(restaurants.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RestaurantBean restaurant = restaurants.get(position);
        holder.name.setText(restaurant.getName());
        ArrayList<String> address = new ArrayList<>();
        // For example, address "Main St 1" with an empty city gives "Main St 1", and both empty
        // give an empty text.
        for (String part : new String[]{restaurant.getAddress(), restaurant.getCity()}) {
            if (!TextUtils.isEmpty(part)) {
                address.add(part);
            }
        }
        holder.address.setText(TextUtils.join(", ", address));
        // Worked out at bind time, so the label changes only when the row is bound again, for
        // example after updateList.
        boolean open = RestaurantUtils.isOpenNow(restaurant, context);
        holder.status.setText(open ? R.string.restaurant_open_now : R.string.restaurant_closed_now);
        holder.status.setTextColor(ContextCompat.getColor(context,
                open ? R.color.iwaiter_green : R.color.iwaiter_closed_red));
    }

    @Override
    public int getItemCount() {
        return restaurants == null ? 0 : restaurants.size();
    }

    public void updateList(ArrayList<RestaurantBean> restaurants) {
        this.restaurants = restaurants;
        // Invalidates the whole data set, so all visible rows rebind rather than only changed
        // ones.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            name = row.findViewById(R.id.restaurant_name_tv);
            address = row.findViewById(R.id.restaurant_address_tv);
            status = row.findViewById(R.id.restaurant_status_tv);
        }
    }
}
