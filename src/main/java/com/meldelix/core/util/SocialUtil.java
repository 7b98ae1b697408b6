package com.meldelix.core.util;

/**
 * Social network ids and the listener that social calls report to.
 */
public final class SocialUtil {
    private SocialUtil() {
    }

    /**
     * The networks a user can be known on. Meldelix is the network of the game's own ids (zids);
     * Unknown stands for a name that is no known network.
     */
    public enum SNID {
        Facebook, Anonymous, Meldelix, Unknown;

        /**
         * Reads back snid.toString() and the network names AS3 passes, in any case.
         * Never returns null: a name that is no known network gives Unknown.
         */
        public static SNID getSNID(String name) {
            if (name != null) {
                for (SNID snid : values()) {
                    if (snid.name().equalsIgnoreCase(name.trim())) {
                        return snid;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * Called back once with the result of a social call, or with its error.
     */
    public interface SocialResponseListener<T> {
        void onRequestComplete(T response);

        void onError(int errorCode, String errorMessage);
    }
}
