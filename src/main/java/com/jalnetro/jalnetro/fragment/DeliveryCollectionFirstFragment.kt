/*
 * Builds the opening screen where the user picks delivery or collection for a family of
 * restaurants. After the view is created, customization is applied and then one request chain
 * runs: a demo login, an update check, or a wait for the messaging token. Each chain that goes on
 * ends in the restaurant request. The restaurant response either jumps straight to a restaurant
 * named in the launch intent's extras, or fills a FamilyUtils instance whose flags and lists drive
 * every button, label and dialog that follows. That instance, the application object's restaurant
 * list and flags, and the CompositeSubscription are the state the methods share, so familyUtils
 * must be assigned before any check, click handler or price result reads it.
 */
package com.jalnetro.jalnetro.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.jalnetro.jalnetro.BuildConfig
import com.jalnetro.jalnetro.R
import com.jalnetro.jalnetro.activity.MainActivity
import com.jalnetro.jalnetro.beans.RestaurantBean
import com.jalnetro.jalnetro.beans.UserInfoBean
import com.jalnetro.jalnetro.beans.requests.LoginUserBean
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean
import com.jalnetro.jalnetro.beans.response.FamilyBean
import com.jalnetro.jalnetro.beans.response.GetDeliveryStartPriceBean
import com.jalnetro.jalnetro.beans.response.NeedUpdateBean
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener
import com.jalnetro.jalnetro.network.NetworkService
import com.jalnetro.jalnetro.other.AnalyticsHelper
import com.jalnetro.jalnetro.other.AppCustomizationUtils
import com.jalnetro.jalnetro.other.DemoUtils
import com.jalnetro.jalnetro.other.FamilyUtils
import com.jalnetro.jalnetro.other.MixpanelHelper
import com.jalnetro.jalnetro.other.ProfileUtils
import com.jalnetro.jalnetro.other.RestaurantUtils
import com.jalnetro.jalnetro.other.Util
import com.jalnetro.jalnetro.other.currentTimeInMills
import com.jalnetro.jalnetro.views.CustomTextView

import kotlinx.android.synthetic.main.fragment_delivery_colection_first.*

import java.util.ArrayList
import java.util.LinkedHashMap

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A back press is handled here by asking whether to leave the app, not by going to a previous
 * screen.
 */
class DeliveryCollectionFirstFragment : BaseFragment(), OnBackButtonPressedListener {

    companion object {
        fun newInstance(): DeliveryCollectionFirstFragment {
            return DeliveryCollectionFirstFragment()
        }

        const val TAG = "DeliveryCollectionFirst"

        const val LOYALTY_TAG = "Loyalty Fragment"

        const val LOYALTY_ID = 911
    }

    /**
     * Stays 0 until a restaurant response arrives, then holds the family's deliveryPriceModeId.
     */
    private var deliveryMode = 0

    /**
     * Assigned only in initDeliveryCollectionLogic. Every check method, click listener and
     * setupMinDeliveryAmount reads it. Reading it before that assignment throws
     * UninitializedPropertyAccessException, so the price request is started only after it is set.
     */
    lateinit var familyUtils: FamilyUtils

    // extra minutes added to the approximate time to show a time range
    private val bufferTime = 10

    /**
     * Only the yes button has a listener, and it clears app data and closes the app. The no button
     * passes null and just dismisses the dialog.
     */
    override fun onBackButtonPressed() {
        Util.showDialog(null, getString(R.string.select_restaurant_exit_dialog_message), mainActivity, { _, _ -> closeApp() }, getString(R.string.dialog_btn_yes_cap), null, getString(R.string.dialog_btn_no_cap))
    }

    /**
     * finishAffinity closes this activity and every activity below it in the same task. The null
     * check skips both calls when the fragment has no activity.
     */
    private fun closeApp() {
        if (mainActivity != null) {
            mainActivity.clearAllDataFromApplication()
            mainActivity.finishAffinity()
        }
    }

    /**
     * Runs each time the view is created. It reports the screen under two names, because
     * sendEvents sends the name again as "Home screen", and then inflates the layout without
     * attaching it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsHelper.getInstance(activity).sendScreenName("DeliveryCollectionFirst screen")
        MixpanelHelper.getInstance(context).trackScreenNameFirebase(mainActivity, "DeliveryCollectionFirst screen")
        // The set is created here because onViewCreated runs after this method and starts the
        // requests, and each request method adds its subscription to this set.
        this.subscriptions = CompositeSubscription()

        sendCrashliticLog("DeliveryCollectionFirst onCreateView called")

        mainActivity.hideToolbar()
        closeKeyboard()

        sendEvents()

        return inflater.inflate(R.layout.fragment_delivery_colection_first, container, false)
    }

    private fun sendEvents() {
        AnalyticsHelper.getInstance(activity).sendScreenName("Home screen")
        AnalyticsHelper.getInstance(context).logEvent("Home screen", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Home screen")
    }

    /**
     * Customization runs before the requests, so icons and colours are in place before any
     * response writes text or swaps the delivery icon. The isAdded guard protects both steps,
     * since they read the activity, the application and the layout views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isAdded) {
            implementCustomization()

            sendApiCall()
        }
    }

    /**
     * Chooses the first request. Demo builds go through login, then a bundle update, then
     * restaurants. Otherwise a pending update check comes first, and its success path repeats the
     * same first-open choice. A first-open device waits for the token, and any other case loads
     * restaurants at once. The only way to skip the restaurant request is an update being needed,
     * or a failure in the chain.
     */
    private fun sendApiCall() {
        if (DemoUtils.isDemo()) {
            doScriptLogin()
        } else {
            if (application.isNeedMakeUpdateRequest) {
                requestNeedUpdate()
            } else {
                if (ProfileUtils.isFirstTimeAppOpen(context)) {
                    sendDeviceToken()
                } else {
                    requestAllRestaurants()
                }
            }
        }
    }

