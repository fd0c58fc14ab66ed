//a mutable pair of coordinates
public final class Point {
    /**
     * Mutable so callers can reuse and update one instance in place.
     */
    public int x;
    public int y;
}
