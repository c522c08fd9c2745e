/**
 * Pairs a text name with an integer value, both public and mutable.
 */
public final class NamedInt {
	public String name;
	public int value;
}
