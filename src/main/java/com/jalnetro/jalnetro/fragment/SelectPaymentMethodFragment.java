/*
 * Loads the payment methods for one order from the server and lists each as a row with its name
 * and fee inside the checkout layout. The order travels in the fragment arguments, is read back in
 * onCreateView and posted through NetworkService. The answer comes back on the main thread, where
 * the rows are built and the listener is told. The host's progress bar is shown before the request
 * and hidden on either outcome.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.PaymentMethodsListener;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The payment methods of the order with the fee each one adds, shown inside the checkout. It tells
 * its listener when the methods are loaded and when the user cancels.
 */
public class SelectPaymentMethodFragment extends BaseFragment {
    private static final String ARG_ORDER_INFO = "order_info";

    /**
     * Held only in this field, not in the arguments, so it must be set again after the framework
     * recreates the fragment. Every use is null-checked, so without a listener the callbacks are
     * skipped.
     */
    private PaymentMethodsListener paymentMethodsListener;

    public static SelectPaymentMethodFragment newInstance(NewOrderInfo orderInfo) {
        SelectPaymentMethodFragment fragment = new SelectPaymentMethodFragment();
        Bundle args = new Bundle();
        // The order goes into the arguments as a Serializable so it is restored with the fragment,
        // which means NewOrderInfo and its items must stay serializable.
        args.putSerializable(ARG_ORDER_INFO, orderInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPaymentMethodsListener(PaymentMethodsListener paymentMethodsListener) {
        this.paymentMethodsListener = paymentMethodsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_payment_method_layout, container, false);
        LinearLayout methodsLl = v.findViewById(R.id.payment_methods_ll);
        v.findViewById(R.id.payment_methods_cancel_btn).setOnClickListener(view -> {
            if (paymentMethodsListener != null) {
                paymentMethodsListener.onCancelClicked();
            }
        });

        // requireArguments throws when the fragment was made without arguments, as it would be
        // without newInstance.
        NewOrderInfo orderInfo = (NewOrderInfo) requireArguments().getSerializable(ARG_ORDER_INFO);
        if (getMainActivity() != null) {
            getMainActivity().showProgressBar();
        }
        // The subscription joins subscriptions, which BaseFragment clears in onDestroyView, so a
        // late answer cannot reach the rows of a destroyed view. observeOn is needed because
        // onNext touches views.
        subscriptions.add(NetworkService.getInstance(getContext()).calculatePaymentFees(orderInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PaymentMethod>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The listener is not told of a failure. Only the error dialog appears,
                        // and only while the fragment is added.
                        hideProgressBar();
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<PaymentMethod> paymentMethods) {
                        hideProgressBar();
                        // Rows are appended in the server's order. An empty list adds no rows but
                        // still hides the progress bar and reports the data as loaded.
                        for (PaymentMethod method : paymentMethods) {
                            View row = inflater.inflate(R.layout.select_payment_method_row, methodsLl, false);
                            ((TextView) row.findViewById(R.id.payment_method_name_tv)).setText(method.getName());
                            // A method without a fee is shown as a zero fee.
                            double fee = method.getFee() == null ? 0 : method.getFee();
                            ((TextView) row.findViewById(R.id.payment_method_fee_tv))
                                    .setText(getString(R.string.payment_method_fee, Util.getFormattedPrice(fee)));
                            methodsLl.addView(row);
                        }
                        if (paymentMethodsListener != null) {
                            paymentMethodsListener.onDataLoaded();
                        }
                    }
                }));
        return v;
    }

    private void hideProgressBar() {
        if (getMainActivity() != null) {
            getMainActivity().hideProgressBar();
        }
    }
}
