/*
 * Checks key signatures from setKey, and mode conversion with convertMode. It also checks meter
 * text and its bar length, and tempo rebasing.
 */
package abc.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import abc.util.Fraction;

import org.junit.jupiter.api.Test;

public class ScoreRulesTest {

	static Key key(String base, String mode) {
		Key key = new Key();
		key.setKey(base, mode);
		return key;
	}

	@Test
	public void setKeyFindsTheSignature() {
		Key f = key("F", "");
		assertEquals(EAccidental.FLAT, f.getAccidental("b"));
		assertEquals(EAccidental.NATURAL, f.getAccidental("E"));
		// F sharp major carries the six sharps F C G D A E, and B stays natural.
		Key fSharp = key("F#", "");
		for (String note : "FCGDAE".split("")) {
			assertEquals(EAccidental.SHARP, fSharp.getAccidental(note), note);
		}
		assertEquals(EAccidental.NATURAL, fSharp.getAccidental("B"));
		// The lowercase base and the full mode name both normalise, to "Ddor". D dorian has no
		// accidentals.
		Key dorian = key("d", "Dorian");
		assertEquals("Ddor", dorian.getKeyString());
		assertEquals(EAccidental.NATURAL, dorian.getAccidental("F"));
		assertEquals(EAccidental.NATURAL, dorian.getAccidental("B"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> key("C", "xyz"));
		assertEquals("No such mode: xyz", e.getMessage());
	}

	@Test
	public void convertModeKeepsTheSignatureAndExplicitSigns() {
		Key minor = key("E", "m");
		// The explicit C sharp added to E minor survives conversion to G major. getAccidentalBase
		// reports only the signature, where C is natural.
		minor.setKeySign("c", EKeySignature.SHARP);
		minor.convertMode("");
		assertEquals("G", minor.getKeyString());
		assertEquals(EAccidental.SHARP, minor.getAccidental("F"));
		assertEquals(EAccidental.SHARP, minor.getAccidental("C"));
		assertEquals(EAccidental.NATURAL, minor.getAccidentalBase("C"));
		Key flat = key("C", "min");
		flat.convertMode("");
		assertEquals("Eb", flat.getKeyString());
		// Converting a Key that never had setKey called fails.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Key().convertMode(""));
		assertEquals("Key is not set", e.getMessage());
	}

	@Test
	public void meterParsing() {
		// The length is reduced, 6/8 to 3/4, while getMeter keeps the written text.
		assertEquals("3/4", new Meter("6/8").getLength().toString());
		assertEquals("6/8", new Meter("6/8").getMeter());
		assertEquals("C|", new Meter("C|").getMeter());
		assertEquals("1/1", new Meter("C").getLength().toString());
		// Summed numerators are added: (2+3)/8 gives 5/8, and 2+2+3/8 gives 7/8.
		assertEquals("5/8", new Meter("(2+3)/8").getMeter());
		assertEquals("7/8", new Meter("2+2+3/8").getMeter());
		assertTrue(new Meter("none").isNone());
	}

	@Test
	public void tempoConvertBaseKeepsTheSpeed() {
		Tempo tempo = new Tempo(new Fraction(1, 4), 100);
		// Speed is kept by scaling: 100 × (1/4)/(3/8) = 66.67, printed as 66.
		tempo.convertBase(new Fraction(3, 8));
		assertEquals("3/8=66", tempo.toString());
		Tempo none = new Tempo(null, 90);
		// A tempo with no beat counts as quarter beats, so 90 stays 90.
		none.convertBase(new Fraction(1, 4));
		assertEquals("1/4=90", none.toString());
	}
}
