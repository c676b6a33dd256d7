/*
 * Checks the delivery contact form by building a two-kebab delivery basket, opening screen 12 as a
 * guest and filling every field through openAndFill. Outcomes are read from three places: the
 * fragment then in the container, the server's users list through guestExists, and the profile
 * saved by ProfileUtils. Each test starts the server itself in setUp. The zone-mode case edits the
 * restaurant bean held by the app singleton before reopening the form.
 */
package com.jalnetro.jalnetro;

import android.view.View;
import android.widget.RadioGroup;

import com.google.gson.JsonElement;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.ContactInformationFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ProfileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.OrderingServer;

import static com.jalnetro.jalnetro.TestScreens.click;
import static com.jalnetro.jalnetro.TestScreens.shown;
import static com.jalnetro.jalnetro.TestScreens.type;
import static com.jalnetro.jalnetro.TestScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The guest's contact form for a delivery (screen 12), reached from the basket. */
@RunWith(RobolectricTestRunner.class)
public class ContactFormTest {
    private final IWaiterApplication app = IWaiterApplication.getInstance();
    private OrderingServer server;
    private MainActivity activity;
    private View form;

    @Rule
    public final TestScreens.NoonClock clock = new TestScreens.NoonClock();

    @Before
    public void setUp() {
        // Started per test; guestExists reads its data.
        server = TestServer.start();
        activity = TestScreens.basket(2, 0, true);
        app.setGuestWantsMakeOrder(true);
        app.setNeedShowOverviewScreen(false);
    }

    /**
     * Reopens screen 12 on every call, so a test can call it again to reset the form between
     * cases. The last step answers the yes/no question with yes.
     */
    private void openAndFill(String email, String postcode) {
        TestScreens.show(activity, 12);
        form = activity.findViewById(R.id.fragment_container);
        type(form, R.id.delivery_address_name_et, "Ann");
        type(form, R.id.delivery_address_surname_et, "Lee");
        type(form, R.id.email_et, email);
        type(form, R.id.delivery_address_telephone_postcode_mode_et, "07700900123");
        type(form, R.id.delivery_address_address_postcode_mode_et, "12 Park Row");
        type(form, R.id.delivery_address_postcode_et, postcode);
        click(form, R.id.yes_rg);
    }

    /**
     * Linear scan of the server's users for an exact, case-sensitive email match.
     */
    private boolean guestExists(String email) {
        for (JsonElement user : server.data().getAsJsonArray("users")) {
            if (email.equals(user.getAsJsonObject().get("email").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void filledFormCreatesTheGuestAndGoesOnToTheBasket() {
        // A nanoTime suffix gives each run a new address, so guestExists finds a guest this test
        // created.
        String email = "guest" + System.nanoTime() + "@mail.example";
        openAndFill(email, "LS2 3AX");
        click(form, R.id.delivery_address_validate_tv);
        assertTrue(until(() -> TestScreens.current(activity) instanceof NewOrderFragment));
        assertTrue(guestExists(email));
        // A saved profile carries the server's token, which starts with "tok-".
        assertTrue(ProfileUtils.getProfileToken(activity).startsWith("tok-"));
        assertEquals("Ann", ProfileUtils.getProfileName(activity));
        assertEquals("07700900123", ProfileUtils.getProfilePhone(activity));
        assertEquals(2.0, app.getDeliveryFee(), 0);
    }

    @Test
    public void missingAnswersAreFlagged() {
        // Unanswered, a guest still needs the surname and email that a signed-in user does not.
        openAndFill("", "LS2 3AX");
        ((RadioGroup) form.findViewById(R.id.yes_no_rg)).clearCheck();
        type(form, R.id.delivery_address_surname_et, "");
        click(form, R.id.delivery_address_validate_tv);
        assertEquals("Please fill in all the required fields.", TestScreens.dialogMessage());

        // The family's postcode mode: the yes/no question unanswered and the phone empty.
        openAndFill("ann@mail.example", "LS2 3AX");
        ((RadioGroup) form.findViewById(R.id.yes_no_rg)).clearCheck();
        type(form, R.id.delivery_address_telephone_postcode_mode_et, "");
        click(form, R.id.delivery_address_validate_tv);
        assertTrue(shown(form, R.id.radio_group_warning_tv));
        assertEquals("Please fill in all the required fields.", TestScreens.dialogMessage());

        // Zone mode flags each empty field: here the surname and the address.
        app.getRestaurantBean().setDeliveryPriceModeId(2);
        openAndFill("ann@mail.example", "");
        type(form, R.id.delivery_address_surname_et, "");
        // Zone mode reads a different telephone field from the postcode mode, so it is filled
        // here.
        type(form, R.id.delivery_address_telephone_et, "07700900123");
        click(form, R.id.delivery_address_validate_tv);
        assertTrue(shown(form, R.id.surname_warning_tv));
        assertTrue(shown(form, R.id.address_warning_tv));
        assertFalse(shown(form, R.id.name_warning_tv));
        assertFalse(shown(form, R.id.email_warning_tv));
        assertFalse(shown(form, R.id.telephone_warning_tv));
        assertTrue(TestScreens.current(activity) instanceof ContactInformationFragment);
        // The failed checks create no guest on the server.
        assertFalse(guestExists("ann@mail.example"));
    }

    @Test
    public void emailThatExistsShowsItsDialog() {
        openAndFill("demo.user@mail.example", "LS2 3AX");
        click(form, R.id.delivery_address_validate_tv);
        String message = activity.getString(R.string.contact_info_existed_email);
        // The server's answer arrives asynchronously, so the dialog is polled for rather than read
        // once.
        assertTrue(until(() -> message.equals(TestScreens.dialogMessage())));
        assertTrue(TestScreens.current(activity) instanceof ContactInformationFragment);
        // The token reads back as the text "null": no profile was saved.
        assertEquals("null", ProfileUtils.getProfileToken(activity));
    }

    @Test
    public void postcodeTheRestaurantDoesNotServeGoesToScreen18() {
        app.setDeliveryName("Ann");
        String email = "guest" + System.nanoTime() + "@mail.example";
        openAndFill(email, "HG2 0DJ");
        click(form, R.id.delivery_address_validate_tv);
        // The form hands on to screen 18, which forgets the name kept for the other screens.
        assertTrue(until(() -> app.getDeliveryName() == null));
        assertFalse(guestExists(email));
        assertEquals("null", ProfileUtils.getProfileToken(activity));
        // No guest, no saved token, no delivery fee and no dialog: the unserved postcode stops the
        // order before anything is stored.
        assertEquals(0.0, app.getDeliveryFee(), 0);
        assertNull(TestScreens.dialogMessage());
    }
}
