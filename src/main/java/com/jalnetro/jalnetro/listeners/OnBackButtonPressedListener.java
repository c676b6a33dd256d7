package com.jalnetro.jalnetro.listeners;

/**
 * Implemented by a screen that handles Back itself; MainActivity hands Back to the current screen.
 */
public interface OnBackButtonPressedListener {
    /**
     * Called on Back while this screen is the current one.
     */
    void onBackButtonPressed();
}
