package se.tortenix.smspark.event;

/**
 * Carries a count. Any int, including negatives, is stored as given.
 */
public class CountEvent {

    private final int count;

    public CountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
