package abc.score;

/**
 * Trailing comments give the ABC notation text that maps to each constant. Several spellings can
 * map to one constant.
 */
public enum EDecoration {
	NONE, ACCENT, STACCATO, // ">" ".
	CRES_START, CRES_END, DIMI_START, DIMI_END, // "!<(!" "!<)!" "!>(!" "!>)!"
	ARPEGGIO, // "!arpeggio!" "!arpegg!"
	SLUR_START, SLUR_END, // "(" ")"
	TRILL, TRILL_START, TRILL_END, IN_TRILL, // "!trill!" "!trill(!" "!trill)!" "C_" 
	LOWER_MORDENT, UPPER_MORDENT, // "!lowermordent!" "!mordent!" "!uppermordent!" "!pralltriller!"
	TURN, TURNX, AFTER_TURN, AFTER_TURNX, // "!turn!" "!invertedturn!" "!turnx!" "!invertedturnx!"
	RITA_START, RITA_END, ACCE_START, ACCE_END, // "!rit(!" "!rit)!" "!accel(!" "!accel)!"
	TRACK_CRES_START, TRACK_CRES_END, TRACK_DIMI_START, TRACK_DIMI_END, // "<(" "<)" ">(" ">)"
	/**
	 * These mirror EAccidental so an accidental can be stored as a decoration.
	 */
	DOUBLE_SHARP, SHARP, NATURAL, FLAT, DOUBLE_FLAT, // "^^C" "^C" "=C" "_C" "__C"
}