    /**
     * The progress bar is shown before the token task so the wait is visible.
     * requestAllRestaurants shows it again when it starts.
     */
    private fun sendDeviceToken() {
        if (isAdded) {
            mainActivity.showProgressBar()
        }
        try {
            val messaging = FirebaseMessaging.getInstance()
            // The token value itself is not used here. Fetching it only delays the restaurant
            // request until the token task ends. If this call throws or the task fails, the
            // restaurant list is still requested, so the screen never stalls on it.
            messaging.token.addOnCompleteListener { requestAllRestaurants() }
        } catch (e: Exception) {
            requestAllRestaurants()
        }
    }

    /**
     * Called from sendApiCall, sendDeviceToken, checkNeedUpdate and the bundle-update callback.
     * The request runs on the io scheduler and delivers on the main thread, so
     * onRestaurantReceived can write to views directly. The family id comes from a string
     * resource.
     */
    fun requestAllRestaurants() {
        if (isAdded) {
            mainActivity.showProgressBar()
        }
        subscriptions.add(NetworkService.getInstance(application).getRestaurantsById(application.getString(R.string.family_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<FamilyBean> {

                    override fun onCompleted() {}

                    // Shows a fixed restaurant-list error string rather than the throwable's
                    // message. When the fragment is detached, nothing is shown at all.
                    override fun onError(e: Throwable) {

                        if (isAdded) {
                            mainActivity.hideProgressBar()
                            checkApiCallError(getString(R.string.select_restaurant_getting_restaurant_list_error))
                        }
                    }

                    override fun onNext(familyBean: FamilyBean) {
                        // The request is cancelled with the view, so the data arrives on a live
                        // screen. Only hiding the progress bar is guarded.
                        if (isAdded) {
                            mainActivity.hideProgressBar()
                        }

                        onRestaurantReceived(familyBean)
                    }
                }))
    }

    /**
     * A null customization bean is allowed. The logo branch needs a non-null homeScreenLogo, and
     * in that case it hides the welcome text and loads the logo. With no bean or no logo, the
     * welcome text stays visible and the utils get the bean as it is.
     */
    private fun implementCustomization() {
        val appCustomizationBean = application.appCustomizationBean
        if (isAdded) {
            AppCustomizationUtils.implementBackground(context, appCustomizationBean, containerConstraintLayout)
            if (appCustomizationBean?.homeScreenLogo != null) {
                welcomeToFamilyId.visibility = View.GONE
                AppCustomizationUtils.implementLogo(context, appCustomizationBean, familyLogoIv)
            } else
                welcomeToFamilyId.visibility = View.VISIBLE
            implementIcons(appCustomizationBean)
            implementFonts()
        }
    }

    /**
     * Uses one text colour for every label. It also sets the link colour of the two views that may
     * later carry ClickableSpans, so the "more info" links match the text. disableEnableButton
     * later repaints deliveryTv and collectionTv with the disabled colour when a mode is off.
     */
    private fun implementFonts() {
        val color = AppCustomizationUtils.getTextColor(context, application.appCustomizationBean)
        startOrderHereTv.setTextColor(color)
        deliveryTv.setTextColor(color)
        deliveryTimeTv.setTextColor(color)
        collectionTimeTv.setTextColor(color)
        collectionTv.setTextColor(color)
        deliveryStatusTv.setTextColor(color)
        deliveryFromPriceTv.setTextColor(color)
        collectionStatusTv.setTextColor(color)
        deliveryNotAvailableTv.setTextColor(color)
        collectionNotAvailableTv.setTextColor(color)
        globalFamilyStatusTv.setTextColor(color)
        globalFamilyStatusTv.setLinkTextColor(color)
        seeMenuTv.setTextColor(color)
        seeMenuFullTv.setTextColor(color)
        reorderTv.setTextColor(color)
        welcomeToFamilyId.setTextColor(color)
        checkTimesTv.setTextColor(color)
        checkTimesTv.setLinkTextColor(color)
    }


    /**
     * Both clock icons get the same drawable. Because this runs before the restaurant response,
     * the delivery icon set here can later be swapped for ic_delivery_disabled by
     * initDeliveryCollectionLogic.
     */
    private fun implementIcons(appCustomizationBean: AppCustomizationBean?) {
        collectionIb.setImageDrawable(AppCustomizationUtils.getCollectionButton(context, appCustomizationBean))
        deliveryIb.setImageDrawable(AppCustomizationUtils.getDeliveryButton(context, appCustomizationBean))
        clockDeliveryIv.setImageDrawable(AppCustomizationUtils.getClockIcon(context, appCustomizationBean))
        clockCollectionIv.setImageDrawable(AppCustomizationUtils.getClockIcon(context, appCustomizationBean))
        bikeIv.setImageDrawable(AppCustomizationUtils.getBikeIcon(context, appCustomizationBean))
        seeMenuArrowIv.setImageDrawable(AppCustomizationUtils.getSeeMenuArrow(context, appCustomizationBean))
        seeMenuIv.setImageDrawable(AppCustomizationUtils.getSeeMenuButton(context, appCustomizationBean))
        reorderLl.background = AppCustomizationUtils.getReorderBackground(context, appCustomizationBean)
        reorderThunderboltIv.setImageDrawable(AppCustomizationUtils.getReorderThunderboltIcon(context, appCustomizationBean))
    }

    /**
     * Sets the title, stores the list with the family name, and then checks the launch intent for
     * a restaurant to open directly. A campaign id takes priority over a delayed-restaurant id.
     * After a jump, the extras are replaced with an empty bundle, so later lookups no longer find
     * ORDERS_AT or the delayed id. Only when neither matches is the delivery/collection screen
     * built, so familyUtils stays unassigned on the jump paths.
     */
    private fun onRestaurantReceived(familyBean: FamilyBean) {

        welcomeToFamilyId.text = getString(R.string.welcome_to, getTitleName(familyBean))

        val restaurants = familyBean.restaurants
        deliveryMode = familyBean.deliveryPriceModeId

        // every restaurant uses the family's delivery price mode
        // The family-level delivery price mode overwrites each restaurant's own value before the
        // list is stored, so later screens read one mode for all of them.
        for (restaurant in restaurants) {
            restaurant.deliveryPriceModeId = deliveryMode
        }

        application.setRestaurantList(restaurants)
        application.setFamilyName(familyBean.name)

        // Both lookups run before the branch, but only the first match is used. It goes to screen
        // 1 for a campaign and screen 3 for a delayed restaurant.
        val restaurantCampaign = getPushCampaignRestaurant(restaurants)
        val regularRestaurant = getRegularPushRestaurant(restaurants)

        if (restaurantCampaign != null) {
            goToNextFragment(1, restaurantCampaign)
            activity!!.intent.replaceExtras(Bundle())
        } else if (regularRestaurant != null) {
            goToNextFragment(3, regularRestaurant)
            activity!!.intent.replaceExtras(Bundle())
        } else {
            initDeliveryCollectionLogic(familyBean)
        }
    }

    /**
     * Picks the name for the welcome line. For example, a family with one restaurant named
     * "Harbour" uses "Harbour", and a family with three restaurants uses the family name. With no
     * restaurants, the app name is used.
     */
    private fun getTitleName(familyBean: FamilyBean): String {
        return if (!familyBean.restaurants.isEmpty()) {
            if (familyBean.restaurants.size > 1) familyBean.name
            else familyBean.restaurants.first().name
        } else getString(R.string.app_name)
    }

    /**
     * Builds the main screen from the family. The full list is kept through
     * setAllFamilyRestaurants, while the click handlers later overwrite setRestaurantList with
     * narrower lists. Every flag and list read below comes from familyUtils after
     * restaurantSorting has been given the restaurants and the current time.
     */
    private fun initDeliveryCollectionLogic(familyBean: FamilyBean) {
        familyUtils = FamilyUtils()
        application.setAllFamilyRestaurants(familyBean.restaurants)
        familyUtils.restaurantSorting(familyBean.restaurants, context, currentTimeInMills())
        // With no restaurants, the whole screen is hidden, and the only dialog button closes the
        // app.
        if (familyBean.restaurants.isEmpty()) {
            containerConstraintLayout.visibility = View.GONE
            showNoAnyRestaurantAttached(familyBean)
        } else {
            disableEnableButton(deliveryIb, familyUtils.isHasDeliveryRestaurants, deliveryTv)
            disableEnableButton(collectionIb, familyUtils.isHasTakeawayRestaurants, collectionTv)

            // When delivery has no restaurants but collection does, the delivery button is enabled
            // again but shows the disabled icon, and its label keeps the disabled colour set just
            // above. For example, with only takeaway restaurants, a tap opens a dialog offering
            // collection instead of doing nothing.
            if (isDeliveryCloseAndTakeawayOpenToday) {
                deliveryIb.isClickable = true
                deliveryIb.isEnabled = true
                deliveryIb.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_delivery_disabled))
            }

            //init buttons
            deliveryIb.setOnClickListener {
                // This branch mirrors the check above. The dialog text depends on whether
                // delivery exists at all or is only closed today.
                if (isDeliveryCloseAndTakeawayOpenToday) {
                    if (familyUtils.isDeliveryAvailable) {
                        createDeliveryClosedTodayDialog()
                    } else {
                        createDeliveryNotAvailableDialog()
                    }
                } else deliveryClicked(familyUtils.possibleToDelivery)
            }

            // Passes the restaurants that collection is possible for, which collectionClicked
            // narrows further.
            collectionIb.setOnClickListener { collectionClicked(familyUtils.possibleToCollection) }

            // trySendReorderApiCallAndLogic, called at the end of this method, hides this row
            // again and sets its visibility itself.
            if (!familyUtils.allRestaurants.isEmpty()) {
                seeMenuLl.visibility = View.VISIBLE

            }

            // The row, the full-text label and the icon all run the same menu flow with every
            // restaurant.
            seeMenuLl.setOnClickListener { seeMenuBtnClicked(familyUtils.allRestaurants) }
            seeMenuFullTv.setOnClickListener { seeMenuBtnClicked(familyUtils.allRestaurants) }

            seeMenuIv.setOnClickListener { seeMenuBtnClicked(familyUtils.allRestaurants) }

            //init time
            initDeliveryInfoViews()
            initCollectionInfoViews()

            checkPreOrder()
            checkVacation()
            checkLatestOrderingTime()
            checkCurrentlyClosed()

            // The price request starts only after familyUtils is set, because its result handler
            // reads it.
            sendMinDeliveryPriceApiCall()
            trySendReorderApiCallAndLogic()
        }
    }


    /**
     * When every restaurant shares one closing time, a single family-wide line is shown. Otherwise
     * each mode gets its own label, but only when its latest-order minutes are above 0. For
     * example, takeaway at 15 and delivery at 0 gives only "closing in 15" under collection. These
     * labels can replace the pre-order text set earlier.
     */
    private fun checkLatestOrderingTime() {

        if (familyUtils.isAllRestaurantsHasSameDeliveryTakeawayClosingTimeValue) {
            globalFamilyStatusTv.visibility = View.VISIBLE
            globalFamilyStatusTv.text = getString(R.string.closing_for_order, familyUtils.lastOrderTimeMins().toString())
        } else {

            if (familyUtils.calculateMaxLatestTakeawayOrderTime() > 0) {
                collectionStatusTv.visibility = View.VISIBLE
                collectionStatusTv.text = getString(R.string.closing_in, familyUtils.calculateMaxLatestTakeawayOrderTime().toString())
            }
            if (familyUtils.calculateMaxLatestDeliveryOrderTime() > 0) {
                deliveryStatusTv.visibility = View.VISIBLE
                deliveryStatusTv.text = getString(R.string.closing_in, familyUtils.calculateMaxLatestDeliveryOrderTime().toString())
            }

        }
    }

    /**
     * The dialog has only an OK button, and it closes the app.
     */
    private fun showNoAnyRestaurantAttached(familyBean: FamilyBean) {
        Util.showRestInfoDialog(null, getString(R.string.app_no_longer_available, familyBean.name), context, { _, _ -> closeApp() }, getString(R.string.dialog_btn_ok_cap), null, null)
    }

    /**
     * True only when no delivery restaurants are available and at least one takeaway restaurant
     * is. It reads familyUtils, so it is valid only after initDeliveryCollectionLogic assigns it.
     */
    private val isDeliveryCloseAndTakeawayOpenToday: Boolean
        get() = !familyUtils.isHasDeliveryRestaurants && familyUtils.isHasTakeawayRestaurants


    private fun checkPreOrder() {
        //pre order
        checkCollectionPreOrder()
        checkDeliveryPreOrder()
    }

    /**
     * The pre-order label appears only when collection is possible now, the pre-order flag is set
     * and a minimal time string exists. The early return keeps the label visible. In every other
     * case the label is hidden, although checkLatestOrderingTime may show it again.
     */
    private fun checkCollectionPreOrder() {
        if (familyUtils.possibleToCollectionNow.size > 0) {
            if (familyUtils.isCollectionPreOrder && familyUtils.minimalCollectionTime.isNotEmpty()) {
                collectionStatusTv.visibility = View.VISIBLE
                collectionStatusTv.text = getText(R.string.pre_order)
                collectionTimeTv.text = getString(R.string.opens_at, familyUtils.minimalCollectionTime)
                return
            }
        }

        collectionStatusTv.visibility = View.GONE
    }

    /**
     * Same rule as collection, applied to the delivery label and time.
     */
    private fun checkDeliveryPreOrder() {
        if (familyUtils.possibleToDeliveryNow.size > 0) {
            if (familyUtils.isDeliveryPreOrder && familyUtils.minimalDeliveryTime.isNotEmpty()) {
                deliveryStatusTv.visibility = View.VISIBLE
                deliveryStatusTv.text = getText(R.string.pre_order)
                deliveryTimeTv.text = getString(R.string.opens_at, familyUtils.minimalDeliveryTime)
                return
            }
        }

        deliveryStatusTv.visibility = View.GONE
    }

    /**
     * With every restaurant on vacation, both buttons are disabled. A single restaurant gets its
     * own vacation header and a dialog link, and several restaurants get a generic line. When only
     * some are on vacation, an info line is added and the buttons are left alone.
     * checkCurrentlyClosed can call this again when no next open day is found.
     */
    private fun checkVacation() {
        if (familyUtils.isAllRestaurantOnVacation) {
            showHideOpenAgainMessage(true)
            if (familyUtils.allRestaurants.size == 1) initOneRestaurantVacationLogic()
            else initAllRestaurantsVacationLogic()
        } else {
            if (familyUtils.isSomeOfRestaurantOnVacation) initSomeRestaurantsOnVacationLogic()
        }
    }

    /**
     * The list guard means an empty vacation list shows nothing. The link runs the menu flow with
     * all restaurants, not just the ones on vacation.
     */
    private fun initSomeRestaurantsOnVacationLogic() {
        if (!familyUtils.restaurantOnVacationList.isEmpty()) {

            checkTimesTv.visibility = View.VISIBLE
            val more = getString(R.string.more_info)
            val moreLink = SpannableString(more)
            moreLink.setSpan(object : ClickableSpan() {

                override fun onClick(widget: View) {
                    seeMenuBtnClicked(familyUtils.allRestaurants)
                }
            }, 0, more.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            checkTimesTv.movementMethod = LinkMovementMethod.getInstance()
            // A transparent highlight colour means tapping the link leaves no coloured background.
            checkTimesTv.highlightColor = Color.TRANSPARENT
            checkTimesTv.text = moreLink

            globalFamilyStatusTv.text = getString(R.string.some_are_on_vacation)
            globalFamilyStatusTv.visibility = View.VISIBLE
        }
    }

    /**
     * Joins the vacation header, ". " and the "more info" text, then puts the link on the first
     * place that text occurs. For example, the header "Closed for holidays" puts the link start at
     * 19 + 2 = 21. With no current vacation object, the link does nothing when tapped.
     */
    private fun initOneRestaurantVacationLogic() {
        val temporaryClosing = familyUtils.allRestaurants[0].temporaryClosing
        val vacationObject = RestaurantUtils.getCurrentVacationObject(temporaryClosing)
        val more = RestaurantUtils.getVacationHeaderText(temporaryClosing) +". "+getString(R.string.more_info)

        val start = more.indexOf(getString(R.string.more_info))
        val end = start + getString(R.string.more_info).length

        val spannableString = SpannableString(more)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                vacationObject?.let {
                    createMoreInfoDialog(it)
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        globalFamilyStatusTv.text = spannableString
        globalFamilyStatusTv.movementMethod = LinkMovementMethod.getInstance()
        globalFamilyStatusTv.highlightColor = Color.TRANSPARENT
        checkTimesTv.visibility = View.VISIBLE
        // The open-again date comes from the vacation object's closedToLong, formatted by
        // Util.parseDateToString.
        checkTimesTv.text = getString(R.string.we_open_again_on,
                vacationObject?.closedToLong?.let { Util.parseDateToString(it) })
    }

    /**
     * The dialog shows the vacation header and message, and its OK button has no action.
     */
    private fun createMoreInfoDialog(vacationObject: RestaurantBean.TemporaryClosing) {
        Util.showRestInfoDialog(vacationObject.messageHeader, vacationObject.message, context, null, getString(R.string.dialog_btn_ok_cap), null, null)
    }

    /**
     * Only checkTimesTv gets a clickable "more info" link here. The global status line is plain
     * text.
     */
    private fun initAllRestaurantsVacationLogic() {
        globalFamilyStatusTv.text = getString(R.string.we_are_on_vacation)
        checkTimesTv.visibility = View.VISIBLE
        val more = getString(R.string.more_info)
        val moreLink = SpannableString(more)
        moreLink.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                seeMenuBtnClicked(familyUtils.allRestaurants)
            }
        }, 0, more.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        checkTimesTv.movementMethod = LinkMovementMethod.getInstance()
        checkTimesTv.highlightColor = Color.TRANSPARENT
        checkTimesTv.text = moreLink
    }

    /**
     * Runs last of the checks, so its text wins. When no restaurant is open today, both buttons
     * are disabled. A next open day shows an open-again line, which becomes a "visit us tomorrow"
     * line with the earliest time when that day is tomorrow. An index of -1 means no next day was
     * found, and the vacation check runs again instead.
     */
    private fun checkCurrentlyClosed() {
        if (!familyUtils.checkThatSomeRestaurantOpenToday()) {
            showHideOpenAgainMessage(true)
            if (familyUtils.nextOpenDayIndex != -1) {
                globalFamilyStatusTv.text = getString(R.string.we_open_again_on, familyUtils.nextOpenDayString)
                if (familyUtils.nextOpenDayIndex == familyUtils.indexTomorrowDay()) {
                    globalFamilyStatusTv.text = getString(R.string.visit_us_tomorrow, familyUtils.minimalTimeString)
                }
            } else {
                checkVacation()
            }
        } else {
            showHideOpenAgainMessage(false)
        }
    }

    /**
     * true disables both buttons, which also undoes the delivery re-enable done for takeaway-only
     * days. It shows the status line and makes the price row INVISIBLE, so the row keeps its
     * space. false only makes both time rows visible and leaves the buttons and status line as
     * they are.
     */
    private fun showHideOpenAgainMessage(isVisible: Boolean) {
        if (isVisible) {
            disableEnableButton(deliveryIb, false, deliveryTv)
            disableEnableButton(collectionIb, false, collectionTv)
            globalFamilyStatusTv.visibility = View.VISIBLE
            deliveryPriceLl.visibility = View.INVISIBLE
        } else {
            deliveryTimeLl.visibility = View.VISIBLE
            collectionTimeLl.visibility = View.VISIBLE
        }
    }

    /**
     * Errors here pass the throwable's message to checkApiCallError, and nothing is shown when the
     * fragment is detached.
     */
    private fun sendMinDeliveryPriceApiCall() {
        if (isAdded) {
            mainActivity.showProgressBar()
        }
        subscriptions.add(NetworkService.getInstance(context).requestDeliveryStartPrice(getString(R.string.family_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<GetDeliveryStartPriceBean> {

                    override fun onCompleted() {}

                    override fun onError(e: Throwable) {
                        if (isAdded) {
                            mainActivity.hideProgressBar()
                            checkApiCallError(e.message)
                        }
                    }

                    override fun onNext(getDeliveryStartPriceBean: GetDeliveryStartPriceBean) {
                        if (isAdded) {
                            mainActivity.hideProgressBar()
                        }
                        setupMinDeliveryAmount(getDeliveryStartPriceBean)
                    }
                }))
    }

    /**
     * Resets the reorder flag and hides both rows until the reorder result decides which one to
     * show. Only users who need no login and are not ordering as guests make the request. The
     * result list is captured by the reorder click listener, so the later tap uses the list from
     * this response. A failed request shows the menu row.
     */
    private fun trySendReorderApiCallAndLogic() {
        application.setReorderBtnClicked(false)

        val restaurants = ArrayList<RestaurantBean>()
        reorderLl.visibility = View.GONE
        seeMenuLl.visibility = View.GONE

        if (!Util.isNeedLogin(context) && !application.isGuestWantsMakeOrder) {
            if (isAdded) {
                mainActivity.showProgressBar()
            }
            subscriptions.add(NetworkService.getInstance(context).getReorder(getString(R.string.family_id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<List<RestaurantBean>> {

                        override fun onCompleted() {}

                        override fun onError(e: Throwable) {
                            if (isAdded) {
                                mainActivity.hideProgressBar()
                            }
                            seeMenuLl.visibility = View.VISIBLE
                        }

                        override fun onNext(reorderRestaurants: List<RestaurantBean>) {
                            if (isAdded) {
                                mainActivity.hideProgressBar()
                            }
                            restaurants.addAll(reorderRestaurants)
                            // returning users get the reorder button, new users the menu
                            if (restaurants.isEmpty()) {
                                seeMenuLl.visibility = View.VISIBLE
                                sendNewUserAnalyticsEvents()
                            } else {
                                reorderLl.visibility = View.VISIBLE
                                reorderLl.setOnClickListener { reorderBtnClicked(restaurants) }
                                sendExistingUserAnalyticsEvents()
                            }
                        }
                    }))
        } else {
            sendNewUserAnalyticsEvents()
        }
    }

    fun sendNewUserAnalyticsEvents() {
        AnalyticsHelper.getInstance(context).logEvent("Home New Users", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Home New Users")
    }

    fun sendExistingUserAnalyticsEvents() {
        AnalyticsHelper.getInstance(context).logEvent("Home Returning Users", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Home Returning Users")
    }

    /**
     * Called only from the listener set when the reorder list is non-empty, so restaurants[0]
     * exists. It sets the reorder flag, replaces the stored list with the reorder restaurants, and
     * then opens the restaurant list for several restaurants, or screen 3 for one.
     */
    fun reorderBtnClicked(restaurants: ArrayList<RestaurantBean>) {
        application.setReorderBtnClicked(true)
        application.setRestaurantList(restaurants)
        AnalyticsHelper.getInstance(context).logEvent("Reorder", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("Reorder")

        if (restaurants.size > 1) {
            mainActivity.selectFragment(MainActivity.SCREEN_RESTAURANT_LIST)
        } else {
            goToNextFragment(3, restaurants[0])
        }
    }


    /**
     * The stored list is replaced even when it is empty, but then nothing else happens. When the
     * screen-grab check is true, only the first restaurant is opened, even if there are several.
     */
    private fun seeMenuBtnClicked(restaurants: ArrayList<RestaurantBean>) {
        AnalyticsHelper.getInstance(context).logEvent("See menu", null)
        MixpanelHelper.getInstance(context).logEventWithoutProps("See menu")
        application.setReorderBtnClicked(false)
        application.setRestaurantList(restaurants)
        if (!restaurants.isEmpty()) {
            if (restaurants.size > 1 && !Util.isScreenGrab()) {
                mainActivity.selectFragment(MainActivity.SCREEN_RESTAURANT_LIST)
            } else {
                goToNextFragment(1, restaurants[0])
            }
        }

    }

    /**
     * Shows a range built from the approximate time plus bufferTime. For example, 20 minutes gives
     * "20" to "30". When takeaway is available but has no restaurants now, the row reads "closed".
     * Otherwise the time row and clock are hidden and the not-available label is shown.
     */
    private fun initCollectionInfoViews() {
        collectionNotAvailableTv.visibility = View.GONE
        if (familyUtils.isHasTakeawayRestaurants) {
            val collectionTime = familyUtils.getApproxCollectionTime()
            val finalTime = collectionTime + bufferTime

            collectionTimeTv.text = getString(R.string.delivery_from_to_time_form, collectionTime.toString(), finalTime.toString())

        } else if (familyUtils.isTakeawayAvailable) {
            collectionTimeTv.text = getString(R.string.rest_info_closed)
        } else {
            collectionTimeLl.visibility = View.GONE
            clockCollectionIv.visibility = View.GONE
            collectionNotAvailableTv.visibility = View.VISIBLE
        }
    }

    /**
     * Works like collection: an approximate delivery time of 35 becomes the range 35 to 45.
     */
    private fun initDeliveryInfoViews() {
        deliveryNotAvailableTv.visibility = View.GONE
        if (familyUtils.isHasDeliveryRestaurants) {
            val deliveryTime = familyUtils.getApproxDeliveryTime()

            val finalTime = deliveryTime + bufferTime

            deliveryTimeTv.text = getString(R.string.delivery_from_to_time_form, deliveryTime.toString(), finalTime.toString())
        } else {
            // As for collection: available but without delivery restaurants shows "closed", while
            // not available hides the time row and shows the not-available label. The price row is
            // hidden in both cases.
            if (familyUtils.isDeliveryAvailable) {
                deliveryPriceLl.visibility = View.INVISIBLE
                deliveryTimeTv.text = getString(R.string.rest_info_closed)
            } else {
                deliveryPriceLl.visibility = View.INVISIBLE
                deliveryTimeLl.visibility = View.GONE
                clockDeliveryIv.visibility = View.GONE
                deliveryNotAvailableTv.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Appears only when some restaurant can collect now and the screen-grab check is false, so
     * otherwise a tap does nothing. The positive button goes into collection with the restaurants
     * available now, and the cancel button has no listener. It differs from the closed-today
     * dialog only in its message.
     */
    private fun createDeliveryNotAvailableDialog() {
        if (familyUtils.possibleToCollectionNow.size > 0 && !Util.isScreenGrab()) {
            Util.createDeliveryCollectionInfoMessage(getString(R.string.collect_your_food_instead),
                    getString(R.string.we_do_not_deliver),
                    context,
                    { _, _ -> collectionClicked(familyUtils.possibleToCollectionNow) },
                    getString(R.string.collection_caps),
                    null,
                    getString(R.string.credit_card_remove_cancel),
                    AppCustomizationUtils.getTopCustomizationColor(context, application.appCustomizationBean))
        }
    }

    /**
     * Reached when delivery is available in general but has no restaurants today.
     */
    private fun createDeliveryClosedTodayDialog() {
        if (familyUtils.possibleToCollectionNow.size > 0 && !Util.isScreenGrab()) {
            Util.createDeliveryCollectionInfoMessage(getString(R.string.collect_your_food_instead),
                    getString(R.string.our_delivery_closed_today),
                    context,
                    { _, _ -> collectionClicked(familyUtils.possibleToCollectionNow) },
                    getString(R.string.collection_caps),
                    null,
                    getString(R.string.credit_card_remove_cancel),
                    AppCustomizationUtils.getTopCustomizationColor(context, application.appCustomizationBean))
        }
    }

    /**
     * Formats the returned price with the family currency and the Danish-family flag. When
     * delivery is not available, the price from the response is ignored and the price row is
     * hidden.
     */
    private fun setupMinDeliveryAmount(deliveryStartPriceBean: GetDeliveryStartPriceBean) {
        if (familyUtils.isDeliveryAvailable) {
            val price = deliveryStartPriceBean.price
            val currency = familyUtils.familyCurrency
            val formattedPrice = Util.getFormattedPrice(price, currency, familyUtils.isDanishFamily)
            deliveryFromPriceTv.text = getString(R.string.delivery_from_price_form, formattedPrice)
        } else {
            deliveryPriceLl.visibility = View.INVISIBLE
        }
    }

    /**
     * An empty list does nothing. Otherwise the list is stored, and screen 24 is opened, or screen
     * 1 with the first restaurant when the screen-grab check is true.
     */
    private fun deliveryClicked(restaurants: ArrayList<RestaurantBean>) {
        if (!restaurants.isEmpty()) {
            application.setRestaurantList(restaurants)
            if (Util.isScreenGrab()) {
                goToNextFragment(1, restaurants[0])
            } else {
                mainActivity.selectFragment(24)
            }
        }
    }


    /**
     * Sets the want flags to takeaway only before leaving. One restaurant, or a true screen-grab
     * check, opens screen 1 with the first restaurant; more than one opens the restaurant list.
     */
    private fun collectionClicked(restaurants: ArrayList<RestaurantBean>) {
        if (!restaurants.isEmpty()) {
            application.setWantDelivery(false)
            application.setWantTakeaway(true)
            if (restaurants.size == 1 || Util.isScreenGrab()) {
                application.setRestaurantList(restaurants)
                goToNextFragment(1, restaurants[0])
            } else if (restaurants.size > 1) {
                application.setRestaurantList(restaurants)
                mainActivity.selectFragment(MainActivity.SCREEN_RESTAURANT_LIST)
            }
        }
    }

    /**
     * The flag drives both enabled and clickable. The label gets the fixed disabled colour when
     * the flag is false and the customized text colour when it is true.
     */
    private fun disableEnableButton(imageButton: ImageButton, isNotDisable: Boolean, textView: CustomTextView) {
        imageButton.isEnabled = isNotDisable
        imageButton.isClickable = isNotDisable
        if (!isNotDisable) {
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.disable_color))
        } else
            textView.setTextColor(AppCustomizationUtils.getTextColor(context, application.appCustomizationBean))
    }

    /**
     * Returns the first restaurant whose id matches EXTRA_DELAYED_RESTAURANT_ID, or null. When the
     * key is missing, Bundle.getInt returns 0, so the loop then looks for id 0.
     */
    private fun getRegularPushRestaurant(restaurantList: ArrayList<RestaurantBean>): RestaurantBean? {
        var reqRest: RestaurantBean? = null
        val bundle = activity!!.intent.extras
        if (Util.isBundleExtrasValid(bundle)) {
            val restId = bundle!!.getInt("EXTRA_DELAYED_RESTAURANT_ID")
            for (restaurantBean in restaurantList) {
                if (restId == restaurantBean.id) {
                    reqRest = restaurantBean
                    break
                }
            }
        }
        return reqRest
    }

    /**
     * Stores the restaurant in the application before switching screens. Both steps are skipped
     * when the fragment is detached.
     */
    private fun goToNextFragment(fragmentId: Int, restaurantBean: RestaurantBean) {
        if (isAdded) {
            application.setRestaurantBean(restaurantBean)
            mainActivity.selectFragment(fragmentId)
        }
    }

    /**
     * Uses ORDERS_AT only when it holds exactly one id. With zero or several ids this returns
     * null, and onRestaurantReceived falls back to the delayed-restaurant lookup.
     */
    private fun getPushCampaignRestaurant(restaurantList: ArrayList<RestaurantBean>): RestaurantBean? {
        var reqRest: RestaurantBean? = null
        val bundle = activity!!.intent.extras
        if (Util.isBundleExtrasValid(bundle)) {
            val ordersAt = bundle!!.getIntegerArrayList("ORDERS_AT")
            if (ordersAt != null && ordersAt.size == 1) {
                val restId = ordersAt[0]
                for (restaurantBean in restaurantList) {
                    if (restId == restaurantBean.id) {
                        reqRest = restaurantBean
                        break
                    }
                }
            }
        }
        return reqRest
    }

    /**
     * Sends the platform id, the family id resource and the app's version name to the update
     * check.
     */
    private fun requestNeedUpdate() {

        if (isAdded) {
            mainActivity.showProgressBar()
        }

        val map = LinkedHashMap<String, String>()
        val familyId = resources.getString(R.string.family_id)
        map["platformId"] = "1"
        map["familyId"] = familyId
        map["version"] = BuildConfig.VERSION_NAME

        subscriptions.add(NetworkService.getInstance(context).checkUpdate(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NeedUpdateBean> {

                    override fun onCompleted() {}

                    override fun onError(e: Throwable) {
                        if (isAdded) {
                            mainActivity.hideProgressBar()
                        }
                        checkApiCallError(e.message)
                    }

                    override fun onNext(needUpdateBean: NeedUpdateBean) {

                        if (isAdded) {
                            mainActivity.hideProgressBar()
                        }

                        checkNeedUpdate(needUpdateBean)
                    }
                }))
    }

    /**
     * Stores both update flags and clears the need-request flag, so later calls to sendApiCall
     * skip this check. Either flag opens the update screen, and then no restaurants are loaded. A
     * null response does nothing more, with the progress bar already hidden.
     */
    private fun checkNeedUpdate(response: NeedUpdateBean?) {

        if (response != null) {

            val needUpdate = response.needUpdate
            val needForceUpdate = response.needForceUpdate

            application.setNeedUpdate(needUpdate)
            application.setNeedForceUpdate(needForceUpdate)
            application.setNeedMakeUpdateRequest(false)

            if (needUpdate || needForceUpdate) {
                mainActivity.selectFragment(MainActivity.SCREEN_UPDATE)
            } else {
                if (ProfileUtils.isFirstTimeAppOpen(context)) {
                    sendDeviceToken()
                } else {
                    requestAllRestaurants()
                }
            }
        }
    }

    /**
     * Demo builds log in with fixed credentials, passing the password both plain and as an MD5
     * hash. The family id resource is parsed with toInt, which throws NumberFormatException if it
     * is not numeric.
     */
    private fun doScriptLogin() {
        if (isAdded) {
            mainActivity.showProgressBar()
        }

        val passMd5 = Util.getMD5("DEMO_PASSWORD_PLACEHOLDER")
        val familyId = getString(R.string.family_id).toInt()
        val bean = LoginUserBean("demo.user@mail.example", passMd5, "DEMO_PASSWORD_PLACEHOLDER", "ruby_script", familyId)

        subscriptions.add(NetworkService.getInstance(context).loginUser(bean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UserInfoBean> {

                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {

                        if (isAdded) {
                            mainActivity.hideProgressBar()
                        }

                        checkApiCallError(e.message)
                    }

                    override fun onNext(userInfoBean: UserInfoBean) {
                        if (isAdded) {
                            mainActivity.hideProgressBar()
                        }

                        onScriptLoginResponseReceived(userInfoBean)
                    }
                }))
    }

    /**
     * Only a response with a non-empty token saves the user and goes on to the bundle update.
     * Otherwise the chain stops and no restaurants are requested.
     */
    private fun onScriptLoginResponseReceived(userInfoBean: UserInfoBean?) {
        if (userInfoBean != null && !userInfoBean.token.isEmpty()) {
            ProfileUtils.saveUserByUserLogin2Response(activity, userInfoBean, false, false)
            updateBundleId()
        }
    }

    /**
     * A Retrofit Call is enqueued here rather than added to the subscriptions. Retrofit calls
     * onResponse for any HTTP reply, including error codes, so every reply goes on to load
     * restaurants; only a transport failure reaches onFailure.
     */
    private fun updateBundleId() {
        val map = LinkedHashMap<String, String>()
        val familyId = resources.getString(R.string.family_id)
        map["platformId"] = "1"
        map["familyId"] = familyId
        map["bundleId"] = "com.jalnetro.exampleshop"

        NetworkService.getInstance(context).updateBundleId(map).enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                requestAllRestaurants()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                checkApiCallError(t.message)
            }
        })
    }

    /**
     * Closing the keyboard on pause keeps it from staying open over the next screen.
     */
    override fun onPause() {
        super.onPause()
        closeKeyboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        sendCrashliticLog("DeliveryCollectionFirst onDestroyView called")
    }

}
