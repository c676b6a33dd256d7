/*
 * Shows the family's restaurants in a list and sends the user to the menu, or to the my-orders
 * screen in the reorder flow, for the one chosen. On creation it clears the selected restaurant
 * and menu in the application state, then reuses the cached restaurant list or fetches it from the
 * network; a fetched list with a single restaurant skips straight to the next screen. With
 * fine-location permission and a known last location, restaurants get distances and are sorted
 * nearest first; otherwise they are sorted by availability. The location arrives asynchronously,
 * so the list is re-sorted and pushed to the adapter when it lands, and the nearest restaurant
 * within range is offered once in a yes/no dialog.
 */
package com.jalnetro.jalnetro.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.RestaurantsListAdapter;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.FamilyBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.RestaurantUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.views.CustomTextView;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class SelectRestaurantFragment extends BaseFragment implements OnBackButtonPressedListener, RestaurantsListAdapter.OnRestaurantSelectedListener {

    public static final String SCREEN_NAME = "Select restaurant";

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location prompt issued
     * by getLocation.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 101;
    private static final String TAG = "SelectRestaurant";
    private RecyclerView mIWaiterRestaurantsRecycleView;
    /**
     * Static, so it is shared by every instance of this fragment; it is the list the location
     * callback re-sorts through updateRestaurantList.
     */
    private static ArrayList<RestaurantBean> mRestaurants;
    private RestaurantBean mNearestRestaurant;
    /**
     * Set just before the nearest-restaurant dialog appears, so rebuilding the list in this
     * instance never offers it a second time.
     */
    private boolean isNearstRestaurantDialogShown;
    private FusedLocationProviderClient mFusedLocationClient;
    private RestaurantsListAdapter mRestaurantsListAdapter;
    /**
     * Stays null until the first non-null last location is received; onSuccess accepts only that
     * first fix and ignores later ones.
     */
    private Location mLocation = null;
    private RelativeLayout conteinerRl;
    private ImageView familyLogo;
    private CustomTextView selectRestaurantLebel;

    public SelectRestaurantFragment() {
    }

    public static SelectRestaurantFragment newInstance() {
        SelectRestaurantFragment fragment = new SelectRestaurantFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {

        View v = pInflater.inflate(R.layout.select_restaurant_fragment_layout, pContainer, false);

        sendCrashliticLog("SelectRestaurant onCreateView called");

        conteinerRl = v.findViewById(R.id.containerRl);
        familyLogo = v.findViewById(com.jalnetro.freshkbho.R.id.familyLogoIv);
        selectRestaurantLebel = v.findViewById(R.id.select_restaurant_list_title_tv);
        mIWaiterRestaurantsRecycleView = v.findViewById(R.id.restaurantsListView);
        // The location client is created before the list is built, because buildRestaurantsList
        // calls isLocationAccepted, which reads it.
        mIWaiterRestaurantsRecycleView.setLayoutManager(new LinearLayoutManager(getMainActivity()));

        initFusedLocationProvider();

        getApplication().setNeedShowPopUp(true);
        // Any earlier choice is dropped so that returning to this screen starts without a selected
        // restaurant.
        getApplication().setRestaurantBean(null);
        getMainActivity().hideToolbar();

        clearMenu();

        mRestaurants = getApplication().getRestaurantList();

        implementCustomization();

        // A cached, non-empty list is shown at once; a null or empty one triggers the network
        // request instead.
        if (mRestaurants != null && !mRestaurants.isEmpty()) {

            buildRestaurantsList(mRestaurants);
        } else {
            requestAllRestaurants();
        }

        AnalyticsHelper.getInstance(getActivity()).sendScreenName(SCREEN_NAME);
        MixpanelHelper.getInstance(getContext()).trackScreenNameFirebase(getMainActivity(), SCREEN_NAME);
        AnalyticsHelper.getInstance(getContext()).logEvent("Restaurants list", null);
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Restaurants list");

        return v;
    }

    /**
     * @ Set customization to fragment views
     */
    private void implementCustomization() {

        final AppCustomizationBean appCustomization = getApplication().getAppCustomizationBean();

        AppCustomizationUtils.implementBackground(getContext(), appCustomization, conteinerRl);
        AppCustomizationUtils.implementLogo(getContext(), appCustomization, familyLogo);
        selectRestaurantLebel.setTextColor(AppCustomizationUtils.getTextColor(getContext(), appCustomization));
    }

    /**
     * @ Requesting ot Api all restaurants
     */
    private void requestAllRestaurants() {

        if (isAdded()) {
            getMainActivity().showProgressBar();
        }

        // Results are observed on the main thread because the callbacks touch views and the shared
        // application state.
        subscriptions.add(NetworkService.getInstance(getApplication()).getRestaurantsById(getResources().getString(R.string.family_id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FamilyBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error message is shown only while the fragment is attached to its
                        // activity.
                        if (isAdded()) {
                            getMainActivity().hideProgressBar();
                            checkApiCallError(getString(R.string.select_restaurant_getting_restaurant_list_error));
                        }
                    }

                    @Override
                    public void onNext(FamilyBean familyBean) {

                        // The request is cancelled with the view; the progress bar is only hidden
                        // when attached.
                        if (isAdded()) {
                            getMainActivity().hideProgressBar();
                        }

                        // Runs whether or not the fragment is attached.
                        onRestaurantReceived(familyBean);
                    }
                }));
    }

    /**
     * @ Action on restaurant list recovered
     *
     * @param pRestaurantList
     */
    private void onRestaurantReceived(FamilyBean pRestaurantList) {

        ArrayList<RestaurantBean> restaurants = pRestaurantList.getRestaurants();

        // Copies the family-level delivery price mode onto each restaurant so that later screens
        // can read it from the restaurant alone.
        for (int i = 0; i < restaurants.size(); i++) {
            restaurants.get(i).setDeliveryPriceModeId(pRestaurantList.getDeliveryPriceModeId());
        }

        // Caching the list in the application lets the next onCreateView reuse it without another
        // request.
        getApplication().setRestaurantList(restaurants);
        getApplication().setFamilyName(pRestaurantList.getName());

        // Screen-grab builds skip the list and open the first restaurant whatever the count, when
        // there is one; a single null entry without screen grab falls through to neither branch
        // and nothing is shown.
        if ((restaurants.size() == 1 && restaurants.get(0) != null) || (Util.isScreenGrab() && !restaurants.isEmpty())) {
            // For example, one restaurant opens it directly, three restaurants build the list, and
            // zero restaurants do nothing.
            goToNextFragment(restaurants.get(0));
        } else if (restaurants.size() > 1) {

            // Stored so that a later location callback re-sorts this same list.
            mRestaurants = restaurants;

            buildRestaurantsList(restaurants);
        }
    }

    /**
     * @ Move to next fragment - menu
     *
     * @param pRestaurantBean
     */
    private void goToNextFragment(RestaurantBean pRestaurantBean) {

        getApplication().setRestaurantBean(pRestaurantBean);
        // Uses the same screen index 1 as goToMenu, but without the attachment check or the
        // selection tracking.
        getMainActivity().selectFragment(1);
    }

    /**
     * @ Set null value to restaurantMenu in app singleton
     */
    private void clearMenu() {
        getApplication().setRestaurantMenu(null);
    }

    /**
     * @param pRestaurant - selected restaurant
     * @ Move to menu screen
     */
    private void goToMenu(RestaurantBean pRestaurant) {

        // Does nothing when detached or given null; the selection event is tracked before the
        // restaurant is stored.
        if (isAdded() && pRestaurant != null) {
            MixpanelHelper.getInstance(getActivity()).trackRestaurantSelectedEvent(pRestaurant);
            getApplication().setRestaurantBean(pRestaurant);
            getMainActivity().selectFragment(1);
        }
    }

    /**
     * @ Detect and return the nearest restaurant
     * @return restaurant or null
     * @param pRestaurantList - restaurant list
     */
    private RestaurantBean getNearestRestaurant(ArrayList<RestaurantBean> pRestaurantList, int pAcceptableRange) {

        // Only the first entry is checked, so this depends on the list being sorted nearest first;
        // a negative distance counts as unknown. With a range of 500, a first distance of 320
        // returns that restaurant, while 500 or -1 returns null.
        if (pRestaurantList.size() > 0 && pRestaurantList.get(0).getDistanceToUser() >= 0.0 && pRestaurantList.get(0).getDistanceToUser() < pAcceptableRange) {
            return pRestaurantList.get(0);
        } else {
            return null;
        }
    }

    /**
     * @return true if we get user position, else - false
     */
    private boolean isLocationAccepted() {

        // Creation may have failed earlier, leaving the client null, so it is retried here.
        if (mFusedLocationClient == null) {
            initFusedLocationProvider();
        }

        getLocation();

        // getLastLocation answers asynchronously through main-thread callbacks, so this is true
        // only if an earlier request already stored a fix; on a first build it returns false and
        // the list is sorted by availability until the callback arrives.
        return mLocation != null;
    }

    /**
     * @ Init fused location provider client
     */
    private void initFusedLocationProvider() {

        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getMainActivity());
        } catch (Exception e) {
            // Exceptions are only printed, leaving the client null.
            e.printStackTrace();
        }
    }

    /**
     * @ Get user´s location
     */
    private void getLocation() {

        // Without permission, the fragment asks for it and returns; the answer comes back through
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
            return;
        }

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getMainActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location pLocation) {

                        // Ignores a null location and any fix after the first.
                        if (pLocation != null && mLocation == null) {

                            mLocation = pLocation;
                            // Re-sorts the displayed list by distance and refreshes the adapter.
                            updateRestaurantList(mRestaurants, pLocation);
                        }
                    }
                })
                .addOnFailureListener(getMainActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed lookup keeps isLocationAccepted reporting false.
                        mLocation = null;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {

            // Only a single granted result counts; the lookup started here stores its fix and
            // re-sorts the list in the onSuccess callback.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
                updateRestaurantList(mRestaurants, mLocation);
            } else {
                // On denial the list keeps its availability order.
                mLocation = null;
            }
        }
    }

    /**
     * @ Add restaurants to recycle view
     *
     * @param pRestaurantsList - restaurant list
     */
    private void buildRestaurantsList(ArrayList<RestaurantBean> pRestaurantsList) {

        // An empty list leaves the view unchanged.
        if (!pRestaurantsList.isEmpty()) {

            if (isLocationAccepted()) {
                // Distances must be set before sorting, since the distance sort orders restaurants
                // by them.
                RestaurantUtils.setDistanceToRestaurantList(pRestaurantsList, mLocation);
                RestaurantUtils.sortRestaurantsByDistance(pRestaurantsList, getMainActivity());
            } else {
                RestaurantUtils.sortRestaurantsByAvailable(pRestaurantsList, getMainActivity());
            }

           // This fragment is passed as the listener, so taps reach onRestaurantSelectedListener.
           mRestaurantsListAdapter = new RestaurantsListAdapter(getMainActivity(), R.layout.select_restaurants_list_row_layout, pRestaurantsList, this);
            mIWaiterRestaurantsRecycleView.setAdapter(mRestaurantsListAdapter);
            mIWaiterRestaurantsRecycleView.setEnabled(true);

            if (!isNearstRestaurantDialogShown) {
                showNearestRestaurantMessage(pRestaurantsList);
            }

            // The sorted order is written back to the cache, so a later visit starts from it.
            getApplication().setRestaurantList(pRestaurantsList);
        }
    }

    /**
     * @ Update restaurant list by user´s location
     *
     * @param pRestaurantList
     * @param pLocation
     */
    private void updateRestaurantList(ArrayList<RestaurantBean> pRestaurantList, Location pLocation) {

        // A null location leaves the current order unchanged.
        if (pLocation != null) {

            RestaurantUtils.setDistanceToRestaurantList(pRestaurantList, pLocation);
            RestaurantUtils.sortRestaurantsByDistance(pRestaurantList, getMainActivity());

            // The adapter is null if the fix arrives before buildRestaurantsList has run; the list
            // is still sorted in place.
            if (mRestaurantsListAdapter != null) {
                mRestaurantsListAdapter.updateList(pRestaurantList);
            }
        }
    }

    /**
     * @ Get the nearest restaurant and, if it is in range, ask the user to confirm it
     *
     * @param pRestaurantsList - restaurant list
     */
    private void showNearestRestaurantMessage(ArrayList<RestaurantBean> pRestaurantsList) {

        IWLogs.e(TAG, "mRestaurantsListAdapter built");

        // The range of 500 is compared against each restaurant's getDistanceToUser value.
        mNearestRestaurant = getNearestRestaurant(pRestaurantsList, 500);

        // The dialog is skipped when only one restaurant exists, when it was already shown, or in
        // the reorder flow.
        if (mNearestRestaurant != null && !isNearstRestaurantDialogShown && pRestaurantsList.size() > 1 && !getApplication().isReorderBtnClicked()) {
            showRestaurantConfirmMessage(mNearestRestaurant);
        }
    }

    /**
     * @param pRestaurantBean - restaurant
     * @ Show restaurant confirm message
     */
    private void showRestaurantConfirmMessage(final RestaurantBean pRestaurantBean) {

        String message = getString(R.string.select_restaurant_are_you_located) + pRestaurantBean.getName() + " ?";

        // Set before the dialog opens, so a list rebuilt while it is open will not open a second
        // one.
        isNearstRestaurantDialogShown = true;

        Util.showDialog(null, message, getMainActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the menu for the suggested restaurant; No does nothing and
                        // leaves the list on screen.
                        goToMenu(pRestaurantBean);
                    }
                },
                getString(R.string.dialog_btn_yes_cap),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                getString(R.string.dialog_btn_no_cap));
    }

    /**
     * @ Move to previous screen
     */
    @Override
    public void onBackButtonPressed() {

        // Navigation happens only while attached.
        if (isAdded()) {
            getMainActivity().selectFragment(MainActivity.SCREEN_HOME);
        }
    }

    /**
     * @ Press onto restaurant and move to menu, or to my orders when reorder button was clicked
     *
     * @param pRestaurantBean
     */
    @Override
    public void onRestaurantSelectedListener(RestaurantBean pRestaurantBean) {

        if (pRestaurantBean != null) {

            // In the reorder flow a tap opens the my-orders screen instead of the menu, and the
            // "Enter menu" event is logged only on the menu path.
            if (getApplication().isReorderBtnClicked()) {
                goToMyOrdersScreen(pRestaurantBean);
            } else {
                goToMenu(pRestaurantBean);
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Enter menu", null);
            }
        }
    }

    /**
     * @ Select restaurant, clicking on reorder button and move to my orders
     *
     * @param pRestaurantBean - current restaurant
     */
    private void goToMyOrdersScreen(RestaurantBean pRestaurantBean) {

        getApplication().setRestaurantBean(pRestaurantBean);
        // Screen index 3 is chosen after the restaurant is stored, so the next screen can read the
        // selection from the application.
        getMainActivity().selectFragment(3);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        sendCrashliticLog("SelectRestaurant onDestroyView called");
    }
}
