package com.jalnetro.jalnetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.UserBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.CheckZipCodeBean;
import com.jalnetro.jalnetro.beans.response.DeliveryPriceBean;
import com.jalnetro.jalnetro.beans.response.DeliveryZoneRadiusBean;
import com.jalnetro.jalnetro.beans.response.GeocodeBean;
import com.jalnetro.jalnetro.beans.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.PaymentMethodsListener;
import com.jalnetro.jalnetro.models.Addon;
import com.jalnetro.jalnetro.models.Item;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.DeliveryUtils;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.PriceUtils;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.RestaurantUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.views.CustomOrderingMethodView;
import com.jalnetro.jalnetro.views.CustomTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements OnBackButtonPressedListener so the hosting activity can hand back presses to
 * onBackButtonPressed, which chooses the screen to return to from the current mode and the
 * application's navigation flags.
 */
public class NewOrderFragment extends BaseFragment implements OnBackButtonPressedListener {

    private static final String TAG = "NewOrderFragment";
    /**
     * Fragment tag under which the payment-method child is added to payment_methods_container;
     * goToNextScreen looks it up by this tag and removes it, so the container holds one instance
     * at a time.
     */
    private static final String SELECT_PAYMENT_TAG = "Select Payment";
    /**
     * Codes whose trimmed text is shorter than this are marked invalid locally, and no server
     * request is made.
     */
    private static final int MIN_PROMO_CODE_LENGTH = 3;
    private TextView backToMenu;
    private EditText mNewOrderTableET;
    /**
     * Fee of the first payment method returned by calculatePaymentFees. It stays 0.0 until a
     * positive fee arrives, so totals computed earlier leave it out. It is passed to most
     * PriceUtils total calls.
     */
    private Double mServiceFeeAmount = 0.0;
    /**
     * Both values are in cents. mTotalSumCents is the order total without delivery; setTotal adds
     * mDeliveryAmountCents on top unless a free-delivery offer applies.
     */
    private float mDeliveryAmountCents, mTotalSumCents;

    /**
     * Per-category copy of the menu built by PriceUtils.createOrderedMenu. The plus/minus buttons
     * change its quantities in place, and it is the source for every price and for the items sent
     * with the order.
     */
    private ArrayList<MenuCategoryBean> mOrderedMenu;
    private ScrollView mainNewOrderSv;
    private TextView mAddCommentBtn;
    private TextView mDeliveryTv;
    private TextView mDeliveryPostcode;
    private TextView mDeliveryPrice;
    private TextView mTotal;
    private TextView mServiceFee;
    private RelativeLayout mServiceFeeLayout;
    private LinearLayout mDeliveryTitleLl;
    private LinearLayout mDeliverySumLl;
    private Button mContinue;
    private TextView mCustomMessage;
    private RelativeLayout mTypeCollectionLl;
    private TextView mTypeOrder;
    /**
     * Current order type. setOrderType keeps these two flags and the application's want-delivery
     * and want-takeaway flags in step.
     */
    private boolean mIsTakeAway;
    private boolean mIsDelivery;
    /**
     * Read once in onCreateView. True means the cart step, false the checkout step;
     * recreateFragment re-reads it after the flag on the application changes.
     */
    private boolean mNeedShowOverviewScreen;
    private LinearLayout chooseTimeLl;
    private RelativeLayout chooseTimeRl;
    private CustomTextView chooseTimeTv;
    private TextView mPickUpTimeTv;
    private LinearLayout infoBannerLl, distanceInfoLl;
    private CustomTextView infoBannerMsgTv;
    private LinearLayout closedRestaurantBannerLl;
    private CustomTextView closedBannerMsgTv;
    private CustomTextView openHoursTv;
    /**
     * Delivery price mode id of the restaurant. DeliveryUtils.isZoneBaseDeliveryMode chooses
     * between address-and-zone checking and postcode checking throughout the fragment.
     */
    private int deliveryMode;
    /**
     * Set to true only after the server accepts the postcode or the address zone. Until then no
     * delivery fee is added to the total and the delivery minimum is not enforced on screen.
     */
    private boolean isAddressReadyForUse;
    /**
     * Open/closed state of the distance-details panel, flipped by openCloseViewWithAnim.
     */
    private boolean isWarningMessageOpen;
    private boolean isCanDelivery;
    private boolean isCanTakeaway;
    /**
     * Ids of the menu items that have a row on screen; passed to AdapterTools.showMinusAndQuantity
     * when a quantity changes.
     */
    private HashSet<Long> mOrderedIds = new HashSet<>();
    /**
     * Maps a category id to the header and separator views of that category's first row, so the
     * minus handler can hide a header once its category empties.
     */
    private HashMap<Long, HeaderViewsContainer> headers = new HashMap<>();
    /**
     * Phone and name kept between sending updateUserInfo and receiving its answer, so
     * onUserInfoUpdated can save the values that were sent.
     */
    private String mPhoneNumber = "";
    private String mUserName = "";
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver timeBroadcastReceiver;
    private ImageView checkedAddressIcon, checkedPostcodeIcon;

    private LinearLayout takeawayLl, backToMenuLl, subtotalLayout;
    private RelativeLayout specialOfferLayout;
    private LinearLayout deliveryViewsLl;
    private LinearLayout deliveryLl;
    private CustomOrderingMethodView deliveryCustomView;
    private CustomOrderingMethodView takeawayCustomView;
    private LinearLayout deliveryAddressLl;
    private RelativeLayout deliveryAddressRl;
    private LinearLayout deliveryPostcodeLl;
    private RelativeLayout deliveryPostcodeRl;
    private ImageView closeDistanceMessage;
    private ProgressBar progressBar;
    private TextView deliveryAddressTv, deliveryPostcodeTv;
    private TextView warningMessageTv;
    private TextView whereDoDeliveryTv;
    private TextView maxDistanceTextView, postcodeWarningLabelTv, yourDistanceTextView;
    private TextView pleaseChooseTv, orderForTv;
    private View mSurfaceView1, dividerAboveSubtotal, dividerBelowSubtotal, surfaceView;
    private RelativeLayout promoCodeSubmitRelativeLayout, promoCodeDiscountRelativeLayout;
    private LinearLayout promoCodeSubmitResultLinearLayout;
    private EditText promoCodeEditText;
    private Button promoCodeSubmitButton;
    private TextView promoCodeSubmitResult, promoCodeTitle, promoCodeDiscount, specialOfferTextView, promoCodeDiscountAmount, specialOfferType, specialOfferAmount, subtotalAmount;
    private ImageView promoCodeSubmitResultIcon;
    private CustomTextView pleaseEnterDeliveryDataTv;

    private LinearLayout mMenuLayout;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private View mInflaterView;
    /**
     * First special offer of the restaurant, or null when it has none; set by initSpecialOffer.
     */
    private SpecialOffer specialOffer;
    /**
     * Starts from the application's ASAP flag. setupAsapTimeTrue turns it on when the order type
     * changes or a last-ordering countdown is running.
     */
    private boolean isAsapOrder;
    /**
     * True while a free-delivery offer applies; setTotal then leaves the delivery fee out of the
     * total and the delivery rows are hidden.
     */
    private boolean specialOfferFreeDelivery;
    private LinearLayout warningLl;
    List<MenuCategoryBean> restaurantMenu;
    private RestaurantBean mRestaurantBean;
    /**
     * Holds the payment-method child fragment; goToNextScreen shows it and its cancel callback
     * hides it again.
     */
    private FrameLayout paymentMethodsContainer;


    public NewOrderFragment() {
    }

    /**
     * Clears the favourites flag first. On the checkout step of a collection order it also
     * switches the application back to cart mode and recreates the fragment before navigating
     * away.
     */
    @Override
    public void onBackButtonPressed() {
        getApplication().setMyFavouritesDishesSelected(false);
        if (!mNeedShowOverviewScreen && mIsTakeAway && !mIsDelivery){
            getApplication().setNeedShowOverviewScreen(true);
            recreateFragment();
        }
        // Navigation happens in every case; the recreate above only matters if this fragment is
        // shown again.
        getMainActivity().selectFragment(getPreviousFragment());
    }

    /**
     * On the checkout step it returns the contact-info screen for delivery or the new-order screen
     * otherwise. On the cart step it returns index 4 or 3 according to the application's
     * favourites and my-orders flags, clearing the flag it used so it counts once, and index 1
     * otherwise.
     */
    private int getPreviousFragment() {
        int previousFragment = 0;
        if (!mNeedShowOverviewScreen) {
            previousFragment = mIsDelivery ? MainActivity.SCREEN_CONTACT_INFO : MainActivity.SCREEN_NEW_ORDER;
        } else {
            if (getApplication().isFavouritesDishesSelected()) {
                previousFragment = 4;
                getApplication().setMyFavouritesDishesSelected(false);
            } else if (getApplication().isMyOrdersDishesSelected()) {
                previousFragment = 3;
                getApplication().setMyOrdersDishesSelected(false);
            } else {
                previousFragment = 1;
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", "Navigation", "Back to Menu");
            }
        }
        return previousFragment;
    }

    /**
     * Factory that attaches an empty argument bundle; all state comes from the application object.
     */
    public static NewOrderFragment newInstance() {
        NewOrderFragment fragment = new NewOrderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The order of steps matters. The restaurant check runs first, subscriptions exist before any
     * request, the choose-time views are bound before the pickup time is drawn, and the mode flag
     * is read before the views that depend on it are built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        IWLogs.d(TAG, "onCreateView called");

        mInflater = inflater;
        mContainer = container;
        checkRestaurantBean(TAG);
        sendCrashliticLog("NewOrderFragment onCreateView called");
        // With no restaurant loaded while attached, no view is returned and none of the setup
        // below runs.
        if (getApplication().getRestaurantBean() == null && isAdded()) {
            return null;
        }
        // A fresh CompositeSubscription for each view creation; every request below is added to
        // it.
        subscriptions = new CompositeSubscription();

        // -1 means no special offer; setSpecialOffer writes the real id only when an offer
        // applies, and createNewOrderInfo sends it only when it is not -1.
        getApplication().setSpecialOfferId(-1L);
        if (getApplication().getRestaurantBean() != null) {
            deliveryMode = getApplication().getRestaurantBean().getDeliveryPriceModeId();
        }

        mRestaurantBean = getApplication().getRestaurantBean();

        // The stored delivery fee is narrowed to float before conversion to cents; setTotal
        // refreshes this value from the application before using it.
        mDeliveryAmountCents = Util.doubleToCents((float) getApplication().getDeliveryFee());
        mInflaterView = inflater.inflate(R.layout.new_order_layout, container, false);
        mPickUpTimeTv = mInflaterView.findViewById(R.id.new_order_pickup_time);
        mNewOrderTableET = mInflaterView.findViewById(R.id.new_order_table_et);
        isAsapOrder = IWaiterApplication.getInstance().isUserPressAssapButton();
        backToMenuLl = mInflaterView.findViewById(R.id.new_order_back_to_menu_linearLayout);
        progressBar = mInflaterView.findViewById(R.id.delivery_address_progress_bar);
        surfaceView = mInflaterView.findViewById(R.id.surfaceView3);
        mainNewOrderSv = mInflaterView.findViewById(R.id.new_order_sv);
        // Must run before the pickup-time calls below, because setPickupTime calls
        // setupChooseTime, which writes chooseTimeTv and sets a listener on chooseTimeRl.
        initChooseTimeViews();
        // A negative stored hour means no pickup time was chosen yet. The current clock time is
        // then shifted by the restaurant's pickup delta for the current order type.
        if (getApplication().getPickUpHour() < 0
                || (getApplication().getPickUpMinute() < 0 && getApplication().getRestaurantBean() != null)) {
            Calendar calendar = Calendar.getInstance();
            setShiftedPickupTime(calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    getApplication().getRestaurantBean().getPickupTimeDelta(getApplication().isWantDelivery()));
        } else {
            // Otherwise the stored time is drawn as it is, or the ASAP estimate if ASAP is on.
            setPickupTime(isAsapOrder);
        }
        mNeedShowOverviewScreen = IWaiterApplication.getInstance().isNeedShowOverviewScreen();
        logAnalyticsEvent();
        // Binds most views and restores the order type, which can trigger delivery or collection
        // handlers and a first total calculation.
        createViewsAndAddListeners(inflater, container);
        setTypeFace();
        // The delivery fee rows appear only for delivery with no free-delivery offer and a total
        // at or above the delivery minimum.
        if (mIsDelivery && !specialOfferFreeDelivery && !isTotalLessMinDeliveryAmount()) {
            setVisibilityDeliveryLl(View.VISIBLE);
        } else {
            setVisibilityDeliveryLl(View.GONE);
        }
        initOverviewScreenVisibility();
        mCustomMessage.setText(getApplication().getAdditionalInfo());

        String currentFragment = mNeedShowOverviewScreen ? "Cart" : "Checkout";
        AnalyticsHelper.getInstance(getActivity()).sendScreenName(currentFragment);
        MixpanelHelper.getInstance(getContext()).trackScreenNameFirebase(getMainActivity(),currentFragment);
        paymentMethodsContainer = mInflaterView.findViewById(R.id.payment_methods_container);
        // Needs mContinue and the promo button, both bound in createViewsAndAddListeners.
        implementCustomizations();
        // Sends a snapshot from createNewOrderInfo, which reads the table field and mOrderedMenu,
        // so it must come after those are set up.
        calculatePaymentFees();

        return mInflaterView;
    }

