// Stand-in for the ad service's settings: only the placement the screens name; it shows no ad.
package com.mivorio.dev455392.app656479;

public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement { CONTENT }
}
