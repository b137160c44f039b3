package cn.com.milania.thermoscope.tools;

/**
 * 数学计算工具类.
 */
public class MathUtils {

    /**
     * Throws, so the class is used only through its static methods.
     */
    public MathUtils() {
        throw new RuntimeException("Tools classes constructing is NOT allowed!");
    }

    /**
     * Fix dot without rounding float.
     *
     * @param num the num
     * @param n   the n
     * @return the float
     */
    public static float fixDotWithoutTail(float num, int n) {
        // Truncates toward zero: 3.789 with n=2 gives 378 / 100 = 3.78, and -3.789 gives -3.78.
        return (float) ((int) (num * Math.pow(10, n)) / Math.pow(10, n));
    }

    /**
     * Fix dot float.
     *
     * @param num   the num
     * @param n     the n
     * @param round the round
     * @return the float
     */
    public static float fixDot(float num, int n, boolean round) {
        float result;
        if (round) {
            // Rounds half up at n decimals: 36.66 with n=1 gives round(366.6) = 367, then 36.7.
            result = (float) (Math.round(num * Math.pow(10, n)) / Math.pow(10, n));
        } else {
            // Truncates toward zero, as fixDotWithoutTail does: 3.789 with n=2 gives 3.78.
            result = (float) ((int) (num * Math.pow(10, n)) / Math.pow(10, n));
        }
        return result;
    }

}
