/*
 * Collects a customer's contact details before an order goes ahead: name, phone and an address,
 * plus surname, email and a yes/no marketing answer for guests. onCreateView binds the views and
 * reads the restaurant's delivery price mode into deliveryMode. That mode picks one of two
 * layouts. In the zone layout the address is chosen on another screen, geocoded and checked
 * against delivery zones. In the postcode layout the postcode is checked by a zip-code request.
 * The validate button runs onValidate, which checks fields locally and then chains network calls;
 * their results set isAddressReadyForUse and write the delivery fee, minimum amount and delivery
 * flags into the shared application object. Guests go through a guest-creation request, other
 * users through a profile update sent only when their data changed, and both then move on to the
 * new-order screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.OptInOptionBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.GuestUserBean;
import com.jalnetro.jalnetro.beans.requests.UserBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.CheckZipCodeBean;
import com.jalnetro.jalnetro.beans.response.DeliveryZoneRadiusBean;
import com.jalnetro.jalnetro.beans.response.GeocodeBean;
import com.jalnetro.jalnetro.beans.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.DeliveryAddressesHistory;
import com.jalnetro.jalnetro.other.DeliveryUtils;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.PriceUtils;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.RestaurantUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.views.CustomTextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Also receives back presses through OnBackButtonPressedListener, so onBackButtonPressed decides
 * where the user goes when leaving this form.
 */
public class ContactInformationFragment extends BaseFragment implements OnBackButtonPressedListener {

    /**
     * Sent to both analytics helpers each time the view is created.
     */
    public static final String SCREEN_NAME = "Address";
    private static final String TAG = "ContactInfoFragment";
    /**
     * Butter Knife fills these bound views in onCreateView and clears them in onDestroyView, so
     * they can only be used between those two calls.
     */
    @BindView(R.id.delivery_address_name_tv)
    TextView mDeliveryAddressNameTv;
    @BindView(R.id.delivery_address_name_et)
    EditText mDeliveryAddressNameEt;
    /**
     * Address field of the postcode layout; its dropdown lists addresses from the saved delivery
     * history.
     */
    @BindView(R.id.delivery_address_address_postcode_mode_et)
    AutoCompleteTextView mDeliveryAddressPostcodeModeEt;
    @BindView(R.id.delivery_address_address_postcode_mode_tv)
    TextView mDeliveryAddressAddressPostcodeModeTv;
    @BindView(R.id.delivery_address_postcode_et)
    EditText mDeliveryAddressPostcodeEt;
    @BindView(R.id.delivery_address_floor_et)
    EditText mDeliveryAddressFloorEt;
    /**
     * Telephone field of the zone layout; its dropdown lists saved phones and it carries the
     * character filter.
     */
    @BindView(R.id.delivery_address_telephone_et)
    AutoCompleteTextView mDeliveryAddressTelephoneEt;
    /**
     * Telephone field of the postcode layout; it gets the same phone suggestions and the same
     * profile phone as the zone field.
     */
    @BindView(R.id.delivery_address_telephone_postcode_mode_et)
    AutoCompleteTextView mDeliveryAddressTelephonePostcodeModeEt;
    @BindView(R.id.delivery_address_telephone_postcode_mode_tv)
    TextView mDeliveryAddressTelephonePostcodeModeTv;
    @BindView(R.id.delivery_address_floor_tv)
    TextView mDeliveryAddressFloorLabelTv;
    @BindView(R.id.delivery_address_postcode_tv)
    TextView mDeliveryAddressPostcodeTv;
    @BindView(R.id.delivery_address_address_tv)
    TextView mDeliveryAddressAddressTv;
    @BindView(R.id.delivery_address_telephone_tv)
    TextView mDeliveryAddressTelephoneLabelTv;
    @BindView(R.id.address_warning_tv)
    TextView mAddressWarningTv;
    /**
     * Starts onValidate; every order from this screen goes through this button.
     */
    @BindView(R.id.delivery_address_validate_tv)
    Button mDeliveryAddressValidateTv;
    /**
     * Visible while a zone-mode address is being searched, geocoded or checked; each error
     * callback of that chain hides it again.
     */
    @BindView(R.id.delivery_address_progress_bar)
    ProgressBar mDeliveryAddressProgressBar;
    @BindView(R.id.address_far_away_warning)
    TextView mAddressFarAwayWarning;
    /**
     * Block holding the far-away warning; hidden at setup and shown only when the zone check
     * rejects the address.
     */
    @BindView(com.jalnetro.freshkbho.R.id.warningLl)
    LinearLayout mWarningLl;
    @BindView(R.id.delivery_address_maximum_distance)
    TextView mDeliveryAddressMaximumDistance;
    @BindView(R.id.delivery_address_your_distance)
    TextView mDeliveryAddressYourDistance;
    /**
     * After a zone check, shows a tick image when the address is accepted and a block image when
     * it is rejected.
     */
    @BindView(R.id.delivery_address_checked_icon)
    ImageView mDeliveryAddressCheckedIcon;
    @BindView(R.id.delivery_address_title_tv)
    TextView mDeliveryAddressTitleTv;
    @BindView(R.id.name_warning_tv)
    TextView mNameWarningTv;
    @BindView(R.id.surname_warning_tv)
    TextView mSurnameWarningTv;

    @BindView(R.id.delivery_address_surname_tv)
    TextView mDeliveryAddressSurnameTv;
    @BindView(R.id.delivery_address_surname_et)
    EditText mDeliveryAddressSurnameEt;
    @BindView(R.id.surnameLl)
    LinearLayout mSurnameLl;

    @BindView(R.id.phone_tv)
    TextView mPhoneTv;
    @BindView(R.id.phone_et)
    EditText mPhoneEt;
    @BindView(R.id.phone_warning_tv)
    TextView mPhoneWarningTv;
    @BindView(R.id.phoneLl)
    LinearLayout mPhoneLl;

    @BindView(R.id.email_tv)
    TextView mEmailTv;
    @BindView(R.id.email_et)
    EditText mEmailEt;
    @BindView(R.id.email_warning_tv)
    TextView mEmailWarningTv;

