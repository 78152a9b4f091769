/**
 * Callback receiving an integer index and an integer value.
 */
public interface IntPairListener {

    public void onChange(int index, int value);
}
