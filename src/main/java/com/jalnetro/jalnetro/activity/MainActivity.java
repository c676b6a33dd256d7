/*
 * Shows one screen fragment at a time in fragment_container. onCreate binds the toolbar and
 * progress bar and shows the home screen only on a fresh start. selectFragment maps a screen
 * constant to a new fragment and records the index. It then hides the progress bar, sets the
 * toolbar's visibility and swaps every fragment for the new one. A back press goes to the shown
 * fragment when it implements OnBackButtonPressedListener, and to the default handling otherwise.
 */
package com.jalnetro.jalnetro.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.fragment.ContactInformationFragment;
import com.jalnetro.jalnetro.fragment.DeliveryCollectionFirstFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.IWaiterApplication;

/**
 * The container the screens live in. It opens on the home screen; screens switch by index through
 * {@link #selectFragment(int)}.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The indexes are not contiguous. selectFragment handles only these five values; any other
     * value returns before any state changes.
     */
    public static final int SCREEN_RESTAURANT_LIST = 0;
    public static final int SCREEN_NEW_ORDER = 5;
    public static final int SCREEN_CONTACT_INFO = 12;
    public static final int SCREEN_UPDATE = 17;
    public static final int SCREEN_HOME = 23;

    private Toolbar toolbar;
    private View progressBar;
    /**
     * Starts at home to match the screen onCreate shows first. selectFragment and
     * setCurrentFragmentIndex write it.
     */
    private int currentFragmentIndex = SCREEN_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.main_progress_bar);
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the earlier fragments itself, so adding home
        // again would put a second screen over them.
        if (savedInstanceState == null) {
            selectFragment(SCREEN_HOME);
        }
    }

    /**
     * Replaces the current screen with the one of this index. Indexes of screens this app does not
     * hold leave the current screen as it is.
     */
    public void selectFragment(int index) {
        Fragment fragment;
        switch (index) {
            case SCREEN_RESTAURANT_LIST:
                fragment = SelectRestaurantFragment.newInstance();
                break;
            case SCREEN_NEW_ORDER:
                fragment = NewOrderFragment.newInstance();
                break;
            case SCREEN_CONTACT_INFO:
                fragment = ContactInformationFragment.newInstance();
                break;
            case SCREEN_UPDATE:
                fragment = UpdateFragment.Companion.newInstance();
                break;
            case SCREEN_HOME:
                fragment = DeliveryCollectionFirstFragment.Companion.newInstance();
                break;
            default:
                return;
        }
        FragmentManager manager = getSupportFragmentManager();
        // A destroyed manager cannot run transactions, so returning here leaves the index, toolbar
        // and progress bar unchanged.
        if (manager.isDestroyed()) {
            return;
        }
        currentFragmentIndex = index;
        hideProgressBar();
        // Home and the restaurant list show without the toolbar; every other screen shows it.
        if (index == SCREEN_HOME || index == SCREEN_RESTAURANT_LIST) {
            hideToolbar();
        } else {
            showToolbar();
        }
        // Every fragment goes, also an inline one (the payment picker) whose container leaves with
        // its screen.
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment old : manager.getFragments()) {
            transaction.remove(old);
        }
        // commitAllowingStateLoss still switches screens after the activity's state is saved, but
        // such a switch can be lost when that state is restored.
        transaction.add(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Changes only the recorded index; no fragment, toolbar or progress bar changes.
     */
    public void setCurrentFragmentIndex(int index) {
        currentFragmentIndex = index;
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /** Leaves the shared state as on a fresh start, so the next launch begins clean. */
    public void clearAllDataFromApplication() {
        IWaiterApplication.getInstance().clearData();
    }

    @Override
    public void onBackPressed() {
        // Only the fragment in fragment_container is asked. When it implements the listener, the
        // activity's default back handling does not run at all.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof OnBackButtonPressedListener) {
            ((OnBackButtonPressedListener) current).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }
}