    @BindView(R.id.emailLl)
    LinearLayout mEmailLl;
    @BindView(R.id.wish_hear_news_ll)
    LinearLayout mWishHearNewsLl;
    /**
     * Whether this button is checked is passed to the guest request and to the contact-info
     * analytics event.
     */
    @BindView(R.id.yes_rg)
    RadioButton mYesRg;
    @BindView(R.id.no_rg)
    RadioButton mNoRg;
    /**
     * For guests, fieldsValidated needs one of the two buttons checked; an unchecked group reports
     * View.NO_ID.
     */
    @BindView(R.id.yes_no_rg)
    RadioGroup mYesNoRg;
    @BindView(R.id.telephone_warning_tv)
    TextView mTelephoneWarningTv;
    @BindView(com.jalnetro.freshkbho.R.id.distanceInfoLL)
    LinearLayout mDistanceInfoLL;
    @BindView(R.id.warning_message_open_close)
    ImageView mWarningMessageOpenClose;
    @BindView(R.id.addressPostcodeModeLl)
    LinearLayout mAddressPostcodeModeLl;
    @BindView(R.id.postcodeBaseLl)
    LinearLayout mPostcodeBaseLl;
    @BindView(R.id.zoneBaseLl)
    LinearLayout mZoneBaseLl;
    /**
     * Slides up when Yes is chosen; No, its got-it button and the validate button hide it.
     */
    @BindView(R.id.unsubscribe_info_view)
    LinearLayout unsubscribeInfoView;
    @BindView(R.id.got_it_rl)
    RelativeLayout mGotItRl;
    @BindView(R.id.you_can_unsubscribe_tv)
    CustomTextView mYouCanUnsubscribeTv;
    @BindView(R.id.placing_order_accept_tv)
    CustomTextView mPlacingOrderAcceptTv;
    /**
     * Zone-layout address: tapping it opens the address search screen, and the chosen or
     * autofilled address text is shown here.
     */
    @BindView(R.id.delivery_address_address_et)
    TextView mDeliveryZoneAddressEt;
    @BindView(R.id.radio_group_warning_tv)
    CustomTextView radioGroupWarningTv;
    /**
     * Returned by ButterKnife.bind and used in onDestroyView to release the bound views.
     */
    Unbinder unbinder;
    /**
     * Delivery price mode id of the restaurant; it keeps the int default 0 when no restaurant bean
     * exists at creation. Most getters and checks branch on it through
     * DeliveryUtils.isZoneBaseDeliveryMode.
     */
    private int deliveryMode;
    /**
     * Set only by onDeliveryZonesDataReceived: true after an accepted zone check, false after a
     * rejected one. It starts false, so zone-mode validation fails until a check has accepted the
     * address.
     */
    private boolean isAddressReadyForUse;
    /**
     * Loaded from file in onCreateView; it feeds the autocomplete lists, and saveUserData adds to
     * it and writes it back.
     */
    private DeliveryAddressesHistory mHistoryHelper;

    /**
     * Whether the distance info panel is expanded. It is one flag for openCloseViewWithAnim,
     * whichever of the two warning controls is tapped.
     */
    private boolean isWarningMessageOpen;

