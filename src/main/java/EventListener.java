/**
 * Callback receiving an event's sender and two integer values.
 */
public interface EventListener {

    public void onEvent(Object sender, int what, int param);
}