    /**
     * ACTION_TIME_TICK is broadcast once a minute, so the banners and the ASAP time are refreshed
     * each minute while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        timeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Filters on the action in case other intents reach the receiver.
                if (action != null && action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    updatingRestaurantStatusAndBanners();
                }
            }
        };
        getMainActivity().registerReceiver(timeBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart, pairing the two lifecycle calls.
        if (timeBroadcastReceiver != null) {
            getMainActivity().unregisterReceiver(timeBroadcastReceiver);
        }
    }

    /**
     * Asks the server to price the payment methods for the current order and uses the fee of the
     * first method returned. Only a positive fee is stored on the application, recomputes
     * mTotalSumCents with it and shows the fee row; with a zero fee, an error or no answer, the
     * fee stays at 0.0.
     */
    private void calculatePaymentFees(){
        subscriptions.add(NetworkService.getInstance(getApplication()).calculatePaymentFees(createNewOrderInfo())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PaymentMethod>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ArrayList<PaymentMethod> paymentMethods) {
                        mServiceFeeAmount = paymentMethods.get(0).getFee();
                        if(mServiceFeeAmount > 0) {
                            getApplication().setServiceFee(mServiceFeeAmount);
                            // Recomputed here so the new fee is in the total before setTotal draws
                            // it.
                            mTotalSumCents = PriceUtils.calculateTotalInCents(mOrderedMenu, mServiceFeeAmount, true, true);
                            setTotal();
                            setServiceFee(mServiceFeeAmount);
                        }
                    }
                }));
    }

    /**
     * Tints the promo submit button with the top customization color. The continue button gets the
     * customization colors only when the restaurant opens today, and dark grey otherwise.
     */
    private void implementCustomizations() {
        AppCustomizationBean appCustomizationBean = getApplication().getAppCustomizationBean();
        promoCodeSubmitButton.getBackground().setColorFilter(AppCustomizationUtils.getTopCustomizationColor(getContext(), appCustomizationBean), PorterDuff.Mode.SRC_IN);
        promoCodeSubmitButton.setTextColor(AppCustomizationUtils.getTextColor(getContext(), appCustomizationBean));
        if (RestaurantUtils.isOpenToday(getApplication().getRestaurantBean(), getMainActivity(), getCurrentTimeMils())) {
            mContinue.setBackgroundColor(AppCustomizationUtils.getTopCustomizationColor(getContext(), appCustomizationBean));
            mContinue.setTextColor(AppCustomizationUtils.getTextColor(getContext(), appCustomizationBean));
        } else {
            mContinue.setBackgroundColor(getResources().getColor(R.color.iwaiter_dark_grey));
        }
    }

    /**
     * Switches between the two modes. The cart step shows the delivery/collection chooser and the
     * choose-time row; the checkout step shows the order-type summary and the back-to-menu link
     * instead. Each mode logs its own analytics event.
     */
    public void initOverviewScreenVisibility() {
        if (mNeedShowOverviewScreen) {
            sendGoBasketEvent();
            mTypeCollectionLl.setVisibility(View.GONE);
            mSurfaceView1.setVisibility(View.GONE);
            mContinue.setText(R.string.new_order_continue);
            deliveryViewsLl.setVisibility(View.VISIBLE);
            backToMenuLl.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
            chooseTimeRl.setVisibility(View.VISIBLE);
        } else {
            sendConfirmBasketEvent();
            mTypeCollectionLl.setVisibility(View.VISIBLE);
            mSurfaceView1.setVisibility(View.VISIBLE);
            mContinue.setText(R.string.new_order_go_to_payment);
            deliveryViewsLl.setVisibility(View.GONE);
            backToMenuLl.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.VISIBLE);
            chooseTimeRl.setVisibility(View.GONE);
        }
    }

    private void sendConfirmBasketEvent() {
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Confirm basket", "Navigation", "Continue Tapped");
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Confirm basket");
    }

    private void sendGoBasketEvent() {
        AnalyticsHelper.getInstance(getContext()).logEvent("Go to basket", null);
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Go to basket");
    }

    /**
     * Detaching and reattaching the same instance runs onCreateView again, so the screen is
     * rebuilt from the application's current flags. It does nothing when no fragment manager is
     * available.
     */
    private void recreateFragment() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .detach(this).attach(this).commit();
        }
    }

    private void logAnalyticsEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("Navigation", "Opened");
        bundle.putString("Order Screen type", mNeedShowOverviewScreen ? "Preview" : "Checkout");
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", bundle);
    }

    /**
     * Both delivery rows change together. Nothing happens when either row is not bound yet. The
     * "order for" pill is refreshed too, because it depends on the same minimum-amount state.
     */
    private void setVisibilityDeliveryLl(int visibility) {
        if (mDeliveryTitleLl != null && mDeliverySumLl != null) {
            mDeliveryTitleLl.setVisibility(visibility);
            mDeliverySumLl.setVisibility(visibility);
            setupOrderForView();
        }
    }

    /**
     * Works in minutes since midnight and wraps into 0 to 1439. For example 23:50 with a delta of
     * 30 gives 1460, and modulo 1440 gives 20, so 00:20 is stored. 00:10 with a delta of -30 gives
     * -20, plus 1440 is 1420, so 23:40. The result is written to the application and then drawn.
     */
    private void setShiftedPickupTime(int oldHour, int oldMinute, int delta) {
        int newMunutes = (oldHour * 60 + oldMinute) + delta;
        // wrap the shifted time around midnight
        if (newMunutes < 0) newMunutes += 1440;
        newMunutes %= 1440;
        int hours = newMunutes / 60;
        int minutes = newMunutes % 60;
        if (hours == 24) {
            getApplication().setPickUpHour(0);
        } else {
            getApplication().setPickUpHour(hours);
        }
        getApplication().setPickUpMinute(minutes);
        setPickupTime(isAsapOrder);
    }

    /**
     * Refreshes the choose-time row first. The pickup label then shows the ASAP text with an
     * estimate, or the stored time formatted by Util.getFormattedTime.
     */
    private void setPickupTime(boolean isAsap) {
        setupChooseTime();
        String time = Util.getFormattedTime(getApplication().getPickUpHour(),
                getApplication().getPickUpMinute());

        if (isAsap) {
            mPickUpTimeTv.setText(getEstimatedASAPText());
        } else {
            mPickUpTimeTv.setText(time);
        }
    }

    @NonNull
    private String getEstimatedASAPText() {
        return  getString(R.string.new_order_asap) + " " + getString(R.string.estimated_time_min, getEstimatedOrderTime());
    }

    /**
     * Uses the takeaway time and switches to the delivery time when mIsDelivery is set. It returns
     * "0" when the fragment is detached or no restaurant is loaded.
     */
    private String getEstimatedOrderTime() {
        int estimatedTime = 0;
        if (isAdded() && getApplication().getRestaurantBean() != null) {
            estimatedTime = getApplication().getRestaurantBean().getTakeAwayTime();
            if(mIsDelivery){
                estimatedTime = getApplication().getRestaurantBean().getDeliveryTime();
            }
        }
        return String.valueOf(estimatedTime);
    }

    /**
     * Reads the order type and menu from the application first, because the helpers below use
     * mIsDelivery and mOrderedMenu. Views used by the total are bound before
     * initDeliveryCollectionViews, since its simulated clicks can run calculateTotal, which writes
     * mTotal, mTypeOrder and mDeliveryPrice.
     */
    private void createViewsAndAddListeners(LayoutInflater inflater, ViewGroup container) {
        mIsTakeAway = getApplication().isWantTakeaway();
        mIsDelivery = getApplication().isWantDelivery();
        restaurantMenu = getApplication().getRestaurantMenu();
        mOrderedMenu = PriceUtils.createOrderedMenu(restaurantMenu);
        initSubtotalViews();
        initializePromoCodeUI();
        mTotal = mInflaterView.findViewById(R.id.new_order_total_sum_tv);
        mServiceFee = mInflaterView.findViewById(R.id.service_fee_sum_tv);
        mServiceFeeLayout = mInflaterView.findViewById(R.id.service_fee_layout);
        mAddCommentBtn = mInflaterView.findViewById(R.id.new_order_add_comment_tv);
        backToMenu = mInflaterView.findViewById(R.id.new_order_back_to_menu_tv);
        mDeliveryTv = mInflaterView.findViewById(R.id.new_order_delivery_title_tv);
        mDeliveryTitleLl = mInflaterView.findViewById(R.id.new_order_delivery_title_ll);
        mDeliverySumLl = mInflaterView.findViewById(R.id.new_order_delivery_sum_ll);
        mContinue = mInflaterView.findViewById(R.id.new_order_pay_bill_btn);
        mCustomMessage = mInflaterView.findViewById(R.id.new_order_custom_message);
        mSurfaceView1 = mInflaterView.findViewById(R.id.surfaceView30);
        mTypeCollectionLl = mInflaterView.findViewById(R.id.new_order_type_collection_ll);
        mTypeOrder = mInflaterView.findViewById(R.id.new_order_type_order);
        mDeliveryPostcode = mInflaterView.findViewById(R.id.new_order_delivery_postcode_tv);
        fillDeliveryDestinationInfo();
        mDeliveryPrice = mInflaterView.findViewById(R.id.new_order_delivery_price_tv);
        initInfoBanners();
        setupCloseRestaurantBanner();
        setupDeliveryCollectionInfoBanner(false);
        initDeliveryCollectionViews();
        setPromoCode(getApplication().getPromoCodeResponse());
        initSpecialOffer();
        calculateTotal();
        setListeners();
        // The table-number row is shown only when the is_table_need resource is true.
        if (getResources().getBoolean(R.bool.is_table_need)) {
            mInflaterView.findViewById(R.id.new_order_table_ll).setVisibility(View.VISIBLE);
        }
        mMenuLayout = mInflaterView.findViewById(R.id.new_order_ll);
        // Missing items take priority over missing addons. Each flag is cleared after its dialog
        // is built, so each dialog appears once.
        if (getApplication().isNeedShowDialogMissingItem() &&
                !getApplication().getMissingOrderedItem().isEmpty()) {
            StringBuilder stringMissingOrderedItems
                    = createStringItemNotFound(getApplication().getMissingOrderedItem());
            createMissingItemOrAddonDialog(stringMissingOrderedItems);
            getApplication().setNeedShowDialogMissingItem(false);
        } else if (getApplication().isNeedShowDialogMissingAddon() &&
                !getApplication().getMissingOrderedAddons().isEmpty()) {
            StringBuilder stringMissingOrderedAddons
                    = createStringAddonNotFound(getApplication().getMissingOrderedAddons());
            createMissingItemOrAddonDialog(stringMissingOrderedAddons);
            getApplication().setNeedShowDialogMissingAddon(false);
        }
        // Fills the dish list; it needs mMenuLayout bound just above.
        addOrderedDishes(inflater, container, mMenuLayout);
        // A non-empty comment is shown and the button reads "edit comment"; otherwise the button
        // reads "add comment".
        if (getApplication().getAdditionalInfo() != null && !getApplication().getAdditionalInfo().equals("")) {
            mCustomMessage.setVisibility(View.VISIBLE);
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }
    }

    /**
     * Starts with both banners hidden. A vacation shows the closing header and message. A
     * restaurant closed now shows a closed message for its opening day and an opening-times link
     * that opens screen index 16 with the solo-info flag set. Otherwise the delivery-closed banner
     * is evaluated.
     */
    private void setupCloseRestaurantBanner() {
        closedRestaurantBannerLl.setVisibility(View.GONE);
        infoBannerLl.setVisibility(View.GONE);
        if (RestaurantUtils.isRestaurantOnVacation(getApplication().getRestaurantBean())) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            RestaurantBean.TemporaryClosing closingObject
                    = RestaurantUtils.getCurrentVacationObject
                    (getApplication().getRestaurantBean().getTemporaryClosing());
            if (closingObject != null) {
                String message = closingObject.getMessageHeader() + "\n"
                        + closingObject.getMessage();
                closedBannerMsgTv.setText(message);
            }
        } else if (RestaurantUtils.isRestaurantClosed(getApplication().getRestaurantBean(),
                getMainActivity(), getCurrentTimeMils())) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            // openDayIndex indexes the localized list of weekday names.
            String today = Util.daysOfWeek(getMainActivity())
                    .get(getApplication().getRestaurantBean().openDayIndex());
            closedBannerMsgTv.setText(getString(R.string.restaurant_main_menu_fragment_sorry_we_closed, today));
            openHoursTv.setVisibility(View.VISIBLE);
            openHoursTv.setText(getString(R.string.opening_times));
            openHoursTv.setPaintFlags(openHoursTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            openHoursTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded()) {
                        getApplication().setShowRestInfoSolo(true);
                        getMainActivity().selectFragment(16);
                    }
                }
            });
        } else {
            setupClosedDeliveryBanner();
        }
    }

    private void initInfoBanners() {
        infoBannerLl = mInflaterView.findViewById(R.id.restaurant_preorder_info_ll);
        infoBannerMsgTv = mInflaterView.findViewById(R.id.preorder_msg_tv);
        closedRestaurantBannerLl = mInflaterView.findViewById(R.id.restaurant_closed_info_ll);
        closedBannerMsgTv = mInflaterView.findViewById(R.id.closed_msg_tv);
        openHoursTv = mInflaterView.findViewById(R.id.opening_hours_tv);
    }

    /**
     * Binds the choose-time views and draws them for the first time.
     */
    private void initChooseTimeViews() {
        chooseTimeRl = mInflaterView.findViewById(R.id.choose_time_rl);
        chooseTimeTv = mInflaterView.findViewById(R.id.choose_time_tv);
        setupChooseTime();
    }

    /**
     * For ASAP orders both labels show the estimate in black. If the chosen method opens later
     * today, the choose-time label instead shows the pre-order time in the info color; if the
     * restaurant is closed it turns grey. A chosen time shows as label plus time. Each call sets a
     * new click listener.
     */
    private void setupChooseTime() {
        String time = Util.getFormattedTime(getApplication().getPickUpHour(),
                getApplication().getPickUpMinute());
        RestaurantBean restaurantBean = getApplication().getRestaurantBean();
        if (isAsapOrder) {
            mPickUpTimeTv.setTextColor(getResources().getColor(R.color.iwaiter_black));
            mPickUpTimeTv.setText(getEstimatedASAPText());
            chooseTimeTv.setTextColor(getResources().getColor(R.color.iwaiter_black));
            chooseTimeTv.setText(getEstimatedASAPText());
            if (mIsTakeAway && RestaurantUtils.checkIsTakeAwayOpenLater(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                chooseTimeTv.setTextColor(getResources().getColor(R.color.main_info_color));
                chooseTimeTv.setText(getString(R.string.pre_order_time, time));
            } else if (mIsDelivery && RestaurantUtils.checkIsDeliveryOpenLater(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                chooseTimeTv.setTextColor(getResources().getColor(R.color.main_info_color));
                chooseTimeTv.setText(getString(R.string.pre_order_time, time));
            } else if (RestaurantUtils.isRestaurantClosed(getApplication().getRestaurantBean(),
                    getMainActivity(), getCurrentTimeMils()))  {
                chooseTimeTv.setTextColor(getResources().getColor(R.color.iwaiter_dark_grey));
            }
        } else {
            chooseTimeTv.setText(initChoosesUserTime());
        }
        chooseTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A vacation or a closed restaurant shows the status dialog instead of the time
                // picker.
                if (RestaurantUtils.isRestaurantOnVacation(getApplication().getRestaurantBean())
                        || RestaurantUtils.isRestaurantClosed(getApplication().getRestaurantBean(), getMainActivity(), getNowMillis())) {
                    showCloseVacationRestaurantDialog();
                    return;
                }
                // The time picker, screen index 11, opens only when the restaurant does not block
                // time choice for the current method.
                if (!RestaurantUtils.isNeedBlockChooseTimePossibility(
                        getApplication().getRestaurantBean(), mIsDelivery)) {
                    AnalyticsHelper.getInstance(getMainActivity()).logEvent
                            ("Delivery Screen", "Action",
                                    "Choose time selected");
                    getMainActivity().selectFragment(11);
                }
            }
        });
    }

    /**
     * Joins the time label with the stored pickup time, e.g. label followed by the formatted time.
     */
    private String initChoosesUserTime() {
        String time = Util.getFormattedTime(getApplication().getPickUpHour(),
                getApplication().getPickUpMinute());
        return getString(R.string.delivery_takeaway_fragment_label_time) + " " + time;
    }

    /**
     * The capability flags are read first because visibility and preselection depend on them.
     * setupWarningView runs before the listeners because the click handlers use pleaseChooseTv and
     * warningLl, and the simulated clicks can fire right away.
     */
    private void initDeliveryCollectionViews() {
        isCanDelivery = getApplication().getRestaurantBean().isCanDelivery();
        isCanTakeaway = getApplication().getRestaurantBean().isCanTakeaway();

        deliveryViewsLl = mInflaterView.findViewById(R.id.deliveryViewsLl);
        deliveryLl = mInflaterView.findViewById(R.id.deliveryLl);
        takeawayLl = mInflaterView.findViewById(R.id.takeawayLl);
        deliveryCustomView = mInflaterView.findViewById(R.id.deliveryCustomView);
        takeawayCustomView = mInflaterView.findViewById(R.id.takeawayCustomView);
        deliveryAddressLl = mInflaterView.findViewById(R.id.delivery_address_ll);
        deliveryAddressRl = mInflaterView.findViewById(R.id.delivery_address_rl);
        deliveryPostcodeLl = mInflaterView.findViewById(R.id.delivery_postcode_ll);
        deliveryPostcodeRl = mInflaterView.findViewById(R.id.delivery_postcode_rl);
        deliveryAddressTv = mInflaterView.findViewById(R.id.delivery_address_et);
        deliveryPostcodeTv = mInflaterView.findViewById(R.id.delivery_postcode_et);
        checkedAddressIcon = mInflaterView.findViewById(R.id.delivery_address_checked_icon);
        checkedPostcodeIcon = mInflaterView.findViewById(R.id.delivery_postcode_checked_icon);

        setupWarningView();
        setTakeAwayAndDeliveryButtonVisibility();
        initDeliveryCollectionListeners();
        checkPreselectedOrderingOption();
    }

    /**
     * Acts only when exactly one method is supported and clicks that method. With both, the user
     * chooses; with neither, nothing is clicked.
     */
    private void checkPreselectedOrderingOption() {
        if (!isCanDelivery || !isCanTakeaway) {
            if (isCanTakeaway) {
                takeawayCustomView.performClick();
            } else if (isCanDelivery) {
                deliveryCustomView.performClick();
            }
        }
    }

    /**
     * The delivery row follows isCanDelivery. The takeaway row is hidden only for a delivery-only
     * restaurant, so it stays visible when neither method is supported.
     */
    private void setTakeAwayAndDeliveryButtonVisibility() {
        deliveryLl.setVisibility(isCanDelivery ? View.VISIBLE : View.GONE);
        takeawayLl.setVisibility(!isCanTakeaway && isCanDelivery ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets up both option views unpressed. The delivery handler ignores clicks while delivery is
     * already checked. The takeaway handler hides the distance warning and reactivates collection
     * on every click. The application's stored choice is then restored by a simulated click,
     * delivery first.
     */
    private void initDeliveryCollectionListeners() {
        deliveryCustomView.initOrderingView(true, false);
        takeawayCustomView.initOrderingView(false, false);
        deliveryCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdded() && !deliveryCustomView.isChecked()) {
                    pleaseChooseTv.setVisibility(View.GONE);
                    setDeliveryIsActive();
                }
            }
        });
        takeawayCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdded() && !takeawayCustomView.isChecked()) {
                    pleaseChooseTv.setVisibility(View.GONE);
                }
                warningLl.setVisibility(View.GONE);
                setTakeawayIsActive();
            }
        });
        // Turning off state saving leaves the checked state to this code rather than to view-state
        // restoration.
        deliveryCustomView.setSaveEnabled(false);
        deliveryCustomView.setSaveEnabled(false);
        // A tap on the postcode field opens the delivery-areas screen instead of editing inline.
        deliveryPostcodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDeliveryAreas();
            }
        });
        // A tap on the address field opens the address search screen.
        deliveryAddressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSearchAddressesScreen();
            }
        });

        if (getApplication().isWantDelivery()) {
            deliveryCustomView.performClick();
        } else if (getApplication().isWantTakeaway()) {
            takeawayCustomView.performClick();
        }
    }

    /**
     * Binds the warning, distance and prompt views. The distance warning starts hidden, and the
     * "order for" pill is drawn from the current state.
     */
    private void setupWarningView() {
        warningMessageTv = mInflaterView.findViewById(R.id.address_far_away_warning);
        warningLl = mInflaterView.findViewById(R.id.warningLl);
        warningLl.setVisibility(View.GONE);
        distanceInfoLl = mInflaterView.findViewById(R.id.distanceInfoLL);
        maxDistanceTextView = mInflaterView.findViewById(R.id.delivery_address_maximum_distance);
        yourDistanceTextView = mInflaterView.findViewById(R.id.delivery_address_your_distance);
        closeDistanceMessage = mInflaterView.findViewById(R.id.warning_message_open_close);
        pleaseChooseTv = mInflaterView.findViewById(R.id.new_order_please_choose_tv);
        orderForTv = mInflaterView.findViewById(R.id.order_for_delivery_tv);
        postcodeWarningLabelTv = mInflaterView.findViewById(R.id.new_order_postcode_warning_tv);
        whereDoDeliveryTv = mInflaterView.findViewById(R.id.new_order_where_we_delivery);
        pleaseEnterDeliveryDataTv = mInflaterView.findViewById(R.id.please_enter_tv);
        setupOrderForView();

        setupWarningFonts();
        // The close icon and the warning text both toggle the same distance panel.
        closeDistanceMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloseViewWithAnim(distanceInfoLl);
            }
        });
        warningMessageTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloseViewWithAnim(distanceInfoLl);
            }
        });
        whereDoDeliveryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhereDoWeDeliveryDialog();
            }
        });
    }

    /**
     * Loads the restaurant's delivery zip codes with a progress bar that hides on result or error.
     * A null or empty list shows no dialog.
     */
    private void openWhereDoWeDeliveryDialog(){
        progressBar.setVisibility(View.VISIBLE);
        subscriptions.add(NetworkService.getInstance(getContext()).getZipCodesByRestId(String.valueOf(getApplication().getRestaurantBean().getId())).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<DeliveryPriceBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(ArrayList<DeliveryPriceBean> zipCodeBean) {
                        progressBar.setVisibility(View.GONE);
                        if(zipCodeBean != null && !zipCodeBean.isEmpty()){
                            createWhereDoWeDeliveryDialog(zipCodeBean);
                        }
                    }
                }));
    }

    /**
     * Sorts the codes and lists them after the "did you type correctly" prompt; the OK button only
     * closes the dialog.
     */
    private void createWhereDoWeDeliveryDialog(ArrayList<DeliveryPriceBean> dataArrayList) {
        ArrayList<String> zipCodesList = createListOfZipCodes(dataArrayList);
        Collections.sort(zipCodesList);
        String dialogMessage = createDialogMessage(zipCodesList);
        Util.buildDialogWhereDoWeDeliver(getString(R.string.we_deliver),
                getString(R.string.did_you_type_correctly) + "\n\n" + dialogMessage, getContext(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * Copies each bean's zip code in list order; an empty input gives an empty list.
     */
    private ArrayList<String> createListOfZipCodes(ArrayList<DeliveryPriceBean> array) {
        ArrayList<String> zipCodesList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            zipCodesList.add(array.get(i).getZipCode());
        }
        return zipCodesList;
    }

    /**
     * The separator goes only between codes, so ["A1","B2"] becomes "A1, B2" and an empty list
     * gives "".
     */
    private String createDialogMessage(ArrayList<String> array) {
        StringBuilder dialogMessage = new StringBuilder();
        for (String zipCode : array) {
            if (dialogMessage.length() > 0) {
                dialogMessage.append(", ");
            }
            dialogMessage.append(zipCode);
        }
        return dialogMessage.toString();
    }

    /**
     * Shows how much is missing to reach the delivery minimum. It appears only for delivery with
     * an accepted address and a total below the minimum. For example a minimum of 15.00 converted
     * to 1500 cents minus a total of 1230 cents leaves 270 cents, formatted and followed by the
     * currency.
     */
    private void setupOrderForView() {
        if (mIsDelivery && isAddressReadyForUse && isTotalLessMinDeliveryAmount()) {
            float orderForAmountCent = Util.doubleToCents(getApplication()
                    .getRestaurantBean().getDeliveryMinAmount()) - PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount);

            String orderForText = getString(R.string.new_order_order_for,
                    Util.priceInCentsToString(orderForAmountCent) + " " +
                            getApplication().getRestaurantBean().getCurrency());

            int color = AppCustomizationUtils.getOrderFromColor(getContext(),getApplication().getAppCustomizationBean());

            orderForTv.setTextColor(color);
            createCustomiseBorder(color);
            orderForTv.setText(orderForText);
            orderForTv.setVisibility(View.VISIBLE);
        } else {
            orderForTv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a transparent rounded rectangle with a 3-pixel stroke in the given color; the large
     * corner radius makes the pill shape.
     */
    private void createCustomiseBorder(int color) {
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(Color.TRANSPARENT);
        border.setStroke(3, color);
        border.setCornerRadius(150);
        orderForTv.setBackground(border);
    }

    /**
     * Underlines the two warning links so they read as tappable.
     */
    private void setupWarningFonts() {
        warningMessageTv.setPaintFlags(warningMessageTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        whereDoDeliveryTv.setPaintFlags(whereDoDeliveryTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * When hiding, the slide-down animation starts before the view is set to GONE. When showing,
     * the view is made VISIBLE first so the slide-up can be seen. The flag tracks which case ran.
     */
    private void openCloseViewWithAnim(LinearLayout distanceInfoLl) {
        if (isWarningMessageOpen) {
            distanceInfoLl.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            distanceInfoLl.setVisibility(View.GONE);
            isWarningMessageOpen = false;
        } else {
            distanceInfoLl.setVisibility(View.VISIBLE);
            distanceInfoLl.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            isWarningMessageOpen = true;
        }
    }

    /**
     * Stores the current postcode so the delivery-areas screen (index 19) can prefill it;
     * autoFillPostcode later prefers this stored value.
     */
    private void goToDeliveryAreas() {
        getApplication().setDeliveryAreasPostCode(getPostcode());
        getMainActivity().selectFragment(19);
    }

    private void goToSearchAddressesScreen(){
        getMainActivity().selectFragment(20);
    }

    /**
     * In zone mode the postcode comes from the saved profile; otherwise it is whatever the
     * postcode field shows.
     */
    private String getPostcode() {
        String postcode = "";
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            postcode = ProfileUtils.getProfilePostcode(getActivity());
        } else {
            postcode = deliveryPostcodeTv.getText().toString();
        }
        return postcode;
    }

    /**
     * Does nothing when DeliveryUtils says delivery is not possible. Logged-out users and guests
     * have their saved delivery data filled at once; logged-in users fetch their profile first and
     * the fill happens in its callback. Then the order type, pressed states, banners and ASAP time
     * are updated.
     */
    private void setDeliveryIsActive() {
        if (DeliveryUtils.isDeliveryPossible(getApplication().getRestaurantBean())) {
            setAddressPostcodeVisibility();
            if(Util.isNeedLogin(getContext()) || getApplication().isGuestWantsMakeOrder()){
                setupUserDeliveryData();
            }else{
                gettingUserInfoRequest();
            }
            setOrderType(false, true);
            takeawayCustomView.initUnPressedState();
            deliveryCustomView.initPressedState();
            setupDeliveryCollectionInfoBanner(true);
            setCorrectPickupTimeIfAsapPressed();
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Delivery Screen",
                    "Action", "Delivery selected");
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Delivery");
        }
    }

    /**
     * Keeps the local and application ASAP flags in step.
     */
    private void setupAsapTimeTrue() {
        isAsapOrder = true;
        IWaiterApplication.getInstance().setUserPressAssapButton(true);
    }

    /**
     * The pre-order banner appears only on the cart step and only on a day the restaurant opens.
     * Its time is the method's start time plus its preparation minutes; for example 64,800,000
     * plus 30 × 60 × 1000 = 1,800,000 gives 66,600,000 before formatting. The last three calls may
     * then replace the closed-banner content.
     */
    private void setupDeliveryCollectionInfoBanner(boolean isDeliveryPressed) {
        infoBannerLl.setVisibility(View.GONE);
        RestaurantBean bean = getApplication().getRestaurantBean();
        if (mNeedShowOverviewScreen
                && RestaurantUtils.isOpenToday(bean, getMainActivity(),
                getCurrentTimeMils())) {
            if (isDeliveryPressed) {
                if (RestaurantUtils.checkIsDeliveryOpenLater(bean, getMainActivity(), getCurrentTimeMils())) {
                    infoBannerLl.setVisibility(View.VISIBLE);
                    int deliveryTimeFrom = bean.getDeliveryTimeFromInt();
                    int deliveryMinutesAdditional = bean.getDeliveryTime();
                    int timeMillis = deliveryTimeFrom + deliveryMinutesAdditional * 60 * 1000;
                    String time = Util.millisTimeToStr(timeMillis);
                    infoBannerMsgTv.setText(getString(R.string.pre_order_from, time));
                } else {
                    infoBannerLl.setVisibility(View.GONE);
                }
            } else {
                if (RestaurantUtils.checkIsTakeAwayOpenLater(bean, getMainActivity(), getCurrentTimeMils())) {
                    infoBannerLl.setVisibility(View.VISIBLE);
                    int todayOpenHoursFromTimeMillis = bean.todayOpenHoursFromInMills();
                    int timeAdditional = bean.getTakeAwayTime();
                    int time = todayOpenHoursFromTimeMillis + timeAdditional * 60 * 1000;
                    String timeStr = Util.millisTimeToStr(time);
                    infoBannerMsgTv.setText(getString(R.string.pre_order_from, timeStr));
                } else {
                    infoBannerLl.setVisibility(View.GONE);
                }
            }
        }
        setupClosedDeliveryBanner();
        setupLastClosingBanner();
        updatingRestaurantStatusAndBanners();
    }

    /**
     * Shows the "delivery closed, choose collection" banner only when delivery is chosen, delivery
     * is not available now and the restaurant is open now. Its link switches the order to
     * collection. In every other case the banner is hidden.
     */
    private void setupClosedDeliveryBanner() {
        if (!mIsDelivery || RestaurantUtils.isDeliveryAvailableNow
                (getApplication().getRestaurantBean(), getMainActivity(), getNowMillis())
                || !RestaurantUtils.isOpenNow(getApplication().getRestaurantBean(), getMainActivity())) {
            closedRestaurantBannerLl.setVisibility(View.GONE);
        } else {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            closedBannerMsgTv.setText(getString(R.string.new_order_dialog_delivery_close_and_takeaway_unavailable));
            openHoursTv.setVisibility(View.VISIBLE);
            openHoursTv.setText(getString(R.string.choose_collection_instead));
            openHoursTv.setPaintFlags(openHoursTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            openHoursTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded()) {
                        setTakeawayIsActive();
                    }
                }
            });
        }
    }

    /**
     * Runs on each minute tick. If the chosen method's last-ordering countdown is active
     * (minutes >= 0) the order is forced to ASAP and the hurry-up banner is shown; otherwise the
     * closed banners are recomputed.
     */
    private void updatingRestaurantStatusAndBanners() {
        RestaurantBean bean = getApplication().getRestaurantBean();
        // A negative value means no countdown is running; the tests below use this.
        int deliveryLastOrderingMinutes = RestaurantUtils.getDeliveryLastOrderingMinutes(getApplication(), bean);
        int takeawayLastOrderingMinutes = RestaurantUtils.getTakeawayLastOrderingMinutes(getApplication(), bean);
        // Only the countdown of the chosen method forces ASAP, as in setupLastClosingBanner.
        if (mIsDelivery && deliveryLastOrderingMinutes >= 0 || mIsTakeAway && takeawayLastOrderingMinutes >= 0) {
            // Needs an attached fragment because the steps read resources and strings. The
            // receiver calls this method while started.
            if (isAdded()) {
                setupAsapTimeTrue();
                setupLastClosingBanner();
                setPickupTime(isAsapOrder);
            }
        } else {
            setupCloseRestaurantBanner();
        }
    }

    /**
     * The delivery countdown is checked before the takeaway countdown, and each only for its
     * chosen method. The banner shows the minutes left; with no countdown the banner falls back to
     * setupCloseRestaurantBanner.
     */
    private void setupLastClosingBanner() {
        RestaurantBean bean = getApplication().getRestaurantBean();
        int deliveryLastOrderingMinutes = RestaurantUtils.getDeliveryLastOrderingMinutes(getApplication(), bean);
        int takeawayLastOrderingMinutes = RestaurantUtils.getTakeawayLastOrderingMinutes(getApplication(), bean);
        if (mIsDelivery && deliveryLastOrderingMinutes >= 0) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            closedBannerMsgTv.setText(getString(R.string.hurry_up_delivery, String.valueOf(deliveryLastOrderingMinutes)));
        } else if (mIsTakeAway && takeawayLastOrderingMinutes >= 0) {
            closedRestaurantBannerLl.setVisibility(View.VISIBLE);
            openHoursTv.setVisibility(View.GONE);
            closedBannerMsgTv.setText(getString(R.string.hurry_up_collection, String.valueOf(takeawayLastOrderingMinutes)));
        } else {
            setupCloseRestaurantBanner();
        }
    }

    /**
     * Fetches the profile on an IO thread and handles it on the main thread. The activity's
     * progress bar covers the request; an error only hides it, and the delivery fields stay
     * unfilled.
     */
    private void gettingUserInfoRequest() {
        if(isAdded()){
            getMainActivity().showProgressBar();
        }
        subscriptions.add(NetworkService.getInstance(getContext()).getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfoBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(isAdded()){
                            getMainActivity().hideProgressBar();
                        }
                    }

                    @Override
                    public void onNext(UserInfoBean userInfoBean) {
                        onUserInfoDataReceived(userInfoBean);
                    }
                }));
    }

    /**
     * Saves the profile before setupUserDeliveryData, which reads the postcode or address back
     * from the saved profile.
     */
    private void onUserInfoDataReceived(UserInfoBean userInfoBean) {
        if(isAdded()){
            getMainActivity().hideProgressBar();
        }
        ProfileUtils.saveUser(getActivity(),userInfoBean);
        setupUserDeliveryData();
    }

    /**
     * Zone mode fills the address field, other modes the postcode field; both can start a server
     * check.
     */
    private void setupUserDeliveryData() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            autoFillAddress(ProfileUtils.getProfileAddress(getActivity()));
        } else {
            autoFillPostcode(ProfileUtils.getProfilePostcode(getActivity()));
        }
    }

    /**
     * Exactly one of the address and postcode inputs is visible, chosen by the delivery mode.
     */
    private void setAddressPostcodeVisibility() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            deliveryAddressLl.setVisibility(View.VISIBLE);
            deliveryPostcodeLl.setVisibility(View.GONE);
        } else {
            deliveryPostcodeLl.setVisibility(View.VISIBLE);
            deliveryAddressLl.setVisibility(View.GONE);
        }
    }

    /**
     * When the restaurant can't do takeaway, only the analytics events run. Otherwise collection
     * is pressed, the delivery inputs are hidden, the order type is switched, and the banners,
     * minimum check, pickup time and totals are recalculated. The minimum check hides the delivery
     * rows now that mIsDelivery is false.
     */
    private void setTakeawayIsActive() {
        if (getApplication().getRestaurantBean().isCanTakeaway()) {
            mRestaurantBean = getApplication().getRestaurantBean();
            takeawayCustomView.initPressedState();
            deliveryCustomView.initUnPressedState();
            deliveryPostcodeLl.setVisibility(View.GONE);
            deliveryAddressLl.setVisibility(View.GONE);
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            setOrderType(true, false);
            setupDeliveryCollectionInfoBanner(false);
            checkingMinDeliveryAmount(false);
            setCorrectPickupTimeIfAsapPressed();
            calculateTotal();
        }
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Delivery Screen",
                "Action","Collection selected");
        MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Collection");
    }

    /**
     * Milliseconds since midnight from the current hour and minute, ignoring seconds; 13:45 gives
     * 13 × 3,600,000 + 45 × 60,000 = 49,500,000.
     */
    private int getNowMillis() {
        Time time = new Time();
        time.setToNow();
        return time.hour * 1000 * 60 * 60 + time.minute*60* 1000;
    }

    /**
     * The old delta is read with the current flag before the flags change, and an ASAP pickup time
     * is shifted by the difference. For example a takeaway delta of 20 and a delivery delta of 45
     * moves the time 25 minutes later when switching to delivery.
     */
    private void setOrderType(boolean isTakeaway, boolean isDelivery) {
        mRestaurantBean = getApplication().getRestaurantBean();
        int oldPickupTimeDelta = mRestaurantBean.getPickupTimeDelta(mIsDelivery);
        int deliveryTimeDelta = mRestaurantBean.getPickupTimeDelta(isDelivery);
        mIsTakeAway = isTakeaway;
        mIsDelivery = isDelivery;
        setShiftedPickupTimeIfAsapPressed(getApplication().getPickUpHour(),
                getApplication().getPickUpMinute(), deliveryTimeDelta - oldPickupTimeDelta);
        // Must run before the application flags below are written, because it compares the new
        // type with the stored one.
        checkUserChangedOrderType(mIsTakeAway, mIsDelivery);
        getApplication().setWantDelivery(mIsDelivery);
        getApplication().setWantTakeaway(mIsTakeAway);
    }

    /**
     * A change of either flag from the stored value turns ASAP on, so a changed order type starts
     * from the earliest time.
     */
    private void checkUserChangedOrderType(boolean isWantTakeaway, boolean isWantDelivery) {
        if (isWantTakeaway != getApplication().isWantTakeaway()) {
            setupAsapTimeTrue();
        }
        if (isWantDelivery != getApplication().isWantDelivery()) {
            setupAsapTimeTrue();
        }
    }

    /**
     * A chosen (non-ASAP) time is left unchanged when the order type changes.
     */
    private void setShiftedPickupTimeIfAsapPressed(int oldHour, int oldMinute, int deltaMinutes) {
        if (isAsapOrder) {
            setShiftedPickupTime(oldHour, oldMinute, deltaMinutes);
        }
    }

    /**
     * ASAP validates the current clock time. A chosen time validates the stored time and asks for
     * the chosen time to be redrawn afterwards.
     */
    private void setCorrectPickupTimeIfAsapPressed() {
        if (isAsapOrder) {
            Calendar calendar = Calendar.getInstance();
            setAsapPickupTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        } else {
            setAsapPickupTime(getApplication().getPickUpHour(),
                    getApplication().getPickUpMinute(), true);

        }
    }

    /**
     * Hour 0 counts as after midnight, adding 1440 minutes, unless the current time is before
     * opening time. For example 00:15 becomes (15 + 1440) × 60,000 = 87,300,000 ms instead of
     * 900,000.
     */
    private void setAsapPickupTime(int pickupHour, int pickupMinute, boolean isSetUserTimeAfter) {
        mRestaurantBean = getApplication().getRestaurantBean();
        int timeMillis;
        if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && pickupHour == 0) {
            timeMillis = ((pickupMinute + 1440) * 60 * 1000);
        } else {
            timeMillis = (((pickupHour * 60) + pickupMinute) * 60 * 1000);
        }
        checkErrorTime(isSetUserTimeAfter, timeMillis);
    }

    /**
     * isPickTimeValid returns null for a valid time. For an invalid one the pickup moves to the
     * restaurant's minimum time when that is later than the checked time, or for any ASAP order,
     * and is redrawn. A chosen time is then redrawn as a plain time instead of the ASAP text.
     */
    private void checkErrorTime(boolean isSetUserTimeAfter, int timeMillis) {
        mRestaurantBean = getApplication().getRestaurantBean();
        String errorMessage = mRestaurantBean.isPickTimeValid(
                timeMillis, mIsDelivery, mIsTakeAway, getActivity(), 60000);
        if (errorMessage != null) {
            int minimumTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            if (minimumTime > timeMillis || isAsapOrder) {
                getApplication().setPickUpHour(RestaurantUtils.calculateHourTime(minimumTime));
                getApplication().setPickUpMinute(RestaurantUtils.calculateMinuteTime(minimumTime));
                setPickupTime(isAsapOrder);
                if (isSetUserTimeAfter || (!isAsapOrder && IWaiterApplication.getInstance().isUserPressChooseTimeButton())) {
                    setPickupTime(false);
                }
            }
        }
    }

    /**
     * A postcode from the delivery-areas screen comes first, then the profile postcode; with
     * neither, the field is cleared. Each non-empty choice is checked with the server.
     */
    private void autoFillPostcode(String postcode) {
        if (!TextUtils.isEmpty(getApplication().getDeliveryAreasPostCode())) {
            setPostcode(getApplication().getDeliveryAreasPostCode());
            checkZipCode();
        } else {
            if (!Util.isEmptyProfileString(postcode)) {
                setPostcode(postcode);
                checkZipCode();
            } else {
                deliveryPostcodeTv.setText("");
            }
        }
    }

    private void setPostcode(String postcode) {
        deliveryPostcodeTv.setText(postcode);
    }

    /**
     * Sends the postcode from getPostcode. In postcode mode that is the field just filled. Errors
     * hide the progress bar and go to checkApiCallError.
     */
    private void checkZipCode() {
        progressBar.setVisibility(View.VISIBLE);
        subscriptions.add(NetworkService.getInstance(getContext()).checkZipCode(getPostcode(), getApplication().getRestaurantBean().getId()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CheckZipCodeBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(CheckZipCodeBean zipCodeBean) {
                        progressBar.setVisibility(View.GONE);
                        onZipCodeChecked(zipCodeBean);
                    }
                }));

    }

    /**
     * Both branches refresh the destination label, the minimum check and the totals so they match
     * the new isAddressReadyForUse.
     */
    private void onZipCodeChecked(CheckZipCodeBean zipCodeBean) {
        if (zipCodeBean.isValid()) {
            // An accepted postcode marks the address ready, sets delivery, and stores the returned
            // fee and the contact data.
            isAddressReadyForUse = true;
            mIsDelivery = true;
            initZipCodeCheckedViews(isAddressReadyForUse);
            saveUserData(getTelephone(), getAddress(), getPostcode());
            // Stored before calculateTotal, because setTotal reads the fee back through
            // checkDeliveryPriceCent.
            getApplication().setDeliveryFee(zipCodeBean.getPrice());
            getApplication().setWantDelivery(true);
            postcodeWarningLabelTv.setVisibility(View.GONE);
            whereDoDeliveryTv.setVisibility(View.GONE);
            getApplication().setDeliveryPostcode(getPostcode());
            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        } else {
            // A rejected postcode clears the stored postcode and shows the warning and the "where
            // do we deliver" link.
            isAddressReadyForUse = false;
            initZipCodeCheckedViews(isAddressReadyForUse);
            postcodeWarningLabelTv.setVisibility(View.VISIBLE);
            whereDoDeliveryTv.setVisibility(View.VISIBLE);
            getApplication().setDeliveryPostcode("");
            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        }
    }

    /**
     * Applies only in zone mode. An address already chosen and geocoded is checked against the
     * zones directly. Otherwise the profile address text is searched; with neither, the field is
     * cleared.
     */
    private void autoFillAddress(String address) {
        if (!DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return;
        }
        if (getApplication().getUserAddressesBean() != null &&
                !TextUtils.isEmpty(getApplication().getUserAddressesBean().getDescription())) {
            deliveryAddressTv.setText(getApplication().getUserAddressesBean().getDescription());
            progressBar.setVisibility(View.VISIBLE);
            checkDeliveryZone(getApplication().getUserAddressesBean());
        } else if (!Util.isEmptyProfileString(address)) {
            progressBar.setVisibility(View.VISIBLE);
            checkExistingAddress(address);
        } else {
            deliveryAddressTv.setText("");
        }
    }

    /**
     * Runs an address search for the profile address, passing the family_id resource string.
     */
    private void checkExistingAddress(String address) {
        subscriptions.add(NetworkService.getInstance(getApplication()).getAddressesSearchObservable(getString(R.string.family_id), address)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<UserAddressesBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<UserAddressesBean> userAddressesBeen) {
                        onCheckingAddressResponseReceived(userAddressesBeen);
                    }
                }));
    }

    /**
     * Only a single match is used. No match or several matches leave the field empty for the user
     * to fill through the search screen.
     */
    private void onCheckingAddressResponseReceived(ArrayList<UserAddressesBean> googleAddressBeans) {
        if (googleAddressBeans.size() == 1) {
            getDetailedAddress(googleAddressBeans.get(0));
        } else {
            progressBar.setVisibility(View.GONE);
            deliveryAddressTv.setText("");
        }
    }

    /**
     * Fetches the geocode for the match's place id. On success the geometry is attached, the
     * address becomes the application's chosen address, and its zone is checked.
     */
    private void getDetailedAddress(final UserAddressesBean userAddressesBean) {
        subscriptions.add(NetworkService.getInstance(getContext()).getGeocodeDataByPlaceId(userAddressesBean.getPlaceId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GeocodeBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(GeocodeBean geocodeBean) {
                        if (geocodeBean != null) {
                            userAddressesBean.setGeocodeBean(geocodeBean);
                            getApplication().setUserAddressesBean(userAddressesBean);
                            deliveryAddressTv.setText(userAddressesBean.getDescription());
                            checkDeliveryZone(userAddressesBean);
                        }
                    }
                }));
    }

    /**
     * Needs a geocode bean with geometry on the address; its latitude and longitude are sent with
     * the restaurant id.
     */
    private void checkDeliveryZone(final UserAddressesBean userAddressesBean) {
        double latitude = userAddressesBean.getGeocodeBean().getGeometry().getLocation().getLat();
        double longitude = userAddressesBean.getGeocodeBean().getGeometry().getLocation().getLng();
        subscriptions.add(NetworkService.getInstance(getApplication()).getDeliveryZones(String.valueOf(getApplication().getRestaurantBean().getId()), latitude, longitude, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeliveryZoneRadiusBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
                        progressBar.setVisibility(View.GONE);
                        onDeliveryZonesDataReceived(deliveryZoneRadiusBean);
                    }
                }));
    }

    /**
     * Error code 1000 or 2000 marks the address unusable: error icon, red background, distance
     * warning and a cleared delivery address. Any other code accepts it, stores the zone's fee and
     * minimum, and takes the first destination address. Both paths then refresh the label, minimum
     * check and totals.
     */
    private void onDeliveryZonesDataReceived(DeliveryZoneRadiusBean deliveryZonesBean) {
        if (deliveryZonesBean.getErrorCode() == 1000 || deliveryZonesBean.getErrorCode() == 2000) {
                Log.d(TAG, "onDeliveryZonesDataReceived: " + deliveryZonesBean.getAddressResponse().getDistance());
                pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
                checkedAddressIcon.setVisibility(View.VISIBLE);
                checkedAddressIcon.setImageResource(R.drawable.ic_error);
                isAddressReadyForUse = false;
                setNewViewBackground(deliveryAddressRl, R.drawable.ordering_method_background_red);
                setupWarningMessageData(deliveryZonesBean);
                warningLl.setVisibility(View.VISIBLE);
                getApplication().setDeliveryAddress("");
                fillDeliveryDestinationInfo();
                checkingMinDeliveryAmount(false);
                calculateTotal();
        } else {
            getApplication().setDeliveryFee(deliveryZonesBean.getAddressResponse().getPrice());
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            double deliveryMinAmount = deliveryZonesBean.getAddressResponse().getDeliveryMinAmount();

            // Both minimum fields of the shared restaurant bean are overwritten, so later minimum
            // checks use this zone's amount.
            getApplication().getRestaurantBean().setDeliveryMinAmount(deliveryMinAmount);
            getApplication().getRestaurantBean().setDeliveryZoneMinAmount(deliveryMinAmount);
            checkedAddressIcon.setVisibility(View.VISIBLE);
            checkedAddressIcon.setImageResource(R.drawable.ic_green_checkmark);
            isAddressReadyForUse = true;
            setNewViewBackground(deliveryAddressRl, R.drawable.ordering_method_background_green);
            warningLl.setVisibility(View.GONE);

            ArrayList<String> destinationAddresses = deliveryZonesBean.getAddressResponse().getDestinationAddress();
            if (destinationAddresses != null && !destinationAddresses.isEmpty()) {
                getApplication().setDeliveryAddress(destinationAddresses.get(0));
            }

            fillDeliveryDestinationInfo();
            checkingMinDeliveryAmount(false);
            calculateTotal();
        }
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's, so the old
     * padding is saved and put back.
     */
    private void setNewViewBackground(View view, int drawable) {
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingTop = view.getPaddingTop();
        view.setBackgroundResource(drawable);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Fills the maximum and the user's distance from the zone response into the warning texts.
     */
    private void setupWarningMessageData(DeliveryZoneRadiusBean deliveryZonesBean) {
        maxDistanceTextView.setText(getString(R.string.delivery_address_maximum_distance_message,
                deliveryZonesBean.getAddressResponse().getMaximumDistance()));
        yourDistanceTextView.setText(getString(R.string.delivery_address_your_distance_message,
                deliveryZonesBean.getAddressResponse().getDisplayDistance()));
    }

    private void fillDeliveryDestinationInfo() {
        String destinationAddress = getDestinationAddress();
        mDeliveryPostcode.setText(destinationAddress);
    }

    @NonNull
    private String getDestinationAddress() {
        String destinationAddress = "";
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            if (getApplication().getUserAddressesBean() != null &&
                    !TextUtils.isEmpty(getApplication().getUserAddressesBean().getDescription())) {
                destinationAddress = getApplication().getUserAddressesBean().getDescription();
            }
        } else {
            if (getApplication().getDeliveryPostcode() != null &&
                    !getApplication().getDeliveryPostcode().isEmpty()) {
                destinationAddress = getApplication().getDeliveryPostcode();
            }
        }
        return destinationAddress;
    }

    /**
     * Binds the subtotal views and draws the subtotal. The cents value goes through a string and
     * back to a double before formatting.
     */
    private void initSubtotalViews() {
        subtotalLayout = mInflaterView.findViewById(R.id.new_order_subtotal_layout);
        subtotalAmount = mInflaterView.findViewById(R.id.new_order_subtotal_amount);
        dividerAboveSubtotal = mInflaterView.findViewById(R.id.surfaceView_above_subtotal);
        dividerBelowSubtotal = mInflaterView.findViewById(R.id.surfaceView_below_subtotal);
        subtotalAmount.setText(Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(PriceUtils.calculateSubTotalSumCents(mOrderedMenu)))));
    }

    /**
     * Ends with removePromoCode, so each view creation starts with no stored promo response.
     */
    private void initializePromoCodeUI() {
        initializePromoCodeViews();
        setPromoCodeViewsTypeFace();
        setPromoCodeListeners();
        removePromoCode();
    }

    private void initializePromoCodeViews() {
        promoCodeSubmitRelativeLayout = mInflaterView.findViewById(R.id.promo_code_submit_relative_layout);
        promoCodeDiscountRelativeLayout = mInflaterView.findViewById(R.id.promo_code_discount_relative_layout);
        promoCodeSubmitResultLinearLayout = mInflaterView.findViewById(R.id.promo_code_submit_result_linear_layout);
        promoCodeEditText = mInflaterView.findViewById(R.id.promo_code_edit_text);
        promoCodeSubmitButton = mInflaterView.findViewById(R.id.promo_code_submit_button);
        promoCodeSubmitResult = mInflaterView.findViewById(R.id.promo_code_submit_result_message);
        promoCodeTitle = mInflaterView.findViewById(R.id.new_order_promo_code_title);
        promoCodeDiscount = mInflaterView.findViewById(R.id.new_order_delivery_promo_discount);
        promoCodeDiscountAmount = mInflaterView.findViewById(R.id.new_order_promo_code_discount_amount);
        promoCodeSubmitResultIcon = mInflaterView.findViewById(R.id.promo_code_result_icon);
    }

    private void setPromoCodeViewsTypeFace() {
        promoCodeEditText.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        promoCodeSubmitButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        promoCodeSubmitResult.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        promoCodeTitle.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        promoCodeDiscount.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        promoCodeDiscountAmount.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
    }

    /**
     * Any editor action hides the keyboard, but only Done submits the code and reports the action
     * as handled.
     */
    private void setPromoCodeListeners() {
        promoCodeSubmitButton.setOnClickListener(view -> checkPromoCode());

        promoCodeEditText.setOnEditorActionListener((view, actionID, keyEvent) -> {
            Util.hideKeyboard(getContext(),view);
            boolean isHandled = false;
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                checkPromoCode();
                isHandled = true;
            }
            return isHandled;
        });
    }

    /**
     * A trimmed code of at least 3 characters is sent with the restaurant id and the total before
     * discounts; shorter input is marked invalid with no request. "AB " trims to "AB" and is
     * rejected locally.
     */
    private void checkPromoCode() {
        Util.hideKeyboard(getContext(), promoCodeEditText);
        if (promoCodeEditText.getText().toString().trim().length() >= MIN_PROMO_CODE_LENGTH) {
            float finalPriceCents = Float.parseFloat(Util.priceInCentsToString(PriceUtils.calculateTotalInCentsNoDiscount(mOrderedMenu)));
            subscriptions.add(NetworkService.getInstance(getApplication()).checkPromoCode
                    (promoCodeEditText.getText().toString(), getApplication().getRestaurantBean().getId(), finalPriceCents)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<PromoCodeResponse>() {
                        @Override
                        public void onCompleted() {}
                        @Override
                        public void onError(Throwable e) { checkApiCallError(e.getMessage()); }
                        @Override
                        public void onNext(PromoCodeResponse promoCodeResponse) {
                            onPromoCodeSubmitted(promoCodeResponse);
                        }
                    }));
        } else {
            setPromoCodeIsInvalid(null);
        }

    }

    /**
     * A response is applied only when it is stored (first or better discount) and its result is
     * positive. A rejected code shows an error; a valid code that is not better clears the input
     * and hides the message. The offer, subtotal and dish rows are then redrawn, because a promo
     * can hide offer and category discounts.
     */
    private void onPromoCodeSubmitted(PromoCodeResponse promoCodeResponse) {
        if (savePromoCodeResponse(promoCodeResponse)
                && promoCodeResponse.isResult()) {
            setPromoCode(promoCodeResponse);
            setTotal();
        } else {
            if (promoCodeResponse != null && !promoCodeResponse.isResult()) {
                setPromoCodeIsInvalid(promoCodeResponse);
            } else {
                promoCodeEditText.setText("");
                promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
            }
        }
        setSpecialOffer();
        updateSubtotalPrice();
        addOrderedDishes(mInflater, mContainer, mMenuLayout);
    }

    /**
     * Stores the response on the application and returns true only when it is non-null and
     * isNeededToSavePromoCode accepts its code.
     */
    private boolean savePromoCodeResponse(PromoCodeResponse promoCodeResponse) {
        if (promoCodeResponse != null &&
                isNeededToSavePromoCode(promoCodeResponse.getPromoCode())) {
            getApplication().setPromoCodeResponse(promoCodeResponse);
            return true;
        }
        return false;
    }

    /**
     * Any code is accepted when none is stored; otherwise only a strictly higher discount percent
     * replaces it. With 10% stored, another 10% is refused and 15% is accepted.
     */
    private boolean isNeededToSavePromoCode(PromoCode newPromoCode) {
        if (getApplication().getPromoCodeResponse() == null ||
                getApplication().getPromoCodeResponse().getPromoCode() == null) {
            return true;
        }
        return newPromoCode != null && newPromoCode.getDiscountPercent() >
                getApplication().getPromoCodeResponse().getPromoCode().getDiscountPercent();
    }

    /**
     * A null response leaves the promo views as they are, apart from the cart-step hiding below.
     */
    private void setPromoCode(PromoCodeResponse responsePromoCode) {

        if (responsePromoCode != null) {
            setPromoCodeSubmitResult(responsePromoCode);
            applyPromoCodeDiscount(responsePromoCode.getPromoCode());
        }
        showOrHidePromoCodeInputLayout();
    }

    /**
     * On the cart step the promo input and result are hidden, so codes can only be entered on the
     * checkout step.
     */
    private void showOrHidePromoCodeInputLayout() {
        if (mNeedShowOverviewScreen) {
            promoCodeSubmitRelativeLayout.setVisibility(View.GONE);
            promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A positive result with a code shows the accepted state; anything else shows the invalid
     * state.
     */
    private void setPromoCodeSubmitResult(PromoCodeResponse promoCodeResponse) {
        if (promoCodeResponse.isResult() && promoCodeResponse.getPromoCode() != null) {
            setPromoCodeIsAccepted(promoCodeResponse);
        } else {
            setPromoCodeIsInvalid(promoCodeResponse);
        }
    }

    /**
     * Clears the input and shows the accepted code's text with a green message and check icon.
     */
    private void setPromoCodeIsAccepted(PromoCodeResponse promoCodeResponse) {
        promoCodeEditText.setText("");
        promoCodeTitle.setText(promoCodeResponse.getPromoCode().getCode());
        promoCodeSubmitResult.setText(getPromoCodeSuccessMessage(promoCodeResponse));
        promoCodeSubmitResult.setTextColor(getResources().getColor(R.color.iwaiter_green));
        promoCodeSubmitResultIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_promo_code));
        promoCodeSubmitResultLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the input and shows a red message and block icon; the text comes from
     * getPromoCodeErrorMessage.
     */
    private void setPromoCodeIsInvalid(PromoCodeResponse promoCodeResponse) {
        promoCodeEditText.setText("");
        promoCodeSubmitResult.setText(getPromoCodeErrorMessage(promoCodeResponse));
        promoCodeSubmitResult.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
        promoCodeSubmitResultIcon.setImageDrawable(getResources().getDrawable(R.drawable.block_promo_code));
        promoCodeSubmitResultLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A code with a non-zero otherOffers value gets the "overrides other offers" message.
     */
    private String getPromoCodeSuccessMessage(PromoCodeResponse promoCodeResponse) {
        if (promoCodeResponse != null) {
            if (promoCodeResponse.getPromoCode().getOtherOffers() != 0) {
                return getString(R.string.promo_code_override_others);
            }
            return getString(R.string.new_order_promo_code_is_accepted);
        }
        return getString(R.string.new_order_promo_code_is_invalid);
    }

    /**
     * Matches substrings of the server's error text. The maximum and minimum order errors also
     * clear the stored promo response. A null response or any other error gives the generic
     * invalid message.
     */
    private String getPromoCodeErrorMessage(PromoCodeResponse promoCodeResponse) {
        if (promoCodeResponse != null) {
            if (promoCodeResponse.getError().contains("You have exceeded the maximum order value")) {
                getApplication().setPromoCodeResponse(null);
                return getString(R.string.promo_code_maximum_order);
            }
            if (promoCodeResponse.getError().contains("You have not reached the minimum")) {
                getApplication().setPromoCodeResponse(null);
                return getString(R.string.promo_code_minimum_order);
            }
        }
        return getString(R.string.new_order_promo_code_is_invalid);
    }

    /**
     * Called when the basket changes, because a promo was checked against the old total and has to
     * be entered again.
     */
    private void removePromoCode() {
        getApplication().setPromoCodeResponse(null);
        promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        promoCodeDiscountRelativeLayout.setVisibility(View.GONE);
        setSpecialOffer();
        updateSubtotalPrice();
    }

    /**
     * Shows the percent, e.g. 15 as "15%", and the promo discount amount from
     * PriceUtils.promoCodeCentsValue, and sets mTotalSumCents to PriceUtils.calculateTotalInCents
     * with the service fee.
     */
    private void applyPromoCodeDiscount(PromoCode promoCode) {
        if (promoCode != null) {
            int discountPercent = promoCode.getDiscountPercent();
            mTotalSumCents = PriceUtils.calculateTotalInCents(mOrderedMenu, mServiceFeeAmount, true, true);
            double discountTotalSum = PriceUtils.promoCodeCentsValue(mOrderedMenu);
            promoCodeDiscount.setText(String.format(Locale.getDefault(), "%d%%", discountPercent));
            promoCodeDiscountAmount.setText(Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(discountTotalSum))));
            promoCodeDiscountRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first offer of the restaurant is used; with none, the offer view is hidden and its
     * stored values reset.
     */
    private void initSpecialOffer() {
        initSpecialOfferView();
        if (getApplication().getRestaurantBean() != null
                && getApplication().getRestaurantBean().getSpecialOffers() != null
                && !getApplication().getRestaurantBean().getSpecialOffers().isEmpty()) {
            specialOffer = getApplication().getRestaurantBean().getSpecialOffers().get(0);
            setSpecialOffer();
        } else {
            specialOffer = null;
            hideSpecialOfferView();
        }
    }

    /**
     * Resets every trace of an offer: layout hidden, free delivery off, delivery rows shown again
     * for delivery orders, id -1 and discount 0.
     */
    private void hideSpecialOfferView() {
        setSpecialOfferLayoutVisibility(View.GONE);
        specialOfferFreeDelivery = false;
        setVisibilityDeliveryLl(mIsDelivery ? View.VISIBLE : View.GONE);
        getApplication().setSpecialOfferId(-1L);
        getApplication().setSpecialOfferDiscountCents(0.0);
    }

    /**
     * A stored promo with otherOffers equal to 1 suppresses the offer. Type 2 is a percent
     * discount applied when the total without service fee reaches the minimum times 100, so a
     * minimum of 20.0 needs 2000 cents. Type 1 is free delivery for delivery orders when the total
     * with the service fee reaches that threshold. Otherwise the offer is hidden.
     */
    private void setSpecialOffer() {
        if (specialOffer != null) {
            if (IWaiterApplication.getInstance().getPromoCodeResponse() != null
                    && IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode() != null
                    && IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode().getOtherOffers() == 1) {
                hideSpecialOfferView();
                return;
            }
            if (specialOffer.getOfferTypeId() == 2 && PriceUtils.calculateTotalSumCents(mOrderedMenu, 0.0) >= specialOffer.getMinimumAmount() * 100.0F) {
                // The percent followed by the discount word, e.g. "10%" and the localized word.
                String offerType = String.format(Locale.getDefault(), "%1$d%% %2$s", specialOffer.getDiscountPercent(), getString(R.string.my_orders_discount));
                String offerAmount = String.format(Locale.getDefault(), "-%1$s %2$s",
                        getApplication().getRestaurantBean().getCurrency(),
                        Util.priceInCentsToString(PriceUtils.specialOfferDiscountCentsValue(mOrderedMenu)));

                setSpecialOfferValue(getString(R.string.new_order_special_offer), offerType, offerAmount);

                // The total is recomputed here so it reflects the offer discount.
                mTotalSumCents = PriceUtils.calculateTotalInCents(mOrderedMenu, mServiceFeeAmount, true, true);

                getApplication().setSpecialOfferId(specialOffer.getSpecialOfferId());
                getApplication().setSpecialOfferDiscountCents(PriceUtils.specialOfferDiscountCentsValue(mOrderedMenu));
                specialOfferFreeDelivery = false;
            } else if (specialOffer.getOfferTypeId() == 1
                    && PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount) >= specialOffer.getMinimumAmount() * 100.0F && mIsDelivery) {
                // Shows the currency followed by 0 as the delivery price, with the destination as
                // the detail line.
                String amountFreeDelivery = String.format(Locale.getDefault(), "%1$s %2$d",
                        getApplication().getRestaurantBean().getCurrency(), 0);
                setSpecialOfferValue(getString(R.string.new_order_delivery), getDestinationAddress(), amountFreeDelivery);
                setVisibilityDeliveryLl(View.GONE);

                getApplication().setSpecialOfferId(specialOffer.getSpecialOfferId());
                getApplication().setSpecialOfferDiscountCents(PriceUtils.specialOfferDiscountCentsValue(mOrderedMenu));

                specialOfferFreeDelivery = true;
            } else {
                hideSpecialOfferView();
            }
        }
    }

    private void setSpecialOfferValue(String offerTitle, String offerDiscount, String offerAmount) {
        specialOfferTextView.setText(offerTitle);
        specialOfferType.setText(offerDiscount);
        specialOfferAmount.setText(offerAmount);
        setSpecialOfferLayoutVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while the offer layout is not bound yet.
     */
    private void setSpecialOfferLayoutVisibility(int visibility) {
        if (specialOfferLayout != null) {
            specialOfferLayout.setVisibility(visibility);
        }
    }

    /**
     * The subtotal row and both dividers change together.
     */
    private void setSubtotalVisibility(int visibility) {
        subtotalLayout.setVisibility(visibility);
        dividerAboveSubtotal.setVisibility(visibility);
        dividerBelowSubtotal.setVisibility(visibility);
    }

    private void initSpecialOfferView() {
        specialOfferLayout = mInflaterView.findViewById(R.id.new_order_special_offer);
        specialOfferTextView = mInflaterView.findViewById(R.id.new_order_special_offer_tv);
        specialOfferType = mInflaterView.findViewById(R.id.new_order_special_offer_type);
        specialOfferAmount = mInflaterView.findViewById(R.id.new_order_special_offer_amount);
    }

    /**
     * With delivery and an accepted address the fee is read fresh from the application, added to
     * the total unless delivery is free, and shown in its row. For example 1800 + 250 gives 2050
     * cents. In every other case the total has no fee, and the type label shows delivery or
     * collection.
     */
    private void setTotal() {
        if (mIsDelivery && isAddressReadyForUse) {
            checkDeliveryPriceCent();
            double cents = specialOfferFreeDelivery ? mTotalSumCents : mTotalSumCents + mDeliveryAmountCents;
            setTotalPrice(cents);
            setDeliveryPrice(mDeliveryPrice, mDeliveryAmountCents);
            mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));
        } else {
            setTotalPrice(mTotalSumCents);
            if (mIsDelivery) {
                mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));
            } else {
                mTypeOrder.setText(getResources().getString(R.string.delivery_takeaway_collection));
            }
        }
    }

    /**
     * A fee of zero or less is drawn in green, as free delivery.
     */
    private void setDeliveryPrice(TextView deliveryPriceTV, float deliveryPriceCent) {
        deliveryPriceTV.setText(Util.getFormattedPrice(Double.parseDouble(
                Util.priceInCentsToString(deliveryPriceCent))));
        setupDeliveryColors(deliveryPriceCent <= 0);
    }

    private void setupDeliveryColors(boolean isFreeDelivery) {
        if (isFreeDelivery) {
            mDeliveryPrice.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_green));
            mDeliveryPostcode.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_green));
            mDeliveryTv.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_green));
        } else {
            mDeliveryPrice.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_grey));
            mDeliveryPostcode.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_grey));
            mDeliveryTv.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.iwaiter_grey));
        }
    }

    /**
     * Makes the fee row visible and shows the amount formatted as a price.
     */
    private void setServiceFee(double serviceFeeAmonut) {
        mServiceFeeLayout.setVisibility(View.VISIBLE);
        String serviceFee = Util.getFormattedPrice(serviceFeeAmonut);
        mServiceFee.setText(serviceFee);
    }

    /**
     * The subtotal rows are shown only when the total differs from the plain subtotal, so some
     * fee, discount or delivery charge changed it.
     */
    private void setTotalPrice(double cents) {
        mTotal.setText(Util.getFormattedPrice(Double.parseDouble(
                Util.priceInCentsToString(cents))));
        if (cents != PriceUtils.calculateSubTotalSumCents(mOrderedMenu)) {
            setSubtotalVisibility(View.VISIBLE);
        } else {
            setSubtotalVisibility(View.GONE);
        }
    }

    /**
     * Compares the total including the service fee with the delivery minimum in cents; 1200 cents
     * against a minimum of 15.00 (1500 cents) returns true.
     */
    private boolean isTotalLessMinDeliveryAmount(){
        return PriceUtils.calculateTotalSumCents(mOrderedMenu,
                mServiceFeeAmount) < Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
    }

    /**
     * The two branches differ only in the zone-mode test, so the result is true exactly when
     * delivery is chosen, delivery is not free and the address is accepted.
     */
    private boolean isNeedToShowDelivery() {
        return (mIsDelivery && !DeliveryUtils.isZoneBaseDeliveryMode
                (getApplication().getRestaurantBean().getDeliveryPriceModeId())
                && !specialOfferFreeDelivery && isAddressReadyForUse)
                || (mIsDelivery && !specialOfferFreeDelivery
                && DeliveryUtils.isZoneBaseDeliveryMode
                (getApplication().getRestaurantBean().getDeliveryPriceModeId()) && isAddressReadyForUse);
    }

    /**
     * Shows the missing amount, as in setupOrderForView. The collection button switches to
     * takeaway through a simulated click; the other button opens screen index 1 under the
     * back-to-menu label.
     */
    private void showErrorDeliveryDialog() {
        String orderFor = getString(R.string.new_order_order_for,
                Util.priceInCentsToString(Util.doubleToCents
                        (getApplication().getRestaurantBean().getDeliveryMinAmount())
                        - PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount))
                        + " " + getApplication().getRestaurantBean().getCurrency());

        Util.showDialog(null, orderFor, getMainActivity(),
                (dialog, which) -> takeawayCustomView.performClick(),
                getString(R.string.delivery_takeaway_collection),
                (dialog, which) -> getMainActivity().selectFragment(1), getString(R.string.new_order_back_to_menu));
    }

    /**
     * The continue button runs through checks in order: screen-grab mode opens screen 13, a closed
     * restaurant shows the status dialog, and a missing order type shows the prompt and scrolls
     * up. After that the cart step and the checkout step follow different paths.
     */
    private void setListeners() {
        mContinue.setOnClickListener(view -> {
            closeKeyboard();
            RestaurantBean restaurantBean = getApplication().getRestaurantBean();
            if (Util.isScreenGrab()) {
                getMainActivity().selectFragment(13);
            } else if (RestaurantUtils.isRestaurantClosed(restaurantBean, getMainActivity(), getCurrentTimeMils())) {
                showCloseVacationRestaurantDialog();
            } else if (isUserDidntSelectOrderType() && isAdded()) {
                pleaseChooseTv.setVisibility(View.VISIBLE);
                // Posted so the scroll runs after the prompt's layout change.
                mainNewOrderSv.post(() -> mainNewOrderSv.fullScroll(View.FOCUS_UP));
            } else {
                if (mNeedShowOverviewScreen) {
                    // On the cart step, delivery with an empty and unaccepted address asks for it.
                    // A pre-order without a chosen time opens the time picker first.
                    if (mIsDelivery && !isAddressReadyForUse && isDeliveryDataEmpty()) {
                        showNeedToEnterDeliveryAddressError();
                    } else if (RestaurantUtils.isPreOrder(restaurantBean, getMainActivity(), getNowMillis(), mIsTakeAway, mIsDelivery) && !getApplication().isUserPressChooseTimeButton()) {
                        getMainActivity().selectFragment(11);
                    } else {
                        getApplication().setTotalOrderSum(Util.centsToDouble(mTotalSumCents));
                        if (mIsDelivery && isAddressReadyForUse) {
                            if (isTotalLessMinDeliveryAmount()) {
                                showErrorDeliveryDialog();
                            } else {
                                // Clearing the flag makes the next creation of this fragment show
                                // the checkout step.
                                IWaiterApplication.getInstance().setNeedShowOverviewScreen(false);
                                AnalyticsHelper.getInstance(getMainActivity()).logEvent
                                        ("Order Screen", "Navigation",
                                                "Choose delivery type");
                                getMainActivity().selectFragment(MainActivity.SCREEN_CONTACT_INFO);
                            }
                        } else if (mIsTakeAway) {
                            IWaiterApplication.getInstance().setNeedShowOverviewScreen(false);
                            if (Util.isNeedLogin(getContext())) {
                                getMainActivity().selectFragment(MainActivity.SCREEN_NEW_ORDER);
                            } else {
                                // Logged-in users stay on this fragment, which is rebuilt in
                                // checkout mode.
                                recreateFragment();
                            }
                        }
                    }
                } else {
                    // On the checkout step a delivery below the minimum shows the error dialog;
                    // otherwise payment starts.
                    if (mIsDelivery && isTotalLessMinDeliveryAmount()) {
                        showErrorDeliveryDialog();
                    } else {
                            payOrder();
                        AnalyticsHelper.getInstance(getMainActivity()).logEvent
                                    ("Order Screen", "Navigation",
                                            "Choose payment type");
                    }
                }
            }
        });
        // Opens the comment screen, index 6; onResume shows the edited comment on return.
        mAddCommentBtn.setOnClickListener(v -> {
            getMainActivity().selectFragment(6);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent
                    ("Order Screen", "Navigation",
                            "Customize order");
        });
        // A guest going back to the menu has their saved data deleted, and the next visit opens on
        // the cart step.
        backToMenu.setOnClickListener(v -> {
            if (getApplication().isGuestWantsMakeOrder()) {
                ProfileUtils.deleteUserData(getContext());
            }
            getApplication().setNeedShowOverviewScreen(true);
            getMainActivity().selectFragment(1);
        });
    }

    /**
     * Shows the restaurant's current status text with an OK button.
     */
    private void showCloseVacationRestaurantDialog() {
        Util.showRestInfoDialog(null, RestaurantUtils.getInfoBannerStatus(getApplication().getRestaurantBean(), getMainActivity()),
                getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * Checks the visible input for the current mode: address in zone mode, postcode otherwise.
     */
    private boolean isDeliveryDataEmpty(){
        if(DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)){
            return TextUtils.isEmpty(deliveryAddressTv.getText().toString());
        }else{
            return TextUtils.isEmpty(deliveryPostcodeTv.getText().toString());
        }
    }

    /**
     * The prompt text matches the input the mode needs.
     */
    private void showNeedToEnterDeliveryAddressError(){
        if(DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            pleaseEnterDeliveryDataTv.setText(getString(R.string.tell_us_address));
        }else {
            pleaseEnterDeliveryDataTv.setText(getString(R.string.tell_us_postcode));
        }
        pleaseEnterDeliveryDataTv.setVisibility(View.VISIBLE);
    }

    /**
     * True while neither option view is checked.
     */
    private boolean isUserDidntSelectOrderType(){
        return !deliveryCustomView.isChecked() && !takeawayCustomView.isChecked();
    }

    /**
     * Builds the order sent to the payment-fee request and to the payment fragment. Postcode mode
     * sends the stored address and postcode. Zone mode builds both address lines from the chosen
     * address, adding the profile floor after a comma when present. The pickup time is
     * zero-padded, so 9 and 5 give "09:05".
     */
    private NewOrderInfo createNewOrderInfo() {
        IWaiterApplication application = getApplication();
        NewOrderInfo orderInfo = new NewOrderInfo();
        if (mIsDelivery) {
            if (!DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode) || getApplication() == null) {
                orderInfo.setDeliveryAddress1(application.getDeliveryAddress());
                orderInfo.setDeliveryAddress2(application.getDeliveryPostcode());
            } else {
                String address = DeliveryUtils.createZoneBaseAddress1(getApplication().getUserAddressesBean());
                orderInfo.setDeliveryAddress1(address + (Util.isEmptyProfileString(ProfileUtils.getProfileFloor(getActivity())) ? "" : ", " + ProfileUtils.getProfileFloor(getActivity())));
                orderInfo.setDeliveryAddress2(DeliveryUtils.createZoneBaseAddress2(getApplication().getUserAddressesBean()));
            }
            orderInfo.setDeliveryPhone(application.getDeliveryTelephone());
            orderInfo.setDeliveryAmount(application.getDeliveryFee());
        }
        if (application.getPromoCodeResponse() != null) {
            PromoCode promoCode = application.getPromoCodeResponse().getPromoCode();
            if (promoCode != null) {
                orderInfo.setPromoCodeId(promoCode.getId());
                orderInfo.setPromoCodeDiscountAmount(Util.centsToDouble(PriceUtils.promoCodeCentsValue(mOrderedMenu)));
            }
        }
        orderInfo.setAmount(Util.centsToDouble(mTotalSumCents));

        String tableText = mNewOrderTableET.getText().toString();
        // An empty table field is sent as table 0.
        int table = TextUtils.isEmpty(tableText) ? 0 : Integer.parseInt(tableText);

        orderInfo.setTable(table);
        orderInfo.setRestaurantId(application.getRestaurantBean().getId());
        orderInfo.setOrderId(0);
        orderInfo.setType(0);
        orderInfo.setIsDelivery(mIsDelivery);
        orderInfo.setIsTakeaway(mIsTakeAway);
        orderInfo.setItems(getItems());
        orderInfo.setAsap(application.isUserPressAssapButton());
        orderInfo.setPickupTime(String.format(Locale.getDefault(),
                "%02d:%02d", application.getPickUpHour(), application.getPickUpMinute()));
        orderInfo.setCustomizeOrder(application.getAdditionalInfo());
        // The offer id goes out only when setSpecialOffer stored one.
        if (application.getSpecialOfferId() != -1L) {
            orderInfo.setSpecialOfferId(application.getSpecialOfferId());
        }
        return orderInfo;
    }

    /**
     * Emits one Item per distinct addon combination of each menu item, with that combination's
     * quantity. The price is base plus addons minus the category discount percent; 1000 cents at
     * 10% gives 1000 − 100 = 900 cents before conversion. Each addon carries its price for its
     * chosen price position.
     */
    private List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        for (MenuCategoryBean categoryBean : mOrderedMenu) {
            for (MenuItemBean menuItemBean : categoryBean.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> orderedAddons : menuItemBean.getOrderedAddonsSet()) {
                    int quantity = menuItemBean.getQuantityForOrderedAddons(orderedAddons);
                    Item item = new Item();


                    item.setId(menuItemBean.getRestaurantMenuItemId());
                    item.setQty(quantity);

                    double itemPrice = menuItemBean.getPriceWithAddonWithoutDiscountCents(orderedAddons);
                    item.setPrice(Util.centsToDouble(itemPrice - categoryBean.getDiscount() * itemPrice / 100.0));
                    List<Addon> addons = new ArrayList<>();
                    for (MenuAddonBean.MenuAddonItem addonItem : orderedAddons) {
                        Addon addon = new Addon();
                        addon.setId(addonItem.getRestaurantMenuAddonItemId());
                        addon.setPrice(addonItem.getPrice(addonItem.getPricePosition()));
                        addons.add(addon);
                    }
                    item.setAddons(addons);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Shows the payment container, hides continue and sets activity index 15. Any earlier payment
     * fragment under the tag is removed in the same transaction that adds a new one built from a
     * fresh order snapshot. Cancel brings the button back; once methods load, saveOrder stores the
     * order.
     */
    private void goToNextScreen() {
        AnalyticsHelper.getInstance(getContext()).logEvent("Confirm order", null);
        paymentMethodsContainer.setVisibility(View.VISIBLE);
        mContinue.setVisibility(View.GONE);
        getMainActivity().setCurrentFragmentIndex(15);
        FragmentManager fragmentManager = getMainActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SelectPaymentMethodFragment findedFragment = (SelectPaymentMethodFragment) fragmentManager.findFragmentByTag(SELECT_PAYMENT_TAG);
        SelectPaymentMethodFragment selectPaymentMethodFragment = SelectPaymentMethodFragment.newInstance(createNewOrderInfo());
        selectPaymentMethodFragment.setPaymentMethodsListener(new PaymentMethodsListener() {
            @Override
            public void onCancelClicked() {
                mContinue.setVisibility(View.VISIBLE);
                paymentMethodsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDataLoaded() {
                saveOrder();
            }
        });
        if (findedFragment != null) {
            transaction.remove(findedFragment);
        }
        transaction.add(R.id.payment_methods_container, selectPaymentMethodFragment, SELECT_PAYMENT_TAG);
        transaction.commit();
    }

    /**
     * A total below the delivery minimum shows a warning, but the menu, order type, total and
     * table are stored on the application either way.
     */
    private void saveOrder() {
        float minAmountCents = Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
        checkDeliveryMinAmount(minAmountCents);
        getApplication().setOrderedMenu(mOrderedMenu);
        getApplication().setWantTakeaway(mIsTakeAway);
        getApplication().setTotalOrderSum(Util.centsToDouble(mTotalSumCents));
        String tableText = mNewOrderTableET.getText().toString();
        if (TextUtils.isEmpty(tableText)) {
            getApplication().setTable(0);
        } else {
            getApplication().setTable(Integer.parseInt(tableText));
        }
    }

    /**
     * An empty basket only logs. The pickup-time check must pass, then missing phone or name opens
     * the dialog, whose successful update calls this method again through onUserInfoUpdated.
     */
    private void payOrder() {
        IWLogs.d(TAG, "onClick() called");
        boolean isOrdered = isOrdered(mOrderedMenu);
        if (isOrdered) {
            if (!checkPickupTime()) {
                return;
            }
            if (needEnterPhoneNumber() || needEnterName()) {
                createPhoneNameDialog();
            } else {
                goToNextScreen();
            }
        } else {
            IWLogs.d(TAG, "onClick() the order is empty");
        }
    }

    /**
     * Shows the warning only for delivery below the minimum; the amount is divided by 100 before
     * it is placed in the message.
     */
    private void checkDeliveryMinAmount(float minAmountCents) {
        float amountCents = PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount);
        String currency = IWaiterApplication.getInstance().getRestaurantBean().getCurrency();
        if (mIsDelivery && minAmountCents > amountCents) {
            Util.showDialog(null, getString(R.string.dilog_min_delivery_error_title,
                    currency, amountCents / 100), getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    /**
     * Uses the same after-midnight rule as setAsapPickupTime. An invalid time is first moved to
     * the minimum time when that is later. Before opening time, only errors other than the
     * minimum-time error block. After opening, the minimum-time error blocks non-ASAP orders, and
     * any other error blocks. Otherwise it returns true.
     */
    private boolean checkPickupTime() {
        mRestaurantBean = getApplication().getRestaurantBean();
        int timeMillis;
       if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && getApplication().getPickUpHour() == 0){
            timeMillis = ((getApplication().getPickUpMinute() + 1440) * 60 * 1000);
        } else {
            timeMillis = (((getApplication().getPickUpHour() * 60) + getApplication().getPickUpMinute()) * 60 * 1000);
        }
        String errorMessage = mRestaurantBean.isPickTimeValid(
                timeMillis, mIsDelivery, mIsTakeAway, getActivity(), 60000);
        if (errorMessage != null) {
            int minimumTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            if (minimumTime > timeMillis) {
                getApplication().setPickUpHour(RestaurantUtils.calculateHourTime(minimumTime));
                getApplication().setPickUpMinute(RestaurantUtils.calculateMinuteTime(minimumTime));
                setPickupTime(isAsapOrder);
            }
            if (IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && !errorMessage.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err))) {
                Util.showDialog(null, errorMessage, getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
                return false;
            } else if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime()) {
                if (errorMessage.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err)) && !isAsapOrder) {
                    Util.showDialog(null, errorMessage, getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
                    return false;
                } else if (!errorMessage.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err))) {
                    Util.showDialog(null, errorMessage, getMainActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the saved profile phone counts as empty for Util.isEmptyProfileString.
     */
    private boolean needEnterPhoneNumber() {
        return Util.isEmptyProfileString(ProfileUtils.getProfilePhone(getMainActivity()));
    }

    private boolean needEnterName() {
        return Util.isEmptyProfileString(ProfileUtils.getProfileName(getActivity()));
    }

    /**
     * Keeps the values for onUserInfoUpdated and sends them with the rest of the saved profile:
     * postcode, address, floor and opt-in data.
     */
    private void updatePhoneName(String phone, String name) {
        mPhoneNumber = phone;
        mUserName = name;
        FragmentActivity mainActivity = getActivity();
        UserBean userBean = new UserBean(
                mUserName,
                ProfileUtils.getProfilePostcode(mainActivity),
                ProfileUtils.getProfileAddress(mainActivity),
                ProfileUtils.getProfileFloor(mainActivity),
                mPhoneNumber,
                ProfileUtils.getOptInData(getContext())
        );

        subscriptions.add(NetworkService.getInstance(getContext()).updateUserInfo(userBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UpdateUserInfoResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorUpdateUserDialog();
                    }

                    @Override
                    public void onNext(UpdateUserInfoResponse updateUserInfoResponse) {
                        onUserInfoUpdated(updateUserInfoResponse);
                    }
                }));
    }

    /**
     * Adds only the inputs that are missing. The OK listener is set in onShow, replacing the
     * builder's null listener, so the dialog stays open until a branch with valid input calls
     * dismiss.
     */
    private void createPhoneNameDialog() {
        final Context ctx = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        TextView tvTitle = new TextView(ctx);
        final EditText etTel = new EditText(ctx);
        final EditText etName = new EditText(ctx);
        tvTitle.setText(getString(R.string.please_fill_phone_name));
        tvTitle.setTypeface(IWaiterFonts.get(ctx).getRobotoRegular());
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, 15, 0, 15);
        tvTitle.setTextSize(16f);
        tvTitle.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
        builder.setCustomTitle(tvTitle);
        final LinearLayout layout = new LinearLayout(ctx);
        layout.setPadding(25, 0, 25, 0);

        // When both are missing both fields are added, phone first.
        if (needEnterPhoneNumber() && needEnterName()) {
            fillPhoneEt(ctx, etTel, layout);
            fillNameEt(ctx, etName, layout);
        } else if (needEnterPhoneNumber()) {
            fillPhoneEt(ctx, etTel, layout);
        } else if (needEnterName()) {
            fillNameEt(ctx, etName, layout);
        }
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.dialog_btn_ok_cap), null);
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override public void onShow(DialogInterface dialog) {

                Button bt = alert.findViewById(android.R.id.button1);
                bt.setTypeface(IWaiterFonts.get(ctx).getRobotoMedium());
                bt.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
                bt.setTextSize(16f);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The branches are tried in order; the validity checks also set field
                        // errors as they run.
                        if (needEnterPhoneNumber() && isTelNumberFilledCorrectly(etTel)
                                && needEnterName() && isNameFilledCorrectly(etName)) {
                            updatePhoneName(etTel.getText().toString(), etName.getText().toString());
                            alert.dismiss();
                        } else if (needEnterPhoneNumber() && isTelNumberFilledCorrectly(etTel)) {
                            updatePhoneName(etTel.getText().toString(), ProfileUtils.getProfileName(ctx));
                            alert.dismiss();
                        } else if (needEnterName() && isNameFilledCorrectly(etName)) {
                            updatePhoneName(ProfileUtils.getProfilePhone(ctx), etName.getText().toString());
                            alert.dismiss();
                        }
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Name input with a person-name keyboard, full width, added to the dialog layout.
     */
    private void fillNameEt(Context ctx, EditText etName, LinearLayout layout) {
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etName.setTypeface(IWaiterFonts.get(ctx).getRobotoRegular());
        etName.setTextSize(16f);
        etName.setHint(R.string.new_order_fragment_missing_name);
        etName.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT));
        layout.addView(etName);
    }

    /**
     * Phone input with the phone keypad, full width, added to the dialog layout.
     */
    private void fillPhoneEt(Context ctx, EditText etTel, LinearLayout layout) {
        etTel.setInputType(InputType.TYPE_CLASS_PHONE);
        etTel.setTypeface(IWaiterFonts.get(ctx).getRobotoRegular());
        etTel.setTextSize(16f);
        etTel.setHint(R.string.new_order_fragment_missing_phone);
        etTel.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT));

        layout.addView(etTel);
    }

    /**
     * Accepts 4 to 15 characters inclusive; "123" fails the minimum and 16 digits fail the
     * maximum, each with its own field error.
     */
    private boolean isTelNumberFilledCorrectly(EditText etTel) {
        if (etTel.getText().length() < 4) {
            etTel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_min));
            return false;
        } else if (etTel.getText().length() > 15) {
            etTel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_max));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only an empty name is rejected.
     */
    private boolean isNameFilledCorrectly(EditText etName) {
        if (etName.getText().length() == 0) {
            etName.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_name));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears the list and adds one row per item and addon combination, giving the first row of
     * each category its header. Addons with price position other than -1 are appended to the name
     * in parentheses; addons at -1 are listed below with "+ ". Addons A at 0 and B at -1 give
     * "Burger(A)" and "+ B".
     */
    private void addOrderedDishes(LayoutInflater inflater, ViewGroup container, LinearLayout parent) {
        parent.removeAllViews();
        for (MenuCategoryBean category : mOrderedMenu) {
            boolean header = false;
            for (final MenuItemBean item : category.getMenuItems()) {
                for (final List<MenuAddonBean.MenuAddonItem> addons : item.getOrderedAddonsSet()) {
                    final int quantity = item.getQuantityForOrderedAddons(addons);
                    mOrderedIds.add(item.getRestaurantMenuItemId());
                    final View row = inflater.inflate(R.layout.new_order_menu_item, container, false);
                    parent.addView(row);
                    if (!header) {
                        header = printHeader(category, row);
                    }
                    final ImageView plus = row.findViewById(R.id.menu_item_plus_btn);
                    final ImageView minus = row.findViewById(R.id.menu_item_minus_btn);
                    final CustomTextView quantityTV = row.findViewById(R.id.menu_item_quantity_tv);
                    final CustomTextView nameTV = row.findViewById(R.id.menu_item_tv);
                    final CustomTextView priceTV = row.findViewById(R.id.menu_item_price_tv);
                    CustomTextView discount = row.findViewById(R.id.menu_item_dicount_tv);
                    CustomTextView discountPrice = row.findViewById(R.id.menu_item_discount_price_tv);
                    CustomTextView addonsTV = row.findViewById(R.id.menu_addon_name_tv);
                    final View discountLt = row.findViewById(R.id.menu_item_discount_lt);

                    final String name = item.getTitle();
                    final String price = Util.getFormattedPrice(Util.centsToDouble(item.getPriceWithAddonWithoutDiscountCents(addons)));
                    StringBuilder xsAddons = new StringBuilder();
                    for (MenuAddonBean.MenuAddonItem addon : addons) {
                        if (addon.getPricePosition() != -1) {
                            xsAddons.append("(");
                            xsAddons.append(addon.getTitle());
                            xsAddons.append(")");
                        }
                    }
                    xsAddons.insert(0,name);
                    nameTV.setText(xsAddons);
                    priceTV.setText(price);
                    StringBuilder paidXsAddons = new StringBuilder();
                    for (MenuAddonBean.MenuAddonItem addon : addons) {
                        if (addon.getPricePosition() == -1) {
                            paidXsAddons.append("\n+ ");
                            paidXsAddons.append(addon.getTitle());
                        }
                    }
                    if (!paidXsAddons.toString().isEmpty()) {
                        // Drops the leading newline of the first "+ " line.
                        paidXsAddons.deleteCharAt(0);
                        addonsTV.setText(paidXsAddons);
                        addonsTV.setVisibility(View.VISIBLE);
                    } else {
                        addonsTV.setVisibility(View.GONE);
                    }
                    plus.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                    minus.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                    minus.setVisibility(View.VISIBLE);
                    quantityTV.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
                    quantityTV.setText(getApplication().getString(R.string.number_of_items_sign, String.valueOf(quantity)));
                    addPlusMinusBtnClickListeners(item, category, plus, minus, quantityTV, nameTV, priceTV, addons, discountLt, discountPrice, addonsTV);

                    // A category discount is shown unless the stored promo overrides other offers
                    // (otherOffers equal to 1).
                    if (category.getDiscount() > 0 &&
                            (IWaiterApplication.getInstance().getPromoCodeResponse() == null ||
                                    IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode() == null ||
                                    IWaiterApplication.getInstance().getPromoCodeResponse().getPromoCode().getOtherOffers() != 1)) {
                        discountLt.setVisibility(View.VISIBLE);
                        discount.setText(String.format(Locale.getDefault(), "- %d%% %s",
                                category.getDiscount(), getMainActivity().getString(R.string.new_order_discount)));
                         String discountText = Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(PriceUtils.categoryDiscountCentsValue(item, addons, category.getDiscount(), quantity))));
                        discountPrice.setText("- " + discountText);
                    }
                }
            }
        }
    }

    /**
     * The missing-item message followed by one "- title" line per item.
     */
    private StringBuilder createStringItemNotFound(ArrayList<MenuItemBean> itemBeans) {
        StringBuilder stringMissingOrderedItems = new StringBuilder();
        stringMissingOrderedItems.append(getMainActivity().getString(R.string.my_orders_fragment_missing_item));
        for (int i = 0; i < itemBeans.size(); i++) {
            stringMissingOrderedItems.append("- ");
            stringMissingOrderedItems.append(itemBeans.get(i).getTitle());
            stringMissingOrderedItems.append("\n");
        }
        return stringMissingOrderedItems;
    }

    /**
     * The missing-addon message followed by one "- title" line per addon.
     */
    private StringBuilder createStringAddonNotFound(ArrayList<MenuAddonBean.MenuAddonItem> addonsItems) {
        StringBuilder stringMissingOrderedAddons = new StringBuilder();
        stringMissingOrderedAddons.append(getMainActivity().getString(R.string.my_orders_fragment_missing_addons));
        for (int i = 0; i < addonsItems.size(); i++) {
            stringMissingOrderedAddons.append("- ");
            stringMissingOrderedAddons.append(addonsItems.get(i).getTitle());
            stringMissingOrderedAddons.append("\n");
        }
        return stringMissingOrderedAddons;
    }

    /**
     * Plain message dialog; OK only closes it.
     */
    private void createMissingItemOrAddonDialog(StringBuilder stringBuilder) {
        Util.showDialog(null, stringBuilder.toString(), getMainActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }, getMainActivity().getString(R.string.dialog_btn_ok_cap), null, null);

    }

    /**
     * Fonts for the table field and the continue button.
     */
    private void setTypeFace() {
        mNewOrderTableET.setTypeface(IWaiterFonts.get(getActivity()).getRobotoRegular());
        mContinue.setTypeface(IWaiterFonts.get(getActivity()).getRobotoMedium());
    }

    /**
     * Shows the category title on the given row and records its header views by category id. It
     * returns true so the caller stops adding headers for that category.
     */
    private boolean printHeader(MenuCategoryBean category, View row) {
        TextView headerTV = row.findViewById(R.id.menu_category_header_tv);
        headerTV.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
        headerTV.setVisibility(View.VISIBLE);
        headerTV.setText(category.getTitle());
        View separatorView = row.findViewById(R.id.grey_separator);
        headers.put(category.getId(), new HeaderViewsContainer(headerTV, separatorView));

        return true;
    }

    /**
     * Plus adds one of this combination, rechecks the minimum, recomputes the totals and redraws
     * quantity and discount, then drops the promo. Minus drops the promo first, removes one and
     * rechecks the minimum; the error dialog appears only on the checkout step. At zero the row is
     * hidden.
     */
    private void addPlusMinusBtnClickListeners(final MenuItemBean menuItemBean, final MenuCategoryBean category, final ImageView plusImageView, final ImageView minusImageView,
                                               final TextView quantityTV, final TextView nameTV, final TextView priceTV, final List<MenuAddonBean.MenuAddonItem> addons, final View discountLt,
                                               final TextView discountPrice, final TextView addonsNameTV) {

        plusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IWLogs.d(TAG + ".mPlus", String.valueOf(menuItemBean.getTitle()));
                menuItemBean.addItemWithAddon(1,addons);
                checkingMinDeliveryAmount(false);
                calculateTotal();
                plusImageView.setVisibility(View.INVISIBLE);
                AdapterTools.showMinusAndQuantity(menuItemBean, minusImageView, quantityTV, mOrderedIds, addons, false);
                plusImageView.setVisibility(View.VISIBLE);
                String discountText = Util.getFormattedPrice(Double.parseDouble(
                        Util.priceInCentsToString(PriceUtils.categoryDiscountCentsValue(menuItemBean,
                        addons, category.getDiscount(), menuItemBean.getQuantityForOrderedAddons(addons)))));
                discountPrice.setText("- " + discountText);
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                        "Item", menuItemBean.getTitle());
                removePromoCode();
            }
        });

        minusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePromoCode();
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                        "Item removed", menuItemBean.getTitle());
                menuItemBean.decreaseItemQuantity(addons);

                minusImageView.setVisibility(View.GONE);
                AdapterTools.showMinusAndQuantity(menuItemBean, minusImageView, quantityTV, mOrderedIds, addons, false);
                // The application's overview flag is false only on the checkout step, which is the
                // only step where the minimum dialog shows here.
                checkingMinDeliveryAmount(!getApplication().isNeedShowOverviewScreen());
                calculateTotal();
                String discountText = Util.getFormattedPrice(Double.parseDouble(
                        Util.priceInCentsToString(PriceUtils.categoryDiscountCentsValue(menuItemBean,
                                addons, category.getDiscount(), menuItemBean.getQuantityForOrderedAddons(addons)))));
                discountPrice.setText("- " + discountText);
                // Once this combination reaches zero its row views are hidden rather than removed.
                if (menuItemBean.getQuantityForOrderedAddons(addons) == 0) {
                    priceTV.setVisibility(View.GONE);
                    nameTV.setVisibility(View.GONE);
                    minusImageView.setVisibility(View.GONE);
                    plusImageView.setVisibility(View.GONE);
                    quantityTV.setVisibility(View.GONE);
                    discountLt.setVisibility(View.GONE);
                    addonsNameTV.setVisibility(View.GONE);
                    // hide headers of emptied categories and detect an empty order
                    boolean orderIsEmpty = true;
                    // A category with no item quantity above zero loses its header and separator.
                    // Any positive quantity means the order is not empty.
                    for (MenuCategoryBean category : mOrderedMenu) {
                        boolean categoryHasNoItems = true;
                        for (MenuItemBean item : category.getMenuItems()) {
                            if (item.getQuantity() > 0) {
                                categoryHasNoItems = false;
                                orderIsEmpty = false;
                                break;
                            }
                        }
                        if (categoryHasNoItems) {
                            headers.get(category.getId()).mHeader.setVisibility(View.GONE);
                            headers.get(category.getId()).mSeparator.setVisibility(View.GONE);
                        }
                    }
                    // An empty order clears the promo and the comment, hides continue, clears the
                    // ordered ids and offers a dialog back to the menu that also turns off
                    // delivery.
                    if (orderIsEmpty) {
                        getApplication().setPromoCodeResponse(null);
                        removePromoCode();
                        getApplication().setAdditionalInfo(null);
                        Util.showDialog(getString(R.string.new_order_no_order_title),
                                getString(R.string.new_order_no_order_msg), getMainActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getMainActivity().selectFragment(1);
                                        getApplication().setWantDelivery(false);
                                    }
                                }, getString(R.string.new_order_back_to_menu), null, null);
                        mContinue.setVisibility(View.GONE);
                        getApplication().getOrderedIds().clear();
                    }
                }
            }
        });
    }

    /**
     * Applies only to delivery with an accepted address. Below the minimum the delivery rows are
     * shown, plus the error dialog when asked. At or above it the rows are shown only when
     * isNeedToShowDelivery agrees, so a free-delivery offer leaves them as they were. Otherwise
     * the rows are hidden.
     */
    private void checkingMinDeliveryAmount(boolean isNeedShowErrorDialog) {
        if (mIsDelivery && isAddressReadyForUse) {
            setupOrderForView();
            if (isTotalLessMinDeliveryAmount()) {
                setVisibilityDeliveryLl(View.VISIBLE);
                if (isNeedShowErrorDialog) {
                    showErrorDeliveryDialog();
                }
            } else if (isNeedToShowDelivery()) {
                setVisibilityDeliveryLl(View.VISIBLE);
            }
        } else {
            setVisibilityDeliveryLl(View.GONE);
        }
    }

    /**
     * Refreshes the comment text and button label, because the comment screen may have changed the
     * stored text.
     */
    @Override
    public void onResume() {
        if (getApplication().getAdditionalInfo() != null && !getApplication().getAdditionalInfo().equals("")) {
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }
        super.onResume();
    }

    /**
     * True as soon as any item in any category has a quantity above zero.
     */
    private boolean isOrdered(ArrayList<MenuCategoryBean> orderedMenu) {
        for (MenuCategoryBean category : orderedMenu)
            for (MenuItemBean item : category.getMenuItems())
                if (item.getQuantity() > 0) return true;
        return false;
    }

    /**
     * Starts from the total with service fee. A stored promo may replace mTotalSumCents, that
     * value is saved on the application, and an offer may replace it again before the total and
     * subtotal are drawn.
     */
    public void calculateTotal() {
        mTotalSumCents = PriceUtils.calculateTotalSumCents(mOrderedMenu, mServiceFeeAmount);
        PromoCodeResponse response = getApplication().getPromoCodeResponse();
        if (response != null && response.getPromoCode() != null) {
            applyPromoCodeDiscount(response.getPromoCode());
        }
        getApplication().setTotalOrderSum(Util.centsToDouble(mTotalSumCents));
        setSpecialOffer();
        setTotal();
        updateSubtotalPrice();
    }

    /**
     * Redraws the subtotal from the current quantities.
     */
    private void updateSubtotalPrice() {
        subtotalAmount.setText(Util.getFormattedPrice(Double.parseDouble(Util.priceInCentsToString(PriceUtils.calculateSubTotalSumCents(mOrderedMenu)))));
    }

    /**
     * Reloads the fee from the application; the postcode and zone callbacks update it there.
     */
    private void checkDeliveryPriceCent() {
        mDeliveryAmountCents = Util.doubleToCents((float) getApplication().getDeliveryFee());
    }

    /**
     * An accepted postcode gets a green background and check, a rejected one red with an error
     * icon; both hide the "please enter" prompt.
     */
    private void initZipCodeCheckedViews(boolean isValid) {
        if (isValid) {
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            setNewViewBackground(deliveryPostcodeRl, R.drawable.ordering_method_background_green);
            checkedPostcodeIcon.setImageResource(R.drawable.ic_green_checkmark);
            checkedPostcodeIcon.setVisibility(View.VISIBLE);
        } else {
            pleaseEnterDeliveryDataTv.setVisibility(View.GONE);
            setNewViewBackground(deliveryPostcodeRl, R.drawable.ordering_method_background_red);
            checkedPostcodeIcon.setImageResource(R.drawable.ic_error);
            checkedPostcodeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phone from the saved profile, used when saving delivery data after a postcode is accepted.
     */
    private String getTelephone() {
        return ProfileUtils.getProfilePhone(getActivity());
    }

    /**
     * Zone mode uses the address field; other modes use the saved profile address.
     */
    private String getAddress() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return deliveryAddressTv.getText().toString();
        } else {
            return ProfileUtils.getProfileAddress(getActivity());
        }
    }

    /**
     * Stores postcode, address and phone on the application for createNewOrderInfo.
     */
    private void saveUserData(String phoneNumber, String address, String postcode) {
        getApplication().setDeliveryPostcode(postcode);
        getApplication().setDeliveryAddress(address);
        getApplication().setDeliveryTelephone(phoneNumber);
    }

    /**
     * On success the sent phone and name are saved to the profile and payOrder runs again, now
     * finding them filled. A failure shows the update error dialog.
     */
    private void onUserInfoUpdated(UpdateUserInfoResponse userInfo) {
        if (userInfo.isResultIsOK()) {
            ProfileUtils.saveProfilePhone(getActivity(), mPhoneNumber);
            ProfileUtils.saveProfileName(getActivity(), mUserName);
            payOrder();
        } else {
            showErrorUpdateUserDialog();
        }
    }

    /**
     * Error dialog tinted with the top customization color; OK only closes it.
     */
    private void showErrorUpdateUserDialog(){
        Util.showDialog(getString(R.string.my_profile_dialog_title),
                getString(R.string.my_profile_dialog_updating_info_error),
                getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                },
                getString(R.string.dialog_btn_ok_cap), null, null, AppCustomizationUtils.getTopCustomizationColor(getContext(), getApplication().getAppCustomizationBean()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sendCrashliticLog("NewOrderFragment onDestroyView called");
    }

    /**
     * Header and separator views of a category's first row, kept so they can be hidden when the
     * category empties.
     */
    private class HeaderViewsContainer {
        private TextView mHeader;
        private View mSeparator;

        private HeaderViewsContainer(TextView mHeader, View mSeparator) {
            this.mHeader = mHeader;
            this.mSeparator = mSeparator;

        }
    }

}
