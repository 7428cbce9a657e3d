/*
 * Models one pitched sound: note letter, accidental, octave offset, a length that is either
 * relative to the unit note length or absolute, a tie flag and a list of decorations. One length
 * field serves both meanings. The isRealLength flag decides which of getLength and getRealLength
 * exposes it, and each setter flips that flag. compareTo orders units by a semitone count built in
 * calcStep, so enharmonic spellings compare equal. clone gives a new unit with its own decoration
 * list and a clone of the length.
 */
package abc.score;

import abc.util.Fraction;

import java.util.LinkedList;

/**
 * A NOTE UNIT is the smallest part of a note.
 * <pre>
 * 音单元由升降调、音名、八度、音长组成。
 * 音单元可以附加任意数量的装饰物，如 !trill!
 * 音单元可以带有连音标记
 * </pre>
 */
public class NoteUnit implements Comparable<NoteUnit>, Cloneable {
    /**
     * 升降调
     * EAccidental.{SHARP, DOUBLE_SHARP, NATURAL, FLAT, DOUBLE_FLAT}
     * or null
     */
    private EAccidental acci = null;
    /**
     * 音名
     */
    private String note = "c";
    /**
     * 八度（高一个八度为+1，低一个八度为-1，依次类推）
     */
    private int octave = 0;
    /**
     * 音长
     */
    private Fraction length = new Fraction(1);
    /**
     * 是真实音长，还是相对于UnitNoteLength的相对长度<br/>
     * true：实际音长<br/>
     * false：相对长度（默认）<br/>
     */
    private boolean isRealLength = false;
    /**
     * 是否连音
     */
    private boolean isWithTie = false;

    /**
     * 装饰物
     */
    private LinkedList<EDecoration> decorations = new LinkedList<EDecoration>();

    //------------------------------------------------------------------------------------//

    public NoteUnit() {
    }

    /**
     * Stores every argument as given, with no copies; decorations may be null, which clone and
     * toString both tolerate.
     */
    public NoteUnit(
            String note,
            EAccidental acci,
            int octave,
            Fraction length,
            boolean isRealLength,
            boolean isWithTie,
            LinkedList<EDecoration> decorations) {
        this.note = note;
        this.acci = acci;
        this.octave = octave;
        this.length = length;
        this.isRealLength = isRealLength;
        this.isWithTie = isWithTie;
        this.decorations = decorations;
    }

    /**
     * 生成副本
     */
    @Override
    public NoteUnit clone() {
        // Null stays null in the copy. Otherwise the new list holds the same enum constants, so
        // adding or removing decorations on either unit leaves the other unchanged.
        LinkedList<EDecoration> decorations = null;
        if (this.decorations != null) {
            decorations = new LinkedList<EDecoration>();
            for (EDecoration deco : this.decorations) {
                decorations.add(deco);
            }
        }
        return new NoteUnit(note, acci, octave, length.clone(), isRealLength, isWithTie, decorations);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<");
        if (decorations != null) {
            for (EDecoration deco : decorations) {
                sb.append(deco + ",");
            }
        }
        sb.append(">");
        sb.append(acci + ",");
        sb.append(note);
        // The sign is always printed, so octave 0 gives +0 and octave -1 gives -1.
        sb.append(String.format("%+d,", octave));
        sb.append(length);
        // R marks an absolute length and A a relative one; a trailing dash marks a tie.
        sb.append(isRealLength ? "(R)" : "(A)");
        if (isWithTie) {
            sb.append("-");
        }
        return sb.toString();
    }

    /**
     * 比较两个音符的音高高低。
     */
    @Override
    public int compareTo(NoteUnit unit) {
        int stepA = calcStep();
        int stepB = unit.calcStep();
        // Only the sign of the step difference is returned; for example E with SHARP and plain F
        // both give step 5, so they compare as 0.
        return (stepA == stepB) ? 0 : (stepA > stepB) ? 1 : -1;
    }

    /**
     * 计算note对应的step值（用于音高比较）。
     * 包含八度与升降调的偏移。
     */
    private int calcStep() {
        // Each character position is one semitone: upper-case C is 0 and lower-case c is 12, with
        // underscores filling the black-key slots, so lower-case letters sit one octave above
        // upper-case ones. A name not in the string gives -1 from indexOf before the offsets are
        // added.
        String stepString = "C_D_EF_G_A_Bc_d_ef_g_a_b";
        int step = stepString.indexOf(note);
        // Example: note c with octave 1 and SHARP gives 12 + 12 + 1 = 25.
        step += 12 * octave;
        if (acci != null) {
            // NATURAL and null both leave the step unchanged, since the switch has no case for
            // NATURAL.
            switch (acci) {
                case DOUBLE_SHARP:
                    step += 2;
                    break;
                case SHARP:
                    step += 1;
                    break;
                case FLAT:
                    step -= 1;
                    break;
                case DOUBLE_FLAT:
                    step -= 2;
                    break;
            }
        }
        return step;
    }

    //------------------------------------------------------------------------------------//

    /**
     * 升降调
     * EAccidental.{SHARP, DOUBLE_SHARP, NATURAL, FLAT, DOUBLE_FLAT}
     * or null
     */
    public EAccidental getAcci() {
        return acci;
    }

    public void setAcci(EAccidental acci) {
        this.acci = acci;
    }

    /**
     * 音名
     */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * 八度（高一个八度为+1，低一个八度为-1，依次类推）
     */
    public int getOctave() {
        return octave;
    }

    public void setOctave(int octave) {
        this.octave = octave;
    }

    /**
     * getLength 和 getRealLength 只有一个会有值，另一个返回null。
     * setLength 和 setRealLength 使用后，对应的值会被更新。
     */

    /**
     * 音长（基于 UnitNoteLength 的相对音长，如L:1/4 中，1/2表示1/8音符）<br/>
     * 使用 getLength 获得，返回null表示为绝对音长
     */
    public Fraction getLength() {
        // Returns null while the stored length is absolute, so callers tell the two kinds apart by
        // which getter is non-null.
        if (isRealLength) {
            return null;
        }
        return length;
    }

    /**
     * 相对音长
     */
    public void setLength(Fraction length) {
        // Clearing the flag makes getRealLength return null from now on.
        this.isRealLength = false;
        this.length = length;
    }

    /**
     * 音长（实际音长）<br/>
     * 使用 getRealLength 获得，返回null表示为相对音长
     */
    public Fraction getRealLength() {
        if (isRealLength) {
            return length;
        }
        return null;
    }

    /**
     * 实际音长
     */
    public void setRealLength(Fraction length) {
        // Setting the flag moves the value from getLength to getRealLength, since both read the
        // single length field.
        this.isRealLength = true;
        this.length = length;
    }

    /**
     * 是否使用实际音长
     */
    public boolean isRealLength() {
        return isRealLength;
    }

    /**
     * 与该note是否是连音
     */
    public boolean isWithTie() {
        return isWithTie;
    }

    /**
     * 设置note是否是连音
     */
    public void setWithTie(boolean isWithTie) {
        this.isWithTie = isWithTie;
    }

    /**
     * 该note拥有的装饰物
     */
    public LinkedList<EDecoration> getDecorations() {
        // Returns the live list, so changes by the caller alter this unit; it is null if the unit
        // was built with null decorations.
        return decorations;
    }
}
