/*
 * Holds a tempo as a base note length and a count of those notes per minute, with a null base
 * meaning no tempo. convertBase rewrites the pair for a new base while keeping the same actual
 * speed.
 */
package abc.score;

import abc.util.Fraction;

/**
 * 速度设定
 */
public class Tempo implements Cloneable {
    /**
     * 基准音长（null表示none，无速度）
     */
    private Fraction base;
    /**
     * 每分钟的基准音数
     */
    private int count;

    public Tempo() {
        this.base = new Fraction(1, 4);
        this.count = 120;
    }

    public Tempo(Fraction base, int count) {
        this.base = base;
        this.count = count;
    }

    @Override
    public Tempo clone() {
        return new Tempo(base, count);
    }

    /**
     * 转化为目标字符串
     *
     * @return 目标字符串
     */
    @Override
    public String toString() {
        return (isNone() ? "none" : base.toString()) + "=" + count;
    }

    public boolean isNone() {
        if (base == null) {
            return true;
        }
        return false;
    }

    public Fraction getBase() {
        return base;
    }

    public void setBase(Fraction base) {
        this.base = base;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 更改基准音长<br/>
     * <b>count会随之换算，实际速度保持不变</b>
     */
    public void convertBase(Fraction base) {
        // With no base yet, the new base is taken and count is left as it was.
        if (this.base == null) {
            this.base = base.clone();
            return;
        }
        if (this.base.equals(base)) {
            return;
        }

        // Computes count × old base ÷ new base, truncated by the int cast: 120 at 1/4 becomes 240
        // at 1/8, and 100 at 1/4 becomes 66 at 3/8.
        this.count = (int) new Fraction(count).mul(this.base).div(base).getDouble();
        this.base = base.clone();
    }
}
