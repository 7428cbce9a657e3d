package util;

/**
 * 数学的な計算を行う.
 *
 */
public final class MathUtil {

    /**
     * 最大公約数を求める.
     *
     * <p>
     * ユークリッドの互除法を用いる.
     * </p>
     *
     * @param a 引数1
     * @param b 引数2
     * @return 最大公約数
     */
    public static long gcd(long a, long b) {
        // The result's sign is the product of the argument signs, e.g. gcd(-4, 6) is -2.
        int sign = 1;
        if (a < 0) {
            sign = -sign;
            a = -a;
        }
        if (b < 0) {
            sign = -sign;
            b = -b;
        }
        if (b > a) {
            long temp = a;
            a = b;
            b = temp;
        }
        return sign * (b == 0 ? a : gcd(b, a % b));
    }

    /**
     * 最小公倍数を求める.
     * 
     * <p>
     * a*b = 最大公約数*最小公倍数 → 最小公倍数 = a*b/最大公約数
     * </p>
     * 
     * @param a 引数1
     * @param b 引数2
     * @return 最小公倍数
     */
    public static long lcm(long a, long b) {
        // The product a*b can overflow, and two zero arguments divide by zero.
        return (a * b) / gcd(a, b);
    }
}
