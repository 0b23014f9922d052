package au.gov.sa.addinsight.model.beacon;

/**
 * A range of bits within an integer.
 * 
 */
public class BitRange {
    private static final int MIN = 0;
    private static final int MAX = 31;
    public final int upper;
    public final int lower;

    /**
     * The arguments may come in either order and are clamped to 0..31. For example, (40, -3) gives
     * upper 31 and lower 0.
     */
    public BitRange(int a, int b) {
        a = Math.min(MAX, Math.max(MIN, a));
        b = Math.min(MAX, Math.max(MIN, b));
        upper = Math.max(a, b);
        lower = Math.min(a, b);
    }
    
    /**
     * Returns a string representation of the object.
     *
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        return "BitRange{" +
                "upper:" + upper +
                ", lower:" + lower +
                '}';
    }    
}
