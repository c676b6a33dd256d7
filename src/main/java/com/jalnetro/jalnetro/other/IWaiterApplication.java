/*
 * Keeps one process-wide object that screens reach through getInstance and read or write with
 * plain getters and setters: app customization and update flags, the chosen family and restaurant
 * with its menu, the ordering mode, pickup time, delivery contact details, promo code and special
 * offer, and the order with its missing-item lists. onCreate stores the instance and then calls
 * clearData, which sets every field except the static instance to its start value. Calling
 * clearData later gives the same state as a fresh launch. The class writes nothing to storage, so
 * all of it lasts only as long as the process.
 */
package com.jalnetro.jalnetro.other;

import android.app.Application;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.models.PromoCodeResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The application: holds the state the screens share for one run of the app.
 */
public class IWaiterApplication extends Application {
    /**
     * Set only in onCreate, so getInstance returns null until the framework has created the
     * application; static helpers such as DeliveryUtils.getHint must not run before that.
     */
    private static IWaiterApplication instance;

    private AppCustomizationBean appCustomizationBean;
    private String mobilePaymentPageUrl;
    private boolean needUpdate;
    private boolean needForceUpdate;
    /**
     * Starts true after clearData, while every other boolean here starts false;
     * getNeedMakeUpdateRequest and isNeedMakeUpdateRequest both read it.
     */
    private boolean needMakeUpdateRequest;

    /**
     * Both start as empty lists rather than null, so readers can iterate them right after
     * clearData; the setters store the caller's list itself, without copying.
     */
    private ArrayList<RestaurantBean> restaurantList;
    private ArrayList<RestaurantBean> allFamilyRestaurants;
    private String familyName;
    private RestaurantBean restaurantBean;
    private List<MenuCategoryBean> restaurantMenu;
    private boolean reorderBtnClicked;
    private boolean needShowPopUp;

    private boolean wantDelivery;
    private boolean wantTakeaway;
    private boolean guestWantsMakeOrder;
    private boolean needShowOverviewScreen;
    private boolean favouritesDishesSelected;
    private boolean myOrdersDishesSelected;
    private boolean showRestInfoSolo;

    /**
     * Both start at -1 and are written by separate setters, so the pair forms a time only once
     * both have been set.
     */
    private int pickUpHour;
    private int pickUpMinute;
    private boolean userPressAssapButton;
    private boolean userPressChooseTimeButton;
    private boolean currentTimeLessOpenTime;

    private double deliveryFee;
    private String deliveryPostcode;
    private String deliveryAddress;
    private String deliveryTelephone;
    private String deliveryName;
    private String deliveryAreasPostCode;
    private UserAddressesBean userAddressesBean;

    private PromoCodeResponse promoCodeResponse;
    private long specialOfferId;
    private double specialOfferDiscountCents;
    /**
     * A boxed Double so that null can mean no service fee has been set; clearData puts it back to
     * null.
     */
    private Double serviceFee;
    private double totalOrderSum;
    private int table;
    private ArrayList<MenuCategoryBean> orderedMenu;
    /**
     * Starts as an empty set; getOrderedIds hands out this same set, so callers add and remove ids
     * in place.
     */
    private HashSet<Long> orderedIds;
    private String additionalInfo;
    private boolean needShowDialogMissingItem;
    private ArrayList<MenuItemBean> missingOrderedItem;
    private boolean needShowDialogMissingAddon;
    private ArrayList<MenuAddonBean.MenuAddonItem> missingOrderedAddons;

