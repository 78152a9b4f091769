/**
 * A script variable: its name and its integer value.
 */
public class NamedIndex {
    public String name;
    public int value;
}