    /**
     * Creates the fragment with an empty arguments bundle; nothing is read from it here.
     */
    public static ContactInformationFragment newInstance() {
        ContactInformationFragment fragment = new ContactInformationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters here. Views are bound before anything touches them. The history is loaded
     * before setupAutoFill builds adapters from it. deliveryMode is read before the layouts are
     * chosen and before autoFillAddress branches on it. subscriptions exists before autofill may
     * start network calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        checkRestaurantBean(TAG);
        sendCrashliticLog(TAG + " onCreateView called");
        View v = inflater.inflate(R.layout.contact_info_fragment_layout, container, false);
        unbinder = ButterKnife.bind(this, v);
        mHistoryHelper = DeliveryAddressesHistory.loadFromFile(getActivity());


        // Without a restaurant bean, deliveryMode keeps its earlier value.
        if (getApplication().getRestaurantBean() != null)
            deliveryMode = getApplication().getRestaurantBean().getDeliveryPriceModeId();

        // A new CompositeSubscription for each created view; the autofill and validate paths add
        // their requests to it.
        subscriptions = new CompositeSubscription();

        initZoneBaseViews();
        hideShowZoneBaseViews();

        // Hides the unsubscribe panel and closes the keyboard before validating, so dialogs and
        // warnings are not covered.
        mDeliveryAddressValidateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUnsubscribeView();
                closeKeyboard();
                onValidate();
            }
        });

        addCharFilters();
        // surname is shown only for guest orders
        mSurnameLl.setVisibility(View.GONE);
        // Guests get the extra fields; other users have the yes/no block hidden, and
        // fieldsValidated does not ask them for an answer.
        if (isGuestWantsMakeOrder()) {
            initGuestViews();
        } else {
            mWishHearNewsLl.setVisibility(View.GONE);
        }
        setupFonts();
        // Besides filling fields, this can start the zone address check in zone mode.
        setupAutoFill();
        setupCheckBoxes();
        setupTermsPolicyView();
        implementCustomizations();

        AnalyticsHelper.getInstance(getActivity()).sendScreenName(SCREEN_NAME);
        MixpanelHelper.getInstance(getContext()).trackScreenNameFirebase(getMainActivity(), SCREEN_NAME);
        return v;
    }

    /**
     * Colours the validate button and the radio buttons from the app customization bean.
     */
    private void implementCustomizations() {
        AppCustomizationBean appCustomizationBean = getApplication().getAppCustomizationBean();
        mDeliveryAddressValidateTv.setBackgroundColor(AppCustomizationUtils.getTopCustomizationColor(getContext(), appCustomizationBean));
        mDeliveryAddressValidateTv.setTextColor(AppCustomizationUtils.getTextColor(getContext(), appCustomizationBean));
        setupRadioButtonsCustomization(appCustomizationBean);
    }

    private void setupRadioButtonsCustomization(AppCustomizationBean appCustomizationBean) {
        AppCustomizationUtils.setupCustomCheckRadioButton(getContext(), mYesRg, appCustomizationBean);
        AppCustomizationUtils.setupCustomCheckRadioButton(getContext(), mNoRg, appCustomizationBean);
    }

    /**
     * Does nothing when the panel field is null.
     */
    private void hideUnsubscribeView() {
        if (unsubscribeInfoView != null) {
            unsubscribeInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the acceptance sentence with the localized terms and privacy names inserted, then
     * turns each name into a link. The link targets depend on the current restaurant's country
     * code.
     */
    private void setupTermsPolicyView() {
        String termsOfUse = getString(R.string.terms_of_use);
        String privacyPolicy = getString(R.string.user_login_privacy_policy);

        mPlacingOrderAcceptTv.setText(getString(R.string.placing_order_you_accept, termsOfUse, privacyPolicy));

        addLinks(mPlacingOrderAcceptTv, termsOfUse, Util.getTermsAndConditionsLink(getContext(), IWaiterApplication.getInstance().getRestaurantBean().getCountry().getCode()));
        addLinks(mPlacingOrderAcceptTv, privacyPolicy, Util.getPrivacyPolicyLink(getContext(), IWaiterApplication.getInstance().getRestaurantBean().getCountry().getCode()));

        mGotItRl.setOnClickListener(view -> hideUnsubscribeView());

        setupUnsubscribeClickableText();


    }

    /**
     * The name is compiled as a regular expression and every match in the label becomes a link.
     * The transform filter ignores the matched text and returns the given URL, and the null scheme
     * means no prefix is added to it.
     */
    private void addLinks(TextView label, String name, String link) {
        Linkify.TransformFilter transformFilter = (match, url) -> link;
        Pattern pattern = Pattern.compile(name);
        Linkify.addLinks(label, pattern, null, null, transformFilter);
    }

    /**
     * Fills the unsubscribe hint with the marketing and settings strings inserted, bolding only
     * the settings part.
     */
    private void setupUnsubscribeClickableText() {
        String settings = getString(R.string.settings);

        SpannableStringBuilder ssb = Util.boldSectionOfText(getString(R.string.you_can_unsubscribe_from, getString(R.string.my_settings_marketing), settings), settings);

        mYouCanUnsubscribeTv.setText(ssb);
    }

    /**
     * Sets the radio fonts and reacts to yes/no changes: each change closes the keyboard and
     * clears the radio error before acting on the answer.
     */
    private void setupCheckBoxes() {
        Typeface font = IWaiterFonts.get(getContext()).getRobotoRegular();
        mYesRg.setTypeface(font);
        mNoRg.setTypeface(font);

        mYesNoRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                closeKeyboard();
                hideRadioGroupError();
                // The isChecked checks make the Yes or No action run only for a button that is now
                // checked, not for one reported while it is being unchecked (as in onStop).
                switch (checkedId) {
                    case R.id.yes_rg:
                        if (mYesRg.isChecked()) {
                            userPressedYes();
                        }
                        break;
                    case R.id.no_rg:
                        if (mNoRg.isChecked()) {
                            userPressedNo();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Unchecks Yes and hides the unsubscribe panel.
     */
    private void userPressedNo() {
        mYesRg.setChecked(false);
        hideUnsubscribeView();
    }

    /**
     * Unchecks No and reveals the unsubscribe panel with a slide-up animation.
     */
    private void userPressedYes() {
        mNoRg.setChecked(false);
        slideUp(unsubscribeInfoView);
    }

    /**
     * The view is made visible before the animation starts so the animation has something to draw.
     */
    private void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        view.startAnimation(animation);
    }

    /**
     * Shows the guest fields and keeps the unsubscribe panel hidden until Yes is chosen.
     */
    private void initGuestViews() {
        mSurnameLl.setVisibility(View.VISIBLE);
        mEmailLl.setVisibility(View.VISIBLE);
        mWishHearNewsLl.setVisibility(View.VISIBLE);
        unsubscribeInfoView.setVisibility(View.GONE);

        // Takeaway guests need no address: they get their own phone field and both address layouts
        // are hidden. This runs after hideShowZoneBaseViews, so it overrides the layout chosen
        // there.
        if (isWantTakeaway()) {
            mPhoneLl.setVisibility(View.VISIBLE);

            mZoneBaseLl.setVisibility(View.GONE);
            mPostcodeBaseLl.setVisibility(View.GONE);
        }
    }

    /**
     * In zone mode neither address is typed here: the postcode field opens the delivery-areas
     * screen and the address field opens the address search screen.
     */
    private void initZoneBaseViews() {
        mDeliveryAddressPostcodeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDeliveryAreas();
            }
        });

        mDeliveryZoneAddressEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSearchAddressesScreen();
            }
        });

        setupWarningView();
    }


    /**
     * Shows exactly one of the two layouts, chosen by deliveryMode.
     */
    private void hideShowZoneBaseViews() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            mZoneBaseLl.setVisibility(View.VISIBLE);
            mPostcodeBaseLl.setVisibility(View.GONE);
        } else {
            mZoneBaseLl.setVisibility(View.GONE);
            mPostcodeBaseLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The warning block starts hidden. The arrow icon and the underlined far-away text both expand
     * or collapse the same distance panel.
     */
    private void setupWarningView() {
        mWarningLl.setVisibility(View.GONE);
        mWarningMessageOpenClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseViewWithAnim(mDistanceInfoLL);
            }
        });

        mAddressFarAwayWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDistancesMessage();
            }
        });
    }

    private void showDistancesMessage() {
        openCloseViewWithAnim(mDistanceInfoLL);
    }

    /**
     * Toggles on isWarningMessageOpen rather than on the view's current visibility. When opening,
     * the view becomes visible before slide_up starts.
     */
    private void openCloseViewWithAnim(LinearLayout view) {
        if (isWarningMessageOpen) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            view.setVisibility(View.GONE);
            isWarningMessageOpen = false;
        } else {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            isWarningMessageOpen = true;
        }
    }

    /**
     * Stores the typed name in the application so that autoFillName can restore it when this form
     * is created again.
     */
    private void goToSearchAddressesScreen() {
        getApplication().setDeliveryName(getName());
        getMainActivity().selectFragment(20);
    }

    /**
     * Hides the address, name and telephone warnings whenever view state is restored, so the form
     * starts without them.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        removeErrorsFields();
    }

    private void removeErrorsFields() {
        mAddressWarningTv.setVisibility(View.GONE);
        mNameWarningTv.setVisibility(View.GONE);
        mTelephoneWarningTv.setVisibility(View.GONE);
    }

    /**
     * Stores the typed name and postcode in the application; autoFillPostcode gives the stored
     * delivery-areas postcode first priority when the form returns.
     */
    private void goToDeliveryAreas() {
        getApplication().setDeliveryName(getName());
        getApplication().setDeliveryAreasPostCode(getPostcode());
        getMainActivity().selectFragment(19);
    }

    private void setupFonts() {
        Typeface robotoRegular = IWaiterFonts.get(getActivity()).getRobotoRegular();

        mDeliveryAddressTelephoneEt.setTypeface(robotoRegular);
        mDeliveryAddressTelephonePostcodeModeEt.setTypeface(robotoRegular);

        mDeliveryZoneAddressEt.setTypeface(robotoRegular);
        mDeliveryAddressPostcodeModeEt.setTypeface(robotoRegular);
        mDeliveryAddressPostcodeEt.setTypeface(robotoRegular);
        // Turning off state saving keeps restored state from replacing the postcode that
        // autoFillPostcode sets in onCreateView.
        mDeliveryAddressPostcodeEt.setSaveEnabled(false);
        // The hint comes from DeliveryUtils for the current restaurant.
        mDeliveryAddressPostcodeEt.setHint(DeliveryUtils.getHint(getApplication().getRestaurantBean()));

        mDeliveryAddressFloorEt.setTypeface(robotoRegular);
        // ORs in the underline flag so the existing paint flags are kept.
        mAddressFarAwayWarning.setPaintFlags(mAddressFarAwayWarning.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Each phone field gets its own listener, which opens the suggestion list when the field
        // is focused while empty.
        mDeliveryAddressTelephoneEt.setOnFocusChangeListener(new OnEditTextFocused());
        mDeliveryAddressTelephonePostcodeModeEt.setOnFocusChangeListener(new OnEditTextFocused());

        mDeliveryAddressNameEt.setTypeface(robotoRegular);

        mDeliveryAddressSurnameEt.setTypeface(robotoRegular);
        mPhoneEt.setTypeface(robotoRegular);
        mEmailEt.setTypeface(robotoRegular);

        setupPostcodeTitle();
    }

    /**
     * For restaurants that RestaurantUtils reports as Irish, the postcode field is labelled as a
     * town.
     */
    private void setupPostcodeTitle() {
        if (RestaurantUtils.isIrelandRest(getApplication().getRestaurantBean())) {
            mDeliveryAddressPostcodeTv.setText(getText(R.string.delivery_town));
        } else {
            mDeliveryAddressPostcodeTv.setText(getText(R.string.delivery_address_postcode));
        }
    }

    private void setPostcode(String postcode) {
        mDeliveryAddressPostcodeEt.setText(postcode);
    }

    /**
     * Zone mode uses no postcode, so "" is returned and a guest request in that mode carries an
     * empty postcode. Otherwise the field text is trimmed.
     */
    private String getPostcode() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return "";
        } else
            return mDeliveryAddressPostcodeEt.getText().toString().trim();
    }

    /**
     * Picks the phone source. A guest taking away uses the guest phone field; otherwise the field
     * of the current layout is used. For example, a non-guest in postcode mode gets the
     * postcode-layout telephone.
     */
    private String getTelephone() {
        if (isGuestWantsMakeOrder() && isWantTakeaway()) {
            return mPhoneEt.getText().toString();
        }

        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return mDeliveryAddressTelephoneEt.getText().toString();
        } else {
            return mDeliveryAddressTelephonePostcodeModeEt.getText().toString();
        }
    }

    private boolean isGuestWantsMakeOrder() {
        return getApplication().isGuestWantsMakeOrder();
    }

    private boolean isWantTakeaway() {
        return getApplication().isWantTakeaway();
    }

    private boolean isWantDelivery() {
        return getApplication().isWantDelivery();
    }

    /**
     * Reads the address from the field of the current layout; the text is not trimmed here.
     */
    private String getAddress() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return mDeliveryZoneAddressEt.getText().toString();
        } else {
            return mDeliveryAddressPostcodeModeEt.getText().toString();
        }
    }

    /**
     * Returns "" when the bound field is null.
     */
    private String getName() {
        return mDeliveryAddressNameEt != null ? mDeliveryAddressNameEt.getText().toString() : "";
    }

    private String getSurname() {
        return mDeliveryAddressSurnameEt.getText().toString();
    }

    private String getGuestPhone() {
        return mPhoneEt.getText().toString();
    }

    private String getEmail() {
        return mEmailEt.getText().toString();
    }

    private String getFloor() {
        return mDeliveryAddressFloorEt.getText().toString();
    }

    /**
     * When the fields pass, a delivery order is checked by zone (checkAddresses) or by postcode
     * (checkZipCode); any other order goes straight to guest creation. When they fail, zone mode
     * marks each bad field, while postcode mode shows one general error dialog.
     */
    private void onValidate() {
        if (fieldsValidated()) {
            if (isWantDelivery()) {
                if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
                    checkAddresses();
                } else {
                    checkZipCode();
                }
            } else {
                // no delivery: takeaway order
                createGuestUser();
            }
        } else {
            if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
                checkInvalidFields();
            } else {
                // The OK listener is empty; the dialog only informs.
                Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.delivery_address_verify_error_msg),
                        getMainActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, getString(R.string.dialog_btn_ok_cap), null, null);
            }
        }
    }

    /**
     * Shows the progress bar only while the fragment is attached, since getMainActivity needs an
     * activity.
     */
    private void createGuestUser() {
        if (isAdded()) {
            getMainActivity().showProgressBar();
        }

        String postcode = "";
        String address = "";
        String floor = "";

        // Only delivery orders send address data; takeaway guests send three empty strings.
        if (isWantDelivery()) {
            postcode = getPostcode();
            address = getAddress();
            floor = getFloor();
        }

        // The marketing answer comes from the Yes button and the family id from a string resource.
        GuestUserBean guestUserBean = new GuestUserBean(
                getEmail(), getName(), getSurname(),
                getTelephone(), postcode, address,
                floor, mYesRg.isChecked(), getString(R.string.family_id)
        );


        // Results arrive on the main thread because the callbacks touch views and the activity.
        subscriptions.add(NetworkService.getInstance(getApplication()).createGuestUserBean(guestUserBean)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfoBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (isAdded()) {
                            getMainActivity().hideProgressBar();
                        }
                        handleGuestRequestError(throwable);
                    }

                    @Override
                    public void onNext(UserInfoBean userInfoBean) {
                        if (isAdded()) {
                            getMainActivity().hideProgressBar();
                        }

                        // On success the analytics events are sent and the guest profile is saved.
                        sendAnalyticEvent();

                        ProfileUtils.saveGuestUser(getContext(), userInfoBean);
                        // The new-order screen opens only when the response carries a non-empty
                        // token; otherwise the user stays on this form with the progress bar
                        // hidden.
                        if (!Util.isEmptyProfileString(userInfoBean.getToken())) {
                            gotoNextScreen(MainActivity.SCREEN_NEW_ORDER);
                        }
                    }
                }));
    }

    /**
     * Logs a guest event and a contact-info event that carries the Yes answer.
     */
    private void sendAnalyticEvent() {
        AnalyticsHelper.getInstance(getContext()).logEvent("Guest", null);
        MixpanelHelper.getInstance(getContext()).trackGuestEvent();
        MixpanelHelper.getInstance(getContext()).trackContactInfoEvent(mYesRg.isChecked());
    }

    /**
     * HTTP 409 (Conflict) means the email is already in use and gets its own dialog; any other
     * failure goes to checkApiCallError with its message.
     */
    private void handleGuestRequestError(Throwable throwable) {
        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 409) {
            showExistedEmailDialog();
        } else {
            checkApiCallError(throwable.getMessage());
        }
    }

    private void showExistedEmailDialog() {
        Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.contact_info_existed_email),
                getMainActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * Zone-mode error marking: every empty required field gets a red background and its warning
     * text, and every filled one goes back to gray. Guest-only fields are handled first.
     */
    private void checkInvalidFields() {
        checkGuestsInvalidFields();

        if (mDeliveryAddressNameEt.getText().toString().isEmpty()) {
            showHideWarning(mDeliveryAddressNameEt, mNameWarningTv, true);
        } else {
            showHideWarning(mDeliveryAddressNameEt, mNameWarningTv, false);
        }

        // The address has three cases. Text that the zone check did not accept gets a red
        // background with no warning text. An empty field gets the missing-field warning. An
        // accepted address only hides the warning and keeps the green background set by the zone
        // check.
        if (!isAddressReadyForUse && !mDeliveryZoneAddressEt.getText().toString().isEmpty()) {
            mAddressWarningTv.setVisibility(View.GONE);
            setNewViewBackground(mDeliveryZoneAddressEt, R.drawable.delivery_zone_base_background_red);
        } else if (mDeliveryZoneAddressEt.getText().toString().isEmpty()) {
            showHideWarning(mDeliveryZoneAddressEt, mAddressWarningTv, true);
        } else {
            mAddressWarningTv.setVisibility(View.GONE);
        }

        if (mDeliveryAddressTelephoneEt.getText().toString().isEmpty()) {
            showHideWarning(mDeliveryAddressTelephoneEt, mTelephoneWarningTv, true);
        } else {
            showHideWarning(mDeliveryAddressTelephoneEt, mTelephoneWarningTv, false);
        }
    }

    /**
     * Only guests are checked here, and the guest phone only for takeaway, matching the fields
     * initGuestViews shows.
     */
    private void checkGuestsInvalidFields() {
        if (isGuestWantsMakeOrder()) {
            if (getSurname().isEmpty()) {
                showHideWarning(mDeliveryAddressSurnameEt, mSurnameWarningTv, true);
            } else {
                showHideWarning(mDeliveryAddressSurnameEt, mSurnameWarningTv, false);
            }

            if (getEmail().isEmpty()) {
                showHideWarning(mEmailEt, mEmailWarningTv, true);
            } else {
                showHideWarning(mEmailEt, mEmailWarningTv, false);
            }

            if (isWantTakeaway()) {
                if (getGuestPhone().isEmpty()) {
                    showHideWarning(mPhoneEt, mPhoneWarningTv, true);
                } else {
                    showHideWarning(mPhoneEt, mPhoneWarningTv, false);
                }
            }
        }
    }

    /**
     * true shows the warning with a red background; false hides it and returns the field to gray.
     */
    private void showHideWarning(View view, TextView warningTv, boolean isShowed) {
        if (isShowed) {
            setNewViewBackground(view, R.drawable.delivery_zone_base_background_red);
            warningTv.setVisibility(View.VISIBLE);
        } else {
            setNewViewBackground(view, R.drawable.delivery_zone_base_background_gray);
            warningTv.setVisibility(View.GONE);
        }
    }

    /**
     * The address must have passed the zone check. If the cart total is under the delivery
     * minimum, the user is offered takeaway or the menu. Otherwise delivery is flagged and the
     * guest or profile request follows.
     */
    private void checkAddresses() {
        if (isAddressReadyForUse) {
            if (isTotalLessMinDeliveryAmount()) {
                showNewAddressDialog();
            } else {
                getApplication().setWantDelivery(true);
                if (isGuestWantsMakeOrder()) {
                    createGuestUser();
                } else {
                    updateUserProfileAndMakeRequest();
                }
            }
        } else {
            checkInvalidFields();
        }
    }

    /**
     * The takeaway button switches the order flags from delivery to takeaway before opening the
     * new-order screen; the back-to-menu button selects index 1.
     */
    private void showNewAddressDialog() {
        Util.showDialog(getString(R.string.delivery_address_dialog_title), getString(R.string.delivery_address_new_address),
                getMainActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //move to takeaway
                        getApplication().setWantTakeaway(true);
                        getApplication().setWantDelivery(false);
                        getMainActivity().selectFragment(MainActivity.SCREEN_NEW_ORDER);
                    }
                }, getString(R.string.delivery_takeaway_collection), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().selectFragment(1);
                    }
                }, getString(R.string.new_order_back_to_menu));
    }

    /**
     * Runs after a zone check has overwritten the restaurant's delivery minimum with the one for
     * the address. It warns only when the zone minimum is positive and below that new minimum.
     * Example: zone minimum 10, address minimum 15, cart 12, so the dialog appears.
     */
    private void checkThatUserChangeAddress() {
        double deliveryZoneMinAmount = getApplication().getRestaurantBean().getDeliveryZoneMinAmount();
        boolean modeDifferentToZoneBase = deliveryZoneMinAmount > 0 && deliveryZoneMinAmount < getApplication().getRestaurantBean().getDeliveryMinAmount();
        if (modeDifferentToZoneBase && isTotalLessMinDeliveryAmount()) {
            showNewAddressDialog();
        }
    }

    /**
     * Compares in integer cents. Example: a minimum of 12.50 becomes 1250, so a cart of 1200 cents
     * returns true.
     */
    private boolean isTotalLessMinDeliveryAmount() {
        int totalSumCents = PriceUtils.calculateTotalSumCents(PriceUtils.createOrderedMenu(getApplication().getRestaurantMenu()));
        return totalSumCents < Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());

    }

    /**
     * Looks up the saved profile address by text for the family id; the result goes to
     * onCheckingAddressResponseReceived.
     */
    private void checkExistingAddress(String address) {
        subscriptions.add(NetworkService.getInstance(getApplication())
                .getAddressesSearchObservable(getString(R.string.family_id), address)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<UserAddressesBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mDeliveryAddressProgressBar.setVisibility(View.GONE);
                        checkApiCallError(throwable.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<UserAddressesBean> userAddressesBeans) {
                        onCheckingAddressResponseReceived(userAddressesBeans);
                    }
                }));
    }

    /**
     * The address is used only when the search returns exactly one match; any other count clears
     * the field so the user must choose an address.
     */
    private void onCheckingAddressResponseReceived(ArrayList<UserAddressesBean> userAddressesBeans) {
        if (userAddressesBeans.size() == 1) {
            getDetailedAddress(userAddressesBeans.get(0));
        } else {
            //no single match: reset the address input
            mDeliveryAddressProgressBar.setVisibility(View.GONE);
            mDeliveryZoneAddressEt.setText("");
        }
    }

    /**
     * Geocodes the match by its place id. The result is attached to the address bean and stored in
     * the application, so autoFillAddress can reuse it later without a new search. The description
     * is then shown and the zone check started.
     */
    private void getDetailedAddress(UserAddressesBean userAddressesBean) {
        subscriptions.add(NetworkService.getInstance(getContext())
                .getGeocodeDataByPlaceId(userAddressesBean.getPlaceId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GeocodeBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mDeliveryAddressProgressBar.setVisibility(View.GONE);
                        checkApiCallError(throwable.getMessage());
                    }

                    @Override
                    public void onNext(GeocodeBean geocodeBean) {
                        if (geocodeBean != null) {
                            userAddressesBean.setGeocodeBean(geocodeBean);
                            getApplication().setUserAddressesBean(userAddressesBean);

                            mDeliveryZoneAddressEt.setText(userAddressesBean.getDescription());

                            checkDeliveryZone(userAddressesBean);
                        }
                    }
                }));
    }

    /**
     * Checks the trimmed postcode against the current restaurant id; the progress bar is hidden on
     * both success and error before the result is handled.
     */
    private void checkZipCode() {
        if (isAdded()) {
            getMainActivity().showProgressBar();
        }
        subscriptions.add(
                NetworkService.getInstance(getContext())
                        .checkZipCode(getPostcode(), getApplication().getRestaurantBean().getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<CheckZipCodeBean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                if (isAdded()) {
                                    getMainActivity().hideProgressBar();
                                }
                                checkApiCallError(throwable.getMessage());
                            }

                            @Override
                            public void onNext(CheckZipCodeBean checkZipCodeBean) {
                                if (isAdded()) {
                                    getMainActivity().hideProgressBar();
                                }
                                onZipCodeChecked(checkZipCodeBean);
                            }
                        })
        );
    }

    /**
     * Clears the stored delivery name so that the next time this form opens the name comes from
     * the profile again.
     */
    private void gotoNextScreen(int fragmentIndex) {
        getApplication().setDeliveryName(null);
        getMainActivity().selectFragment(fragmentIndex);
    }

    /**
     * Builds the three autocomplete adapters from the saved history, then fills each field from
     * the profile or from values kept in the application.
     */
    private void setupAutoFill() {
        String profileName = ProfileUtils.getProfileName(getActivity());
        String profileAddress = ProfileUtils.getProfileAddress(getActivity());
        String profileFloor = ProfileUtils.getProfileFloor(getActivity());
        String profilePhone = ProfileUtils.getProfilePhone(getActivity());
        String profilePostcode = ProfileUtils.getProfilePostcode(getActivity());
        mDeliveryAddressPostcodeModeEt.setAdapter(new ArrayAdapter<>(getMainActivity(),
                android.R.layout.simple_list_item_1, mHistoryHelper.getAddresses()));
        mDeliveryAddressTelephoneEt.setAdapter(new ArrayAdapter<>(getMainActivity(),
                android.R.layout.simple_list_item_1, mHistoryHelper.getPhones()));
        mDeliveryAddressTelephonePostcodeModeEt.setAdapter(new ArrayAdapter<>(getMainActivity(),
                android.R.layout.simple_list_item_1, mHistoryHelper.getPhones()));
        autoFillName(profileName);
        autoFillPhone(profilePhone);
        autoFillAddress(profileAddress);
        autoFillFloor(profileFloor);
        autoFillPostcode(profilePostcode);
    }

    /**
     * A profile name equal to the string "null" counts as missing. Otherwise a stored delivery
     * name wins over the profile name. Example: profile "Ann" and stored "Bob" gives "Bob";
     * profile "Ann" with nothing stored gives "Ann".
     */
    private void autoFillName(String profileName) {
        if (!profileName.equals("null")) {
            mDeliveryAddressNameEt.setText(profileName);
            if (getApplication().getDeliveryName() != null && !getApplication().getDeliveryName().isEmpty()) {
                mDeliveryAddressNameEt.setText(getApplication().getDeliveryName());
            } else if (!profileName.isEmpty()) {
                mDeliveryAddressNameEt.setText(profileName);
            } else {
                mDeliveryAddressNameEt.setText("");
            }
        } else {
            // No profile name: the kept delivery name, if any (null leaves the field empty).
            mDeliveryAddressNameEt.setText(getApplication().getDeliveryName());
        }
    }

    /**
     * Fills both phone fields, whichever layout is shown. State saving is turned off first so
     * restored state does not replace the profile phone.
     */
    private void autoFillPhone(String profilePhone) {
        if (!Util.isEmptyProfileString(profilePhone)) {
            mDeliveryAddressTelephoneEt.setSaveEnabled(false);
            mDeliveryAddressTelephonePostcodeModeEt.setSaveEnabled(false);
            mDeliveryAddressTelephoneEt.setText(profilePhone);
            mDeliveryAddressTelephonePostcodeModeEt.setText(profilePhone);
        }
    }

    /**
     * In zone mode an address already resolved in the application is shown and checked against the
     * zones directly. Otherwise the profile address text starts the full search, geocode and zone
     * chain. In postcode mode the profile address is copied into both address fields, or both are
     * cleared.
     */
    private void autoFillAddress(String profileAddress) {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            if (getApplication().getUserAddressesBean() != null
                    && !TextUtils.isEmpty(getApplication().getUserAddressesBean().getDescription())) {
                mDeliveryZoneAddressEt.setText(getApplication().getUserAddressesBean().getDescription());
                mDeliveryAddressProgressBar.setVisibility(View.VISIBLE);
                checkDeliveryZone(getApplication().getUserAddressesBean());
            } else if (!Util.isEmptyProfileString(profileAddress)) {
                mDeliveryAddressProgressBar.setVisibility(View.VISIBLE);
                checkExistingAddress(profileAddress);
            }
        } else {
            if (!Util.isEmptyProfileString(profileAddress)) {
                mDeliveryZoneAddressEt.setText(profileAddress);
                mDeliveryAddressPostcodeModeEt.setText(profileAddress);
            } else {
                mDeliveryZoneAddressEt.setText("");
                mDeliveryAddressPostcodeModeEt.setText("");
            }
        }
    }

    /**
     * The string "null" from the profile counts as no floor and leaves the field empty.
     */
    private void autoFillFloor(String profileFloor) {
        if (!profileFloor.equals("null")) {
            mDeliveryAddressFloorEt.setText(profileFloor);
        } else {
            mDeliveryAddressFloorEt.setText("");
        }
    }

    /**
     * Needs a bean that already carries geocode geometry. The request runs on the io scheduler and
     * results come back on the main thread, where the progress bar is hidden.
     */
    private void checkDeliveryZone(UserAddressesBean userAddressesBean) {
        final double lat = userAddressesBean.getGeocodeBean().getGeometry().getLocation().getLat();
        final double lng = userAddressesBean.getGeocodeBean().getGeometry().getLocation().getLng();

        subscriptions.add(
                NetworkService.getInstance(getApplication())
                        .getDeliveryZones(String.valueOf(getApplication().getRestaurantBean().getId()), lat, lng, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DeliveryZoneRadiusBean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                checkApiCallError(throwable.getMessage());
                            }

                            @Override
                            public void onNext(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
                                mDeliveryAddressProgressBar.setVisibility(View.GONE);
                                onDeliveryZonesDataReceived(deliveryZoneRadiusBean);
                            }
                        })
        );
    }

    /**
     * Error codes 1000 and 2000 are taken as rejection and any other code as acceptance. On
     * acceptance the fee and the address's minimum amount are stored before
     * checkThatUserChangeAddress runs, because that check reads the new minimum.
     */
    private void onDeliveryZonesDataReceived(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
        if (deliveryZoneRadiusBean.getErrorCode() != 1000
                && deliveryZoneRadiusBean.getErrorCode() != 2000) {
            isAddressReadyForUse = true;

            getApplication().setDeliveryFee(deliveryZoneRadiusBean.getAddressResponse().getPrice());
            getApplication().getRestaurantBean().setDeliveryMinAmount(deliveryZoneRadiusBean.getAddressResponse().getDeliveryMinAmount());
            checkThatUserChangeAddress();

            mDeliveryAddressCheckedIcon.setVisibility(View.VISIBLE);
            mDeliveryAddressCheckedIcon.setImageResource(R.drawable.ic_check_address);
            setNewViewBackground(mDeliveryZoneAddressEt, R.drawable.delivery_zone_base_background_green);
            mWarningLl.setVisibility(View.GONE);

            AnalyticsHelper.getInstance(getContext()).logEvent("Address correct", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address correct");
        } else {
            // Rejected: zone validation stays blocked, the field turns red and the warning shows
            // the distances.
            isAddressReadyForUse = false;

            Log.d(TAG, "onDeliveryZonesDataReceived: " + deliveryZoneRadiusBean.getAddressResponse().getDistance());

            mDeliveryAddressCheckedIcon.setVisibility(View.VISIBLE);
            mDeliveryAddressCheckedIcon.setImageResource(R.drawable.ic_block_address);
            setNewViewBackground(mDeliveryZoneAddressEt, R.drawable.delivery_zone_base_background_red);
            setupWarningMessageData(deliveryZoneRadiusBean);
            mWarningLl.setVisibility(View.VISIBLE);

            AnalyticsHelper.getInstance(getContext()).logEvent("Address incorrect", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address incorrect");
        }
    }

    /**
     * Formats the maximum and display distances from the response into the two warning lines.
     */
    private void setupWarningMessageData(DeliveryZoneRadiusBean deliveryZoneRadiusBean) {
        mDeliveryAddressMaximumDistance.setText(getString(R.string.delivery_address_maximum_distance_message, deliveryZoneRadiusBean.getAddressResponse().getMaximumDistance()));
        mDeliveryAddressYourDistance.setText(getString(R.string.delivery_address_your_distance_message, deliveryZoneRadiusBean.getAddressResponse().getDisplayDistance()));
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's, so the
     * four paddings are saved and put back.
     */
    private void setNewViewBackground(View view, int resId) {
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingTop = view.getPaddingTop();
        view.setBackgroundResource(resId);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Postcode priority: first the delivery-areas postcode, then the saved delivery postcode, then
     * the profile postcode. If all are empty the field is left as it is. Example: an empty areas
     * value and a saved "AB1" fill in "AB1".
     */
    private void autoFillPostcode(String profilePostcode) {
        if (!TextUtils.isEmpty(getApplication().getDeliveryAreasPostCode())) {
            setPostcode(getApplication().getDeliveryAreasPostCode());
        } else if (!TextUtils.isEmpty(getApplication().getDeliveryPostcode())) {
            setPostcode(getApplication().getDeliveryPostcode());
        } else if (!Util.isEmptyProfileString(profilePostcode)) {
            setPostcode(profilePostcode);
        }
    }

    /**
     * Because && short-circuits, a guest who has not answered is not checked field by field here.
     */
    private boolean fieldsValidated() {
        // Guests must answer the yes/no question first. isUserSelectedYesNo also shows the radio
        // error as a side effect. Without an answer a guest's fields are not valid.
        if (isGuestWantsMakeOrder()) {
            if (getApplication().isWantDelivery()) {
                return isUserSelectedYesNo() && checkGuestDeliveryFields();
            } else {
                return isUserSelectedYesNo() && checkGuestBaseFields();
            }
        } else if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            // Non-guest zone mode also needs an address accepted by the zone check, not just a
            // non-empty field.
            return isAddressReadyForUse &&
                    !getName().trim().isEmpty() &&
                    !getTelephone().trim().isEmpty() &&
                    !getAddress().trim().isEmpty();
        } else {
            // Non-guest postcode mode needs a postcode instead; no server check has run yet at
            // this point.
            return !getName().trim().isEmpty() &&
                    !getTelephone().trim().isEmpty() &&
                    !getAddress().trim().isEmpty() &&
                    !getPostcode().trim().isEmpty();
        }
    }

    private boolean isUserSelectedYesNo() {
        // View.NO_ID is RadioGroup's value for "no button checked". An empty error string still
        // shows the error icon on both buttons.
        if (mYesNoRg.getCheckedRadioButtonId() == View.NO_ID) {
            radioGroupWarningTv.setVisibility(View.VISIBLE);
            mYesRg.setError("");
            mNoRg.setError("");
        } else {
            hideRadioGroupError();
        }
        return mYesNoRg.getCheckedRadioButtonId() != View.NO_ID;
    }

    /**
     * Passing null removes the error icons that isUserSelectedYesNo set.
     */
    private void hideRadioGroupError() {
        radioGroupWarningTv.setVisibility(View.GONE);
        mYesRg.setError(null);
        mNoRg.setError(null);
    }

    /**
     * The phone is read through getTelephone, so a takeaway guest's own phone field and a delivery
     * guest's layout phone field are each checked where they apply.
     */
    private boolean checkGuestBaseFields() {
        return !getName().trim().isEmpty() && !getSurname().trim().isEmpty() &&
                !getEmail().trim().isEmpty() && !getTelephone().trim().isEmpty();
    }

    /**
     * Adds the address to the base guest checks, plus zone acceptance in zone mode or a postcode
     * in postcode mode.
     */
    private boolean checkGuestDeliveryFields() {
        if (DeliveryUtils.isZoneBaseDeliveryMode(deliveryMode)) {
            return checkGuestBaseFields() && isAddressReadyForUse &&
                    !getAddress().trim().isEmpty();
        } else {
            return checkGuestBaseFields() && !getAddress().trim().isEmpty() && !getPostcode().trim().isEmpty();
        }
    }

    /**
     * Leaving the form flags the overview screen and returns to the new-order screen. For guests
     * it also deletes the stored user data and clears the guest flag.
     */
    @Override
    public void onBackButtonPressed() {
        getApplication().setNeedShowOverviewScreen(true);
        if (isGuestWantsMakeOrder()) {
            ProfileUtils.deleteUserData(getContext());
            getApplication().setGuestWantsMakeOrder(false);
        }
        getMainActivity().selectFragment(MainActivity.SCREEN_NEW_ORDER);
    }

    /**
     * Unbinds the views so they are not used after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sendCrashliticLog(TAG + " onDestroyView called");
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Moves on only when the response says the update succeeded; otherwise the connection error
     * dialog is shown.
     */
    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        if (response.isResultIsOK()) {
            gotoNextScreen(MainActivity.SCREEN_NEW_ORDER);
        } else {
            showErrorUpdateUserDialog();
        }
    }

    /**
     * The same dialog as elsewhere, with an added parameter that tints it with the customization
     * colour.
     */
    private void showErrorUpdateUserDialog() {
        Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.dilog_connection_error_msg),
                getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null, AppCustomizationUtils.getTopCustomizationColor(getContext(), getApplication().getAppCustomizationBean()));
    }

    /**
     * A valid postcode clears the delivery-areas postcode so autofill stops offering it. The guest
     * or profile request starts, and then the fee from the response and the delivery flag are
     * stored. An invalid postcode sends the user to index 18.
     */
    private void onZipCodeChecked(CheckZipCodeBean checkZipCodeBean) {
        if (checkZipCodeBean.isValid()) {
            AnalyticsHelper.getInstance(getContext()).logEvent("Address correct", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address correct");

            getApplication().setDeliveryAreasPostCode(null);
            if (isGuestWantsMakeOrder()) {
                createGuestUser();
            } else {
                updateUserProfileAndMakeRequest();
            }
            getApplication().setDeliveryFee(checkZipCodeBean.getPrice());
            getApplication().setWantDelivery(true);
        } else {
            AnalyticsHelper.getInstance(getContext()).logEvent("Address incorrect", null);
            MixpanelHelper.getInstance(getContext()).logEventWithoutProps("Address incorrect");
            gotoNextScreen(18);
        }
    }

    /**
     * Saves the entered data to the application and the history every time. A server update is
     * sent only when ProfileUtils reports that something changed; otherwise the user moves
     * straight to the new-order screen.
     */
    private void updateUserProfileAndMakeRequest() {
        String name = getName();
        String postcode = getPostcode();
        String address = getAddress();
        String phone = getTelephone();
        String floor = getFloor();
        OptInOptionBean optIn = ProfileUtils.getOptInData(getContext());
        saveUserData(phone, address, postcode);
        if (ProfileUtils.needUpdateData(getApplication(), phone, address, postcode, floor)) {
            // The opt-in data comes from stored profile settings, not from the yes/no buttons.
            UserBean userBean = new UserBean(name, postcode, address, floor, phone, optIn);
            subscriptions.add(NetworkService.getInstance(getContext())
                    .updateUserInfo(userBean)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UpdateUserInfoResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            showErrorUpdateUserDialog();
                        }

                        @Override
                        public void onNext(UpdateUserInfoResponse updateUserInfoResponse) {
                            onUserInfoUpdated(updateUserInfoResponse);
                        }
                    })
            );
        } else {
            gotoNextScreen(MainActivity.SCREEN_NEW_ORDER);
        }
    }

    /**
     * History entries are trimmed and the history file is rewritten on each save.
     */
    private void saveUserData(String phone, String address, String postcode) {
        getApplication().setDeliveryPostcode(postcode);
        getApplication().setDeliveryAddress(address);
        getApplication().setDeliveryTelephone(phone);
        mHistoryHelper.addToHistory(address.trim(), phone.trim());
        mHistoryHelper.saveToFile(getActivity());
    }

    /**
     * Unchecks both buttons, so a guest must answer the yes/no question again after the fragment
     * has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        mYesRg.setChecked(false);
        mNoRg.setChecked(false);
    }

    /**
     * Applies the character filter to the zone-layout telephone and address fields.
     */
    private void addCharFilters() {
        mDeliveryAddressTelephoneEt.setFilters(new InputFilter[]{filter});
        mDeliveryZoneAddressEt.setFilters(new InputFilter[]{filter});
    }

    /**
     * Returning "" drops the inserted text and returning null keeps it. The test is
     * String.contains on the whole inserted chunk, so a single typed character is dropped when it
     * appears in the list, and a longer insertion only when the same run appears in it.
     */
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source != null && "\"~#^|$%*!@':;?{}=!$^'×÷<>{}€£¥₩%~`¤♡♥_|《》¡¿°•○●□■◇◆♧♣▲▼▶◀↑↓←→☆★▪".contains(source)) {
                return "";
            }
            return null;
        }
    };

    /**
     * Opens an AutoCompleteTextView's full suggestion list when the field gets focus while empty.
     */
    private static class OnEditTextFocused implements View.OnFocusChangeListener, TextWatcher {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The cast ties this listener to AutoCompleteTextView fields.
            AutoCompleteTextView editText = (AutoCompleteTextView) view;
            if (editText.getText().length() == 0) {
                editText.showDropDown();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
