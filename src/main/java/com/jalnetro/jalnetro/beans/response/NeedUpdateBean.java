package com.jalnetro.jalnetro.beans.response;

/**
 * Whether the installed app version should or must be updated.
 */
public class NeedUpdateBean {

    private boolean needUpdate;
    /**
     * A forced update is stronger than needUpdate; the two flags are separate.
     */
    private boolean needForceUpdate;

    public boolean getNeedUpdate() {
        return needUpdate;
    }

    public boolean getNeedForceUpdate() {
        return needForceUpdate;
    }
}
