/*
 * Represents a rational number as a long numerator and denominator. The instance methods minus,
 * inverse, mul, div, add and sub change this object and return it so calls can be chained, while
 * the static versions of the same names clone the first operand first and leave their arguments
 * untouched. The two-argument constructor, div, mul, add and sub end with reduction, which divides
 * both parts by their absolute greatest common divisor from MathUtil; the two-argument constructor
 * and div also move a negative denominator's sign onto the numerator. parseFraction builds a value
 * from text such as "3" or "3/4".
 */
package abc.util;

import util.MathUtil;

/**
 * class for fraction
 *
 */
public class Fraction implements Comparable<Fraction>, Cloneable {
    /**
     * numerator
     */
    private long numerator;
    /**
     * denominator
     */
    private long denominator;
    /**
     * ZERO
     */
    public static final Fraction ZERO = new Fraction(0);

    /**
     * constructor (init value is 0)
     */
    public Fraction() {
        this.numerator = 0;
        this.denominator = 1;
    }

    /**
     * constructor
     *
     * @param num : init value
     */
    public Fraction(long num) {
        this.numerator = num;
        this.denominator = 1;
    }

    /**
     * constructor
     *
     * @param num : init numerator value
     * @param den : init denominator value
     */
    public Fraction(long num, long den) {
        // A negative denominator moves its sign to the numerator before reduction, so new
        // Fraction(4, -6) becomes -4/6 and then -2/3.
        if (den < 0) {
            this.numerator = -num;
            this.denominator = -den;
        } else {
            this.numerator = num;
            this.denominator = den;
        }
        reduction();
    }

    /**
     * set value by int
     *
     * @param num : new value
     */
    public void setInt(long num) {
        this.numerator = num;
        this.denominator = 1;
    }

    /**
     * verify isInt
     *
     * @return boolean
     */
    public boolean isInt() {
        if (denominator == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * verify isOne
     *
     * @return boolean
     */
    public boolean isOne() {
        // Relies on the reduced form that the constructors produce, so new Fraction(2, 2) is
        // already 1/1 here.
        if (denominator == 1 && numerator == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get double value
     *
     * @return double
     */
    public double getDouble() {
        return (((double) numerator) / denominator);
    }

    /**
     * @see #toString()
     */
    public String toShortString() {
        // Leaves out "/1" for whole values, giving "3" for 3/1 but "3/4" for 3/4.
        return numerator + (denominator > 1 ? "/" + denominator : "");
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }

    /**
     * @return the numerator
     */
    public long getNumerator() {
        return numerator;
    }

    /**
     * @param numerator the numerator to set
     */
    public void setNumerator(long numerator) {
        this.numerator = numerator;
    }

    /**
     * @return the denominator
     */
    public long getDenominator() {
        return denominator;
    }

    /**
     * @param denominator the denominator to set
     */
    public void setDenominator(long denominator) {
        this.denominator = denominator;
    }

    /**
     * Negates in place, so any other holder of this object sees the change.
     */
    public Fraction minus() {
        numerator = -numerator;
        return this;
    }

    public Fraction inverse() {
        // The sign of the whole value goes onto the new numerator and the new denominator is the
        // old numerator's absolute value, so -2/3 becomes -3/2.
        int sign = (numerator * denominator >= 0) ? 1 : -1;
        long temp = Math.abs(numerator);
        numerator = sign * Math.abs(denominator);
        denominator = temp;
        return this;
    }

    public Fraction mul(Fraction fra) {
        this.numerator *= fra.numerator;
        this.denominator *= fra.denominator;
        reduction();
        return this;
    }

    /**
     * Dividing by a zero fraction yields a denominator of 0, and reduction then leaves n/0 unless
     * n is also 0. A negative divisor moves its sign onto the numerator.
     */
    public Fraction div(Fraction fra) {
        // Multiplies by the reciprocal, so 1/2 ÷ -3/4 gives 4/-6, then the flip below gives -4/6
        // and reduction gives -2/3.
        this.numerator *= fra.denominator;
        this.denominator *= fra.numerator;
        if (this.denominator < 0) {
            this.numerator = -this.numerator;
            this.denominator = -this.denominator;
        }
        reduction();
        return this;
    }

    public Fraction add(Fraction fra) {
        // Cross-multiplies and reads the old denominator, so it must run before the next line
        // changes it; 1/2 + 1/3 gives 5/6.
        this.numerator = this.numerator * fra.denominator + fra.numerator * this.denominator;
        this.denominator *= fra.denominator;
        reduction();
        return this;
    }

    public Fraction sub(Fraction fra) {
        this.numerator = this.numerator * fra.denominator - fra.numerator * this.denominator;
        this.denominator *= fra.denominator;
        reduction();
        return this;
    }

    /**
     * Each static form works on a clone of the first argument, so neither argument is changed.
     */
    public static Fraction minus(Fraction fra) {
        return fra.clone().minus();
    }

    public static Fraction inverse(Fraction fra) {
        return fra.clone().inverse();
    }

    public static Fraction mul(Fraction fra1, Fraction fra2) {
        return fra1.clone().mul(fra2);
    }

    public static Fraction div(Fraction fra1, Fraction fra2) {
        return fra1.clone().div(fra2);
    }

    public static Fraction add(Fraction fra1, Fraction fra2) {
        return fra1.clone().add(fra2);
    }

    public static Fraction sub(Fraction fra1, Fraction fra2) {
        return fra1.clone().sub(fra2);
    }

    // utility
    private void reduction() {
        // MathUtil.gcd returns a negative result when exactly one argument is negative, e.g.
        // gcd(-4, 6) is -2; taking the absolute value keeps the denominator's sign as it was.
        long gcd = Math.abs(MathUtil.gcd(this.numerator, this.denominator));
        this.numerator /= gcd;
        this.denominator /= gcd;
    }

    public static Fraction parseFraction(String s) {
        try {
            // A limit of 2 splits only at the first slash, so "1/2/3" leaves "2/3" for parseInt,
            // which throws; parts outside int range also throw.
            String[] a = s.split("/", 2);
            Fraction fraction = null;
            switch (a.length) {
                case 0:
                    fraction = new Fraction();
                    break;
                case 1:
                    fraction = new Fraction(Integer.parseInt(a[0]));
                    break;
                case 2:
                    fraction = new Fraction(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                    break;
            }
            return fraction;
        } catch (NumberFormatException e) {
            // The new exception names the whole input rather than the part that failed.
            throw new NumberFormatException("For input string : \"" + s + "\"");
        }
    }

    @Override
    public Fraction clone() {
        // Goes through the two-argument constructor, so the copy has its sign normalized and is
        // reduced.
        return new Fraction(this.numerator, this.denominator);
    }

    public boolean equals(Fraction fra) {
        // Compares the fields directly, so two equal values match only when both are reduced with
        // positive denominators, as the constructors leave them.
        if (this.numerator == fra.numerator && this.denominator == fra.denominator) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(Fraction o) {
        // The difference's denominator is the product of both denominators, so with both positive
        // the numerator's sign gives the order; 1/2 against 1/3 gives 1*3-1*2 = 1, so the result
        // is 1.
        long diff = Fraction.sub(this, o).getNumerator();
        return (diff == 0) ? 0 : (diff > 0 ? 1 : -1);
    }
}
