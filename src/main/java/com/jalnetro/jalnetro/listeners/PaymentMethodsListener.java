package com.jalnetro.jalnetro.listeners;

/**
 * Callbacks of the inline payment method picker to the screen that shows it.
 */
public interface PaymentMethodsListener {
    void onCancelClicked();

    /**
     * Called once the method rows are in place, also for an empty list.
     */
    void onDataLoaded();
}
