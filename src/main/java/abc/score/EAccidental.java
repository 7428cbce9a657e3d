/*
 * Five accidentals, ordered from double sharp down to double flat.
 */
package abc.score;

/** Accidentals */
public enum EAccidental {
	DOUBLE_SHARP, SHARP, NATURAL, FLAT, DOUBLE_FLAT,
}