    public static IWaiterApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored before clearData runs, so anything reached from onCreate onward
        // can already use getInstance.
        instance = this;
        // Sets the start values, including the non-null empty collections and the -1 markers that
        // the getters rely on.
        clearData();
    }

    /**
     * Puts every shared value back to its starting value, as on a fresh start of the app.
     */
    public void clearData() {
        appCustomizationBean = null;
        mobilePaymentPageUrl = null;
        needUpdate = false;
        needForceUpdate = false;
        needMakeUpdateRequest = true;
        // Fresh empty lists replace, rather than clear, whatever a setter stored, so a list passed
        // in earlier is left untouched by the reset.
        restaurantList = new ArrayList<>();
        allFamilyRestaurants = new ArrayList<>();
        familyName = null;
        restaurantBean = null;
        restaurantMenu = null;
        reorderBtnClicked = false;
        needShowPopUp = false;
        wantDelivery = false;
        wantTakeaway = false;
        guestWantsMakeOrder = false;
        needShowOverviewScreen = false;
        favouritesDishesSelected = false;
        myOrdersDishesSelected = false;
        showRestInfoSolo = false;
        pickUpHour = -1;
        pickUpMinute = -1;
        userPressAssapButton = false;
        userPressChooseTimeButton = false;
        currentTimeLessOpenTime = false;
        deliveryFee = 0;
        deliveryPostcode = null;
        deliveryAddress = null;
        deliveryTelephone = null;
        deliveryName = null;
        deliveryAreasPostCode = null;
        userAddressesBean = null;
        promoCodeResponse = null;
        specialOfferId = -1L;
        specialOfferDiscountCents = 0;
        serviceFee = null;
        totalOrderSum = 0;
        table = 0;
        // New collections are created rather than cleared, so any list or set a caller got before
        // this call keeps its old contents and is no longer the shared one.
        orderedMenu = new ArrayList<>();
        orderedIds = new HashSet<>();
        additionalInfo = null;
        needShowDialogMissingItem = false;
        missingOrderedItem = new ArrayList<>();
        needShowDialogMissingAddon = false;
        missingOrderedAddons = new ArrayList<>();
    }

    public AppCustomizationBean getAppCustomizationBean() {
        return appCustomizationBean;
    }

    public void setAppCustomizationBean(AppCustomizationBean appCustomizationBean) {
        this.appCustomizationBean = appCustomizationBean;
    }

    public void setMobilePaymentPageUrl(String mobilePaymentPageUrl) {
        this.mobilePaymentPageUrl = mobilePaymentPageUrl;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isNeedForceUpdate() {
        return needForceUpdate;
    }

    public void setNeedForceUpdate(boolean needForceUpdate) {
        this.needForceUpdate = needForceUpdate;
    }

    /** UpdateFragment's Kotlin write {@code needMakeUpdateRequest = ...} needs this get-form getter. */
    public boolean getNeedMakeUpdateRequest() {
        return needMakeUpdateRequest;
    }

    /**
     * Reads the same field as getNeedMakeUpdateRequest, so a value set once is seen through either
     * name.
     */
    public boolean isNeedMakeUpdateRequest() {
        return needMakeUpdateRequest;
    }

    public void setNeedMakeUpdateRequest(boolean needMakeUpdateRequest) {
        this.needMakeUpdateRequest = needMakeUpdateRequest;
    }

    public ArrayList<RestaurantBean> getRestaurantList() {
        return restaurantList;
    }

    /**
     * Stores the reference as given; a null argument leaves later readers with null until
     * clearData runs again.
     */
    public void setRestaurantList(ArrayList<RestaurantBean> restaurantList) {
        this.restaurantList = restaurantList;
    }

    public void setAllFamilyRestaurants(ArrayList<RestaurantBean> allFamilyRestaurants) {
        this.allFamilyRestaurants = allFamilyRestaurants;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public RestaurantBean getRestaurantBean() {
        return restaurantBean;
    }

    /**
     * The currently chosen restaurant; null after clearData until a screen sets it.
     */
    public void setRestaurantBean(RestaurantBean restaurantBean) {
        this.restaurantBean = restaurantBean;
    }

    public List<MenuCategoryBean> getRestaurantMenu() {
        return restaurantMenu;
    }

    /**
     * Null after clearData, unlike the restaurant lists, so readers must check it before use.
     */
    public void setRestaurantMenu(List<MenuCategoryBean> restaurantMenu) {
        this.restaurantMenu = restaurantMenu;
    }

    public boolean isReorderBtnClicked() {
        return reorderBtnClicked;
    }

    public void setReorderBtnClicked(boolean reorderBtnClicked) {
        this.reorderBtnClicked = reorderBtnClicked;
    }

    public void setNeedShowPopUp(boolean needShowPopUp) {
        this.needShowPopUp = needShowPopUp;
    }

    public boolean isWantDelivery() {
        return wantDelivery;
    }

    /**
     * Independent of wantTakeaway: setting one flag leaves the other as it was, so both can be
     * true at once.
     */
    public void setWantDelivery(boolean wantDelivery) {
        this.wantDelivery = wantDelivery;
    }

    public boolean isWantTakeaway() {
        return wantTakeaway;
    }

    public void setWantTakeaway(boolean wantTakeaway) {
        this.wantTakeaway = wantTakeaway;
    }

    public boolean isGuestWantsMakeOrder() {
        return guestWantsMakeOrder;
    }

    public void setGuestWantsMakeOrder(boolean guestWantsMakeOrder) {
        this.guestWantsMakeOrder = guestWantsMakeOrder;
    }

    public boolean isNeedShowOverviewScreen() {
        return needShowOverviewScreen;
    }

    public void setNeedShowOverviewScreen(boolean needShowOverviewScreen) {
        this.needShowOverviewScreen = needShowOverviewScreen;
    }

    /** One flag: set as "my favourites dishes selected", read as "favourites dishes selected". */
    public boolean isFavouritesDishesSelected() {
        return favouritesDishesSelected;
    }

    public void setMyFavouritesDishesSelected(boolean favouritesDishesSelected) {
        this.favouritesDishesSelected = favouritesDishesSelected;
    }

    public boolean isMyOrdersDishesSelected() {
        return myOrdersDishesSelected;
    }

    public void setMyOrdersDishesSelected(boolean myOrdersDishesSelected) {
        this.myOrdersDishesSelected = myOrdersDishesSelected;
    }

    public void setShowRestInfoSolo(boolean showRestInfoSolo) {
        this.showRestInfoSolo = showRestInfoSolo;
    }

    /** A negative hour means no pickup time was chosen yet. */
    public int getPickUpHour() {
        return pickUpHour;
    }

    public void setPickUpHour(int pickUpHour) {
        this.pickUpHour = pickUpHour;
    }

    public int getPickUpMinute() {
        return pickUpMinute;
    }

    public void setPickUpMinute(int pickUpMinute) {
        this.pickUpMinute = pickUpMinute;
    }

    public boolean isUserPressAssapButton() {
        return userPressAssapButton;
    }

    public void setUserPressAssapButton(boolean userPressAssapButton) {
        this.userPressAssapButton = userPressAssapButton;
    }

    public boolean isUserPressChooseTimeButton() {
        return userPressChooseTimeButton;
    }

    public boolean isCurrentTimeLessOpenTime() {
        return currentTimeLessOpenTime;
    }

    /** Delivery fee in currency units. */
    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    /**
     * The delivery contact fields are separate strings, all null after clearData; setting one does
     * not touch the others.
     */
    public String getDeliveryPostcode() {
        return deliveryPostcode;
    }

    public void setDeliveryPostcode(String deliveryPostcode) {
        this.deliveryPostcode = deliveryPostcode;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeliveryTelephone() {
        return deliveryTelephone;
    }

    public void setDeliveryTelephone(String deliveryTelephone) {
        this.deliveryTelephone = deliveryTelephone;
    }

    public String getDeliveryName() {
        return deliveryName;
    }

    public void setDeliveryName(String deliveryName) {
        this.deliveryName = deliveryName;
    }

    public String getDeliveryAreasPostCode() {
        return deliveryAreasPostCode;
    }

    /**
     * Kept apart from deliveryPostcode: each has its own setter, and clearData resets both to
     * null.
     */
    public void setDeliveryAreasPostCode(String deliveryAreasPostCode) {
        this.deliveryAreasPostCode = deliveryAreasPostCode;
    }

    public UserAddressesBean getUserAddressesBean() {
        return userAddressesBean;
    }

    /**
     * May be null; DeliveryUtils' zone address helpers turn a null bean into empty strings.
     */
    public void setUserAddressesBean(UserAddressesBean userAddressesBean) {
        this.userAddressesBean = userAddressesBean;
    }

    public PromoCodeResponse getPromoCodeResponse() {
        return promoCodeResponse;
    }

    public void setPromoCodeResponse(PromoCodeResponse promoCodeResponse) {
        this.promoCodeResponse = promoCodeResponse;
    }

    /** -1 when no special offer applies. */
    public long getSpecialOfferId() {
        return specialOfferId;
    }

    /**
     * Pass -1 to mark that no offer applies, matching the value clearData sets.
     */
    public void setSpecialOfferId(long specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    public void setSpecialOfferDiscountCents(double specialOfferDiscountCents) {
        this.specialOfferDiscountCents = specialOfferDiscountCents;
    }

    /**
     * Null clears the fee, the same state clearData leaves.
     */
    public void setServiceFee(Double serviceFee) {
        this.serviceFee = serviceFee;
    }

    public void setTotalOrderSum(double totalOrderSum) {
        this.totalOrderSum = totalOrderSum;
    }

    public void setTable(int table) {
        this.table = table;
    }

    public void setOrderedMenu(ArrayList<MenuCategoryBean> orderedMenu) {
        this.orderedMenu = orderedMenu;
    }

    /**
     * Returns the live set, not a copy; changes by a caller are seen by every other reader until
     * clearData swaps in a new set.
     */
    public HashSet<Long> getOrderedIds() {
        return orderedIds;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public boolean isNeedShowDialogMissingItem() {
        return needShowDialogMissingItem;
    }

    public void setNeedShowDialogMissingItem(boolean needShowDialogMissingItem) {
        this.needShowDialogMissingItem = needShowDialogMissingItem;
    }

    /**
     * Live list that callers fill or empty in place; needShowDialogMissingItem is a separate flag
     * with its own setter.
     */
    public ArrayList<MenuItemBean> getMissingOrderedItem() {
        return missingOrderedItem;
    }

    public boolean isNeedShowDialogMissingAddon() {
        return needShowDialogMissingAddon;
    }

    public void setNeedShowDialogMissingAddon(boolean needShowDialogMissingAddon) {
        this.needShowDialogMissingAddon = needShowDialogMissingAddon;
    }

    /**
     * Same live-list pattern as getMissingOrderedItem, paired with needShowDialogMissingAddon.
     */
    public ArrayList<MenuAddonBean.MenuAddonItem> getMissingOrderedAddons() {
        return missingOrderedAddons;
    }
}
