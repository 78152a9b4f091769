/**
 * Pairs a name with an integer index.
 */
public class NamedIndex {
    public String name;
    public int value;
}
