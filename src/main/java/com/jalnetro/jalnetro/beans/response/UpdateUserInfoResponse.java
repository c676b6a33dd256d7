/*
 * Holds the single flag telling whether a profile update succeeded.
 */
package com.jalnetro.jalnetro.beans.response;

public class UpdateUserInfoResponse {

    private boolean resultIsOK;

    public boolean isResultIsOK() {
        return resultIsOK;
    }
}
