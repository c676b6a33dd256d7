package com.jalnetro.jalnetro.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.TimeUtilsKt;
import com.jalnetro.jalnetro.other.Util;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's screens: the shared state, the container activity and the helpers they share.
 */
public class BaseFragment extends Fragment {
    /**
     * Cleared rather than unsubscribed in onDestroyView, so the same set can take the requests of
     * the next view.
     */
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    public IWaiterApplication getApplication() {
        return IWaiterApplication.getInstance();
    }

    /** The container activity, or null while this screen is not attached to it. */
    public MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    /**
     * After the app state was lost (the process was restarted on this screen) there is no chosen
     * restaurant: the loss is logged and the user is taken back to the home screen.
     */
    public void checkRestaurantBean(String tag) {
        if (getApplication().getRestaurantBean() == null) {
            sendCrashliticLog(tag + ": no restaurant chosen, back to the home screen");
            // Null once detached; then only the log line is written.
            if (getMainActivity() != null) {
                getMainActivity().selectFragment(MainActivity.SCREEN_HOME);
            }
        }
    }

    public void sendCrashliticLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void closeKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // Without a focused view the fragment's root is passed, and that root is null after
        // onDestroyView.
        Util.hideKeyboard(activity, focused != null ? focused : getView());
    }

    /** Shows the connection error dialog; the given detail goes to the log only. */
    public void checkApiCallError(String message) {
        IWLogs.e(getClass().getSimpleName(), "API call failed: " + message);
        // getString needs an attached fragment and the dialog needs an activity, so an error
        // arriving after the screen has gone is only logged.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.dilog_connection_error_msg),
                getActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    public void openLink(String url) {
        if (!isAdded() || url == null) {
            return;
        }
        try {
            // Throws ActivityNotFoundException when no installed app handles the URI; that is
            // logged and the screen stays.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            IWLogs.e(getClass().getSimpleName(), "No app opens " + url);
        }
    }

    /** Milliseconds since local midnight. */
    public int getCurrentTimeMils() {
        return TimeUtilsKt.currentTimeInMills();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscriptions != null) {
            // Unsubscribes every pending request so no callback reaches the destroyed views.
            // Unlike unsubscribe(), it leaves the set usable.
            subscriptions.clear();
        }
    }
}
