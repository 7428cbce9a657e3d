/*
 * Computes and holds a key signature. setKey turns a tonic and a mode name into the letters that
 * carry a sharp or a flat, by walking semitone lists in step from the mode's no-signature tonic
 * and from the new tonic. Per-letter overrides from setKeySign sit in a second map and win in
 * getAccidental and toString, while getAccidentalBase and getAccidentalExp each read one map
 * alone. convertMode keeps the tonic's distance from its mode's reference tonic, recomputes the
 * key for another mode, and accepts only a result with the same net sign count. It needs a key set
 * by setKey first.
 */
package abc.score;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Key
	implements Cloneable {

	// 半音ずつ下がる音名のリスト（#系 / b系と、それぞれの異名同音）
	private static final List<String> KEY_SHARP = new ArrayList<String>();
	private static final List<String> KEY_SHARP_ALT = new ArrayList<String>();
	private static final List<String> KEY_FLAT = new ArrayList<String>();
	private static final List<String> KEY_FLAT_ALT = new ArrayList<String>();
	static {
		// Each sharp string walks down one semitone per entry and each flat string walks up; the
		// alternate strings respell F as E#, C as B#, B as Cb and E as Fb, so a step can move to a
		// letter not yet used.
		String sharp = "G#,G,F#,F,E,D#,D,C#,C,B,A#,A";
		String sharpAlt = "G#,G,F#,E#,E,D#,D,C#,B#,B,A#,A";
		String flat = "Ab,A,Bb,B,C,Db,D,Eb,E,F,Gb,G";
		String flatAlt = "Ab,A,Bb,Cb,C,Db,D,Eb,Fb,F,Gb,G";

		// 2周分つなげて、添字が12を超えても参照できるようにする
		sharp += "," + sharp;
		sharpAlt += "," + sharpAlt;
		flat += "," + flat;
		flatAlt += "," + flatAlt;

		KEY_SHARP.addAll(Arrays.asList(sharp.split(",")));
		KEY_SHARP_ALT.addAll(Arrays.asList(sharpAlt.split(",")));
		KEY_FLAT.addAll(Arrays.asList(flat.split(",")));
		KEY_FLAT_ALT.addAll(Arrays.asList(flatAlt.split(",")));

		sharp = null;
		sharpAlt = null;
		flat = null;
		flatAlt = null;
	}

	// mode ごとの、調号なしになる主音
	private static final Map<String, String> START_KEY = new HashMap<String, String>();
	static {
		START_KEY.put("", "C");
		START_KEY.put("maj", "C");
		START_KEY.put("ion", "C");
		START_KEY.put("m", "A");
		START_KEY.put("min", "A");
		START_KEY.put("aeo", "A");
		START_KEY.put("mix", "G");
		START_KEY.put("dor", "D");
		START_KEY.put("phr", "E");
		START_KEY.put("lyd", "F");
		START_KEY.put("loc", "B");
	}

	// (base & mode)からKeySignature key を割り出す時に
	private static final int STEP_COUNT = 12;

	/**
	 * Signature computed by setKey; clear puts all seven letters A to G here as NATURAL, so every
	 * valid letter always has an entry.
	 */
	private Map<String, EKeySignature> keySignature = new HashMap<String, EKeySignature>();
	/**
	 * Per-letter overrides from setKeySign, keyed by uppercase letter; clear empties it, so any
	 * winning setKey drops them.
	 */
	private Map<String, EKeySignature> keySignatureExp = new HashMap<String, EKeySignature>();
	/**
	 * Normalized tonic such as "F#"; null means no key is set, which isNone and getKeyString
	 * report.
	 */
	private String base;
	/**
	 * Mode as stored by setKey: lowercase, at most three letters, always a key of START_KEY.
	 */
	private String mode;

	public Key() {
		clear();
	}

	/**
	 * The new Key already holds seven naturals, so putAll simply overwrites them.
	 */
	public Key clone() {
		Key obj = new Key();
		obj.keySignature.putAll(this.keySignature);
		obj.keySignatureExp.putAll(this.keySignatureExp);
		obj.base = this.base;
		obj.mode = this.mode;
		return obj;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Shows a letter's override when one exists, else the computed sign, in HashMap order;
		// cutting the trailing ", " below works because keySignature is never empty.
		for (String key : keySignature.keySet()) {
			EKeySignature sign = null;
			if (keySignatureExp.containsKey(key)) {
				sign = keySignatureExp.get(key);
			}
			else {
				sign = keySignature.get(key);
			}
			sb.append(key + "=" + sign.toString() + ", ");
		}

		return this.getKeyString() + ":{" + sb.substring(0, sb.length() - 2) + "}";
	}

	/**
	 * Same layout as toString but reads keySignature only, ignoring overrides.
	 */
	public String toBaseString() {
		StringBuffer sb = new StringBuffer();
		for (String key : keySignature.keySet()) {
			EKeySignature sign = keySignature.get(key);
			sb.append(key + "=" + sign.toString() + ", ");
		}

		return this.getKeyString() + ":{" + sb.substring(0, sb.length() - 2) + "}";
	}


	public String getKeyString() {
		if (isNone()) {
			return "null";
		}
		return base + mode;
	}

	/**
	 * Back to the unset state: all letters natural, no overrides, base and mode null.
	 */
	public void clear() {
		String noteNames = "ABCDEFG";
		for (int i = 0; i < noteNames.length(); ++i) {
			keySignature.put(noteNames.substring(i, i + 1), EKeySignature.NATURAL);
		}
		keySignatureExp.clear();
		base = null;
		mode = null;
	}

	public boolean isNone() {
		if (base == null) {
			return true;
		}
		return false;
	}

	/**
	 * 個別にkeySignatureを設定する。
	 * @param key
	 * @param sign
	 */
	public void setKeySign(String key, EKeySignature sign) {
		// Stores an override that getAccidental and toString prefer over the computed sign, until
		// the next clear or winning setKey.
		String k = key.toUpperCase();
		if (! "ABCDEFG".contains(k)) {
			throw new RuntimeException("No such key: " + key);
		}
		keySignatureExp.put(k, sign);
	}

	public void setKey(String base, String mode) {
		// Normalizes case, so "f#" becomes "F#" and "BB" becomes "Bb", matching the spellings in
		// the note lists.
		String newBase = base.substring(0, 1).toUpperCase() + base.substring(1).toLowerCase();
		// Only the first three letters count, so "minor" reads as "min" and "Dorian" as "dor"; an
		// empty mode maps to C.
		String keyMode = (mode.length() > 3) ? mode.substring(0, 3): mode;
		keyMode = keyMode.toLowerCase();
		if (! START_KEY.containsKey(keyMode)) {
			throw new RuntimeException("No such mode: " + mode);
		}
		String keyBase = START_KEY.get(keyMode);

		// Sentinel above any real count; if both lists fail it stays above STEP_COUNT and the
		// check after the loop throws.
		int signCount = 0xFF;
		List<List<String>> aryKeys = new ArrayList<List<String>>();
		aryKeys.add(KEY_SHARP);
		aryKeys.add(KEY_SHARP_ALT);
		aryKeys.add(KEY_FLAT);
		aryKeys.add(KEY_FLAT_ALT);

		List<EKeySignature> aryKeySignature = new ArrayList<EKeySignature>();
		aryKeySignature.add(EKeySignature.SHARP);
		aryKeySignature.add(EKeySignature.FLAT);

		List<String> keys = null;
		List<String> keysAlt = null;
		EKeySignature keySign = null;
		// Flats are tried first (i = 1), then sharps; because the comparison below is strict, a
		// tie keeps the flat result.
		for (int i = 1; i >= 0; --i) {
			keys = aryKeys.get(i * 2);
			keysAlt = aryKeys.get(i * 2 + 1);
			keySign = aryKeySignature.get(i);

			// baseStart falls in the first cycle; newBaseStart may come from the alternate list,
			// for example "E#" at 3. Indices reach at most 11 + 11 = 22, inside the 24 entries.
			int baseStart = keys.indexOf(keyBase);
			int newBaseStart = keys.indexOf(newBase);
			if (newBaseStart < 0) {
				newBaseStart = keysAlt.indexOf(newBase);
			}
			if (newBaseStart < 0) {
				continue;
			}

			List<String> usedKey = new ArrayList<String>();
			List<String> signedKey = new ArrayList<String>();
			// The tonic's letter is taken first; a tonic like "F#" already puts F among the signed
			// letters.
			usedKey.add(newBase.substring(0, 1));
			if (newBase.length() > 1) {
				signedKey.add(newBase.substring(0, 1));
			}
			for (int j = 1; j < STEP_COUNT; ++j) {
				String key = keys.get(baseStart + j);	// STEP_COUNT 期間以内にキーが戻るはず
				if (key.equals(keyBase)) {
					break;
				}
				// Only natural steps of the reference walk are scale degrees: from C in the
				// descending sharp list they sit at offsets 1, 3, 5, 7, 8 and 10 (B, A, G, F, E,
				// D).
				if (key.length() > 1) {
					continue;
				}
				// Takes the note at the same offset from the new tonic; a used letter switches to
				// the alternate spelling, and if that is used too this list cannot spell the
				// scale. For G the sharp list gives F#, E, D, C, B, A, so only F is signed; in the
				// flat list offset 11 lands on Gb, whose letter G is used in both spellings, so
				// the flat attempt fails.
				key = keys.get(newBaseStart + j);
				if (usedKey.contains(key.substring(0, 1))) {
					key = keysAlt.get(newBaseStart + j);
					if (usedKey.contains(key.substring(0, 1))) {
						signedKey = null;
						break;
					}
				}
				usedKey.add(key.substring(0, 1));
				if (key.length() > 1) {
					signedKey.add(key.substring(0, 1));
				}
			}

			if (signedKey == null) continue;
			if (signedKey.size() < signCount) {
				signCount = signedKey.size();
				// clear also drops overrides and nulls base and mode; those two are set again
				// after the loop.
				clear();
				for (String key : signedKey) {
					keySignature.put(key, keySign);
				}
			}
		}

		// No list produced a spelling, for example for a tonic found in neither list.
		if (signCount > STEP_COUNT) {
			throw new RuntimeException("No such base&mode: " + base + mode);
		}
		this.base = newBase;
		this.mode = keyMode;
	}

	/**
	 * mode から mode に変更する。
	 * @param mode
	 */
	public void convertMode(String mode) {
		// Needs a key set by setKey first.
		if (base == null) {
			throw new RuntimeException("Key is not set");
		}

		String keyMode = (mode.length() > 3) ? mode.substring(0, 3): mode;
		keyMode = keyMode.toLowerCase();
		if (! START_KEY.containsKey(keyMode)) {
			throw new RuntimeException("No such mode: " + mode);
		}

		List<List<String>> aryKeys = new ArrayList<List<String>>();
		aryKeys.add(KEY_SHARP);
		aryKeys.add(KEY_FLAT);

		// Overrides are saved because each setKey call below clears them.
		Map<String, EKeySignature> signExp = new HashMap<String, EKeySignature>(this.keySignatureExp);
		String oldBase = this.base;
		String oldMode = this.mode;
		// Net count: one per sharp, minus one per flat.
		int oldCount = getCountBaseSign();
		boolean bConvert = false;

		loop:
		for (int i = 1; i >= 0; --i) {
			List<String> keys1 = aryKeys.get(i);
			int idxOldBase = keys1.indexOf(oldBase);
			int idxOldStart = keys1.indexOf(START_KEY.get(oldMode));
			if (idxOldBase < 0 || idxOldStart < 0) continue;

			// Distance of the tonic from the old mode's reference, wrapped to 0..11. Example: G
			// with mode "" in the flat list gives 11 − 4 = 7; for "dor" the reference D sits at 6,
			// giving 13, wrapped to 1, so "A" is tried.
			int diff = idxOldBase - idxOldStart;
			if (diff < 0) {
				diff += STEP_COUNT;
			}

			// Runs once with j equal to i, so sign is 1 and the distance is applied within the
			// same list.
			for (int d = 0; d < 1; ++d) {
				int j = (i + d) % 2;
				List<String> keys2 = aryKeys.get(j);
				int idxNewStart = keys2.indexOf(START_KEY.get(keyMode));
				if (idxNewStart < 0) continue;

				int sign = (i == j) ? 1 : -1;
				int idxNewBase = idxNewStart + sign * diff;
				if (idxNewBase < 0) idxNewBase += STEP_COUNT;
				if (idxNewBase >= STEP_COUNT) idxNewBase -= STEP_COUNT;
				String newBase = keys2.get(idxNewBase);

				// A failing setKey moves on to the next list; a successful one whose net count
				// differs leaves its result in place while the search goes on.
				try {
					setKey(newBase, mode);
					if (oldCount == getCountBaseSign()) {
						this.keySignatureExp.putAll(signExp);
						bConvert = true;
						break loop;
					}
				}
				catch (RuntimeException e) {
					continue;
				}
			}

		}

		// Neither list gave a key with the same net count.
		if (! bConvert) {
			throw new RuntimeException("failed convert");
		}
	}

	/**
	 * noteで指定された音程の EAccidental を返す
	 * @param note 大文字小文字を区別しない
	 * @return
	 */
	public EAccidental getAccidental(String note) {
		// Override first, then computed sign. The note must be a letter A to G: any other string
		// leaves sign null, and switching on null throws NullPointerException.
		EKeySignature sign = this.keySignatureExp.get(note.toUpperCase());
		if (sign == null) {
			sign = this.keySignature.get(note.toUpperCase());
		}

		switch (sign) {
		case FLAT:
			return EAccidental.FLAT;
		case SHARP:
			return EAccidental.SHARP;
		case NATURAL:
			return EAccidental.NATURAL;
		}

		return null;
	}

	/**
	 * keyに設定されでいる調合記号によってnoteで指定された音程の EAccidental を返す
	 * @param note 大文字小文字を区別しない
	 * @return
	 */
	public EAccidental getAccidentalBase(String note) {
		// Computed signature only; null for a letter outside A to G.
		EKeySignature sign = this.keySignature.get(note.toUpperCase());
		if (sign == null) {
			return null;
		}

		switch (sign) {
		case FLAT:
			return EAccidental.FLAT;
		case SHARP:
			return EAccidental.SHARP;
		case NATURAL:
			return EAccidental.NATURAL;
		}

		return null;
	}

	/**
	 * 個別に設定された調合記号で noteで指定された音程の EAccidental を返す
	 * @param note 大文字小文字を区別しない
	 * @return
	 */
	public EAccidental getAccidentalExp(String note) {
		// Overrides only; null when the letter has none.
		EKeySignature sign = this.keySignatureExp.get(note.toUpperCase());
		if (sign == null) {
			return null;
		}

		switch (sign) {
		case FLAT:
			return EAccidental.FLAT;
		case SHARP:
			return EAccidental.SHARP;
		case NATURAL:
			return EAccidental.NATURAL;
		}

		return null;
	}

	/**
	 * Compares keys in convertMode: two sharps give 2, one flat gives −1, naturals add nothing.
	 */
	private int getCountBaseSign() {
		int count = 0;
		for (EKeySignature sign : keySignature.values()) {
			switch (sign) {
			case FLAT:
				--count;
				break;
			case SHARP:
				++count;
				break;
			}
		}
		return count;
	}
}
