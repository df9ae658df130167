/*
 * Lazily creates one shared Otto Bus on first request and returns that same instance afterwards.
 */
package se.tortenix.smspark;

import com.squareup.otto.Bus;

public class BusProvider {

    private static Bus bus;

    public static Bus getBus() {
        if (bus == null) {
            bus = new Bus();
        }
        return bus;
    }
}
