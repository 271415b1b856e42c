/*
 * Stand-in for the ad service's settings: the ad slots that the screens name.
 */
package com.mivorio.dev236075.app222733;

public final class AdSettings {
    private AdSettings() {
    }

    public enum AdSlot {
        CONTENT
    }
}
