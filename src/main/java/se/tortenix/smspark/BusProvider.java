package se.tortenix.smspark;

import c.g.b.b_2;

/**
 * Holds one bus for the whole process.
 */
public class BusProvider {

    private static b_2 bus;

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static b_2 getBus() {
        if (bus == null) {
            bus = new b_2();
        }
        return bus;
    }
}
