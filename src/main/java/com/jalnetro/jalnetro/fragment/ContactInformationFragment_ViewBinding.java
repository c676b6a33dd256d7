/*
 * Assigns each view field of ContactInformationFragment from a supplied root view and clears the
 * fields again in unbind. The constructor finds each view by id with Utils.findRequiredViewAsType,
 * which throws if the id is absent or the view is not of the requested class. The layout passed as
 * source must therefore contain all of these views. unbind nulls the same fields in the same order
 * and rejects a second call. This class writes the fields directly from the same package, so none
 * of them can be private in the fragment.
 */
package com.jalnetro.jalnetro.fragment;

import android.view.View;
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

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.views.CustomTextView;

public class ContactInformationFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; unbind sets this to null, which is how a repeated unbind
   * is detected.
   */
  private ContactInformationFragment target;

  /**
   * Only a two-argument form exists, because a fragment has no window of its own; the caller
   * supplies the root view, and every lookup below is limited to it.
   */
  public ContactInformationFragment_ViewBinding(ContactInformationFragment target, View source) {
    this.target = target;

    // The quoted text names the field in the exception message when a lookup fails; it has no
    // effect on a successful bind.
    target.mDeliveryAddressTitleTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_title_tv, "field 'mDeliveryAddressTitleTv'", TextView.class);
    target.mDeliveryAddressNameTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_name_tv, "field 'mDeliveryAddressNameTv'", TextView.class);
    // The name input is bound as an EditText, next to its label and the mNameWarningTv warning
    // that follows.
    target.mDeliveryAddressNameEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_name_et, "field 'mDeliveryAddressNameEt'", EditText.class);
    target.mNameWarningTv = Utils.findRequiredViewAsType(source, R.id.name_warning_tv, "field 'mNameWarningTv'", TextView.class);
    target.mDeliveryAddressAddressTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_tv, "field 'mDeliveryAddressAddressTv'", TextView.class);
    target.mDeliveryAddressCheckedIcon = Utils.findRequiredViewAsType(source, R.id.delivery_address_checked_icon, "field 'mDeliveryAddressCheckedIcon'", ImageView.class);
    // Bound as a TextView despite the Et suffix, so the fragment's field must be typed TextView or
    // one of its supertypes.
    target.mDeliveryZoneAddressEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_et, "field 'mDeliveryZoneAddressEt'", TextView.class);
    target.mAddressWarningTv = Utils.findRequiredViewAsType(source, R.id.address_warning_tv, "field 'mAddressWarningTv'", TextView.class);
    target.mDeliveryAddressFloorLabelTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_floor_tv, "field 'mDeliveryAddressFloorLabelTv'", TextView.class);
    target.mDeliveryAddressFloorEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_floor_et, "field 'mDeliveryAddressFloorEt'", EditText.class);
    target.mDeliveryAddressTelephoneLabelTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_tv, "field 'mDeliveryAddressTelephoneLabelTv'", TextView.class);
    // The telephone input is an AutoCompleteTextView, as are the postcode-mode inputs below;
    // because AutoCompleteTextView extends EditText, a field typed EditText would also accept it.
    target.mDeliveryAddressTelephoneEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_et, "field 'mDeliveryAddressTelephoneEt'", AutoCompleteTextView.class);
    target.mTelephoneWarningTv = Utils.findRequiredViewAsType(source, R.id.telephone_warning_tv, "field 'mTelephoneWarningTv'", TextView.class);
    target.mAddressFarAwayWarning = Utils.findRequiredViewAsType(source, R.id.address_far_away_warning, "field 'mAddressFarAwayWarning'", TextView.class);
    target.mDeliveryAddressMaximumDistance = Utils.findRequiredViewAsType(source, R.id.delivery_address_maximum_distance, "field 'mDeliveryAddressMaximumDistance'", TextView.class);
    target.mDeliveryAddressYourDistance = Utils.findRequiredViewAsType(source, R.id.delivery_address_your_distance, "field 'mDeliveryAddressYourDistance'", TextView.class);
    target.mWarningMessageOpenClose = Utils.findRequiredViewAsType(source, R.id.warning_message_open_close, "field 'mWarningMessageOpenClose'", ImageView.class);
    // Unlike most lookups here, these two ids are read from com.jalnetro.freshkbho.R, so they must
    // be defined in that class.
    target.mDistanceInfoLL = Utils.findRequiredViewAsType(source, com.jalnetro.freshkbho.R.id.distanceInfoLL, "field 'mDistanceInfoLL'", LinearLayout.class);
    target.mWarningLl = Utils.findRequiredViewAsType(source, com.jalnetro.freshkbho.R.id.warningLl, "field 'mWarningLl'", LinearLayout.class);
    target.mZoneBaseLl = Utils.findRequiredViewAsType(source, R.id.zoneBaseLl, "field 'mZoneBaseLl'", LinearLayout.class);
    // From here to mPostcodeBaseLl, the lookups cover the postcode-mode labels, inputs and
    // containers. These are required just like the zone-base views above, so the layout must
    // contain both sets whichever one the fragment shows.
    target.mDeliveryAddressAddressPostcodeModeTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_postcode_mode_tv, "field 'mDeliveryAddressAddressPostcodeModeTv'", TextView.class);
    target.mDeliveryAddressPostcodeModeEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_address_postcode_mode_et, "field 'mDeliveryAddressPostcodeModeEt'", AutoCompleteTextView.class);
    target.mAddressPostcodeModeLl = Utils.findRequiredViewAsType(source, R.id.addressPostcodeModeLl, "field 'mAddressPostcodeModeLl'", LinearLayout.class);
    target.mDeliveryAddressPostcodeTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_postcode_tv, "field 'mDeliveryAddressPostcodeTv'", TextView.class);
    target.mDeliveryAddressPostcodeEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_postcode_et, "field 'mDeliveryAddressPostcodeEt'", EditText.class);
    target.mDeliveryAddressTelephonePostcodeModeTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_postcode_mode_tv, "field 'mDeliveryAddressTelephonePostcodeModeTv'", TextView.class);
    target.mDeliveryAddressTelephonePostcodeModeEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_telephone_postcode_mode_et, "field 'mDeliveryAddressTelephonePostcodeModeEt'", AutoCompleteTextView.class);
    target.mPostcodeBaseLl = Utils.findRequiredViewAsType(source, R.id.postcodeBaseLl, "field 'mPostcodeBaseLl'", LinearLayout.class);
    target.mDeliveryAddressProgressBar = Utils.findRequiredViewAsType(source, R.id.delivery_address_progress_bar, "field 'mDeliveryAddressProgressBar'", ProgressBar.class);
    // Looked up as a Button; since Button extends TextView, a field typed either Button or
    // TextView accepts it.
    target.mDeliveryAddressValidateTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_validate_tv, "field 'mDeliveryAddressValidateTv'", Button.class);
    // The surname, email and phone groups each bind a container, a label, an input and a warning
    // view, all required.
    target.mSurnameLl = Utils.findRequiredViewAsType(source, R.id.surnameLl, "field 'mSurnameLl'", LinearLayout.class);
    target.mDeliveryAddressSurnameTv = Utils.findRequiredViewAsType(source, R.id.delivery_address_surname_tv, "field 'mDeliveryAddressSurnameTv'", TextView.class);
    target.mDeliveryAddressSurnameEt = Utils.findRequiredViewAsType(source, R.id.delivery_address_surname_et, "field 'mDeliveryAddressSurnameEt'", EditText.class);
    target.mSurnameWarningTv = Utils.findRequiredViewAsType(source, R.id.surname_warning_tv, "field 'mSurnameWarningTv'", TextView.class);
    target.mEmailTv = Utils.findRequiredViewAsType(source, R.id.email_tv, "field 'mEmailTv'", TextView.class);
    target.mEmailEt = Utils.findRequiredViewAsType(source, R.id.email_et, "field 'mEmailEt'", EditText.class);
    target.mEmailWarningTv = Utils.findRequiredViewAsType(source, R.id.email_warning_tv, "field 'mEmailWarningTv'", TextView.class);
    target.mEmailLl = Utils.findRequiredViewAsType(source, R.id.emailLl, "field 'mEmailLl'", LinearLayout.class);
    target.mPhoneTv = Utils.findRequiredViewAsType(source, R.id.phone_tv, "field 'mPhoneTv'", TextView.class);
    target.mPhoneEt = Utils.findRequiredViewAsType(source, R.id.phone_et, "field 'mPhoneEt'", EditText.class);
    target.mPhoneWarningTv = Utils.findRequiredViewAsType(source, R.id.phone_warning_tv, "field 'mPhoneWarningTv'", TextView.class);
    target.mPhoneLl = Utils.findRequiredViewAsType(source, R.id.phoneLl, "field 'mPhoneLl'", LinearLayout.class);
    // The yes and no options are RadioButtons and mYesNoRg is a RadioGroup; each is found by its
    // own id, so this code does not check how they are nested.
    target.mYesRg = Utils.findRequiredViewAsType(source, R.id.yes_rg, "field 'mYesRg'", RadioButton.class);
    target.mNoRg = Utils.findRequiredViewAsType(source, R.id.no_rg, "field 'mNoRg'", RadioButton.class);
    target.mYesNoRg = Utils.findRequiredViewAsType(source, R.id.yes_no_rg, "field 'mYesNoRg'", RadioGroup.class);
    target.mWishHearNewsLl = Utils.findRequiredViewAsType(source, R.id.wish_hear_news_ll, "field 'mWishHearNewsLl'", LinearLayout.class);
    // Requires the views.CustomTextView class, so a plain TextView with this id in the layout
    // makes the bind throw.
    target.mPlacingOrderAcceptTv = Utils.findRequiredViewAsType(source, R.id.placing_order_accept_tv, "field 'mPlacingOrderAcceptTv'", CustomTextView.class);
    target.unsubscribeInfoView = Utils.findRequiredViewAsType(source, R.id.unsubscribe_info_view, "field 'unsubscribeInfoView'", LinearLayout.class);
    target.mGotItRl = Utils.findRequiredViewAsType(source, R.id.got_it_rl, "field 'mGotItRl'", RelativeLayout.class);
    target.mYouCanUnsubscribeTv = Utils.findRequiredViewAsType(source, R.id.you_can_unsubscribe_tv, "field 'mYouCanUnsubscribeTv'", CustomTextView.class);
    // Last lookup; adding a field means adding a lookup here and a matching null assignment in
    // unbind.
    target.radioGroupWarningTv = Utils.findRequiredViewAsType(source, R.id.radio_group_warning_tv, "field 'radioGroupWarningTv'", CustomTextView.class);
  }

  /**
   * Releases the fragment's references to the bound views; fragment code that reads these fields
   * afterwards gets null.
   */
  @Override
  public void unbind() {
    ContactInformationFragment target = this.target;
    // Rejects a second call, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared in the same order the constructor assigns them, which makes it easy to
    // check that the two lists still match.
    target.mDeliveryAddressTitleTv = null;
    target.mDeliveryAddressNameTv = null;
    target.mDeliveryAddressNameEt = null;
    target.mNameWarningTv = null;
    target.mDeliveryAddressAddressTv = null;
    target.mDeliveryAddressCheckedIcon = null;
    target.mDeliveryZoneAddressEt = null;
    target.mAddressWarningTv = null;
    target.mDeliveryAddressFloorLabelTv = null;
    target.mDeliveryAddressFloorEt = null;
    target.mDeliveryAddressTelephoneLabelTv = null;
    target.mDeliveryAddressTelephoneEt = null;
    target.mTelephoneWarningTv = null;
    target.mAddressFarAwayWarning = null;
    target.mDeliveryAddressMaximumDistance = null;
    target.mDeliveryAddressYourDistance = null;
    target.mWarningMessageOpenClose = null;
    target.mDistanceInfoLL = null;
    target.mWarningLl = null;
    target.mZoneBaseLl = null;
    target.mDeliveryAddressAddressPostcodeModeTv = null;
    target.mDeliveryAddressPostcodeModeEt = null;
    target.mAddressPostcodeModeLl = null;
    target.mDeliveryAddressPostcodeTv = null;
    target.mDeliveryAddressPostcodeEt = null;
    target.mDeliveryAddressTelephonePostcodeModeTv = null;
    target.mDeliveryAddressTelephonePostcodeModeEt = null;
    target.mPostcodeBaseLl = null;
    target.mDeliveryAddressProgressBar = null;
    target.mDeliveryAddressValidateTv = null;
    target.mSurnameLl = null;
    target.mDeliveryAddressSurnameTv = null;
    target.mDeliveryAddressSurnameEt = null;
    target.mSurnameWarningTv = null;
    target.mEmailTv = null;
    target.mEmailEt = null;
    target.mEmailWarningTv = null;
    target.mEmailLl = null;
    target.mPhoneTv = null;
    target.mPhoneEt = null;
    target.mPhoneWarningTv = null;
    target.mPhoneLl = null;
    target.mYesRg = null;
    target.mNoRg = null;
    target.mYesNoRg = null;
    target.mWishHearNewsLl = null;
    target.mPlacingOrderAcceptTv = null;
    target.unsubscribeInfoView = null;
    target.mGotItRl = null;
    target.mYouCanUnsubscribeTv = null;
    // Last field cleared; once unbind returns, the fragment holds none of the views bound above.
    target.radioGroupWarningTv = null;
  }
}
