/*
 * Runs the converter end to end. Each test writes an ABC tune to a temporary file, calls Main.main
 * with options followed by -i and -o, and compares the text it writes. Other tests capture
 * standard output for help, or catch the RuntimeException that bad options raise. Each track comes
 * out as a "%%Tune" line, a "%Track" line and one brace-wrapped line of notes and <...> commands.
 */
package abc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

	/**
	 * JUnit injects a fresh directory before each test and removes it afterward, so tune.abc and
	 * tune.txt never carry over between tests.
	 */
	@TempDir
	Path dir;

	/** Runs abc.Main on the tune with -i and -o, and returns the text written. */
	String convert(String abc, String... options) throws Exception {
		Path in = dir.resolve("tune.abc");
		Path out = dir.resolve("tune.txt");
		Files.write(in, abc.getBytes(StandardCharsets.UTF_8));
		// The four extra slots hold -i, the input path, -o and the output path, placed after the
		// caller's options.
		String[] args = new String[options.length + 4];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "-i";
		args[options.length + 1] = in.toString();
		args[options.length + 2] = "-o";
		args[options.length + 3] = out.toString();
		Main.main(args);
		// Line endings are turned into \n, so the expected strings match whether the writer emits
		// \r\n or \n.
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	@Test
	public void convertsTuneWithDefinitionRepeatAndDynamic() throws Exception {
		// The mordent defined for W expands F4 into F/4 E/4 F7/2, which still sums to 4. The
		// repeat writes the bar twice, and !mf! becomes <V:90>.
		String abc = "X:1\nT:Test\nM:4/4\nL:1/8\nK:C\nU:W=!mordent!\n|:!mf!C2 DE WF4:|\n";
		assertEquals("%%Tune:1: Test\n%Track:defaultTrack\n"
				+ "{<K:C><L:/8><V:90>C2DEF/4E/4F7/2C2DEF/4E/4F7/2}\n", convert(abc));
	}

	@Test
	public void keyModeMixolydianIsNotMinor() throws Exception {
		// G mixolydian has no sharps, so it prints as <K:C> and the F stays plain.
		assertEquals("%%Tune:1\n%Track:defaultTrack\n{<K:C>FGAB}\n", convert("X:1\nL:1/4\nK:G mix\nF G A B|\n"));
	}

	@Test
	public void firstVoiceKeepsItsHeaderClef() throws Exception {
		// The octave=-1 from each header V: line shifts lowercase c d e f down to CDEF. The same
		// shift applies to the first voice.
		String abc = "X:1\nL:1/4\nV:S octave=-1\nV:B octave=-1\nK:C\nV:S\nc d e f |\nV:B\nc d e f |\n";
		assertEquals("%%Tune:1\n%Track:S\n{<K:C>CDEF}\n%%Tune:1\n%Track:B\n{<K:C>CDEF}\n", convert(abc));
	}

	/** Runs abc.Main and returns what it printed on standard output. */
	String stdout(String... args) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is restored in finally, so a failing Main.main cannot leave later output
		// going into this buffer.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(args);
		} finally {
			System.setOut(saved);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void helpAndDetailedHelp() throws Exception {
		String help = stdout("-h");
		assertTrue(help.startsWith("使い方: java -jar abc2moeabc.jar [オプション]"), help);
		assertTrue(help.contains("-fb-tc, --fix-bug-tempo-change"), help);
		String defaults = "既定は 30, 45, 60, 70, 90, 105, 120, 127";
		assertFalse(help.contains(defaults), help);
		String detail = stdout("-hd");
		// The detailed help must begin with the whole short help. Only the part after it carries
		// the default dynamic levels.
		assertTrue(detail.startsWith(help), detail);
		assertTrue(detail.substring(help.length()).contains(defaults), detail);
	}

	static final String HINT = "ヘルプ(-h,--help)、もしくは詳細なヘルプ(-hd,--help-detail)を参照下さい";

	@Test
	public void optionErrorsNameTheOptionAndPointToHelp() {
		String[][] cases = {
			{ "-zz", "無効なオプションです: \"-zz\"" },
			{ "-a x", "\"-a\"に無効な数字が与えられました: For input string: \"x\"" },
			{ "-s 3", "-sは0, 1, 2を設定して下さい" },
			{ "-Vl 1/128", "-Vlは1/64以上を設定して下さい" },
		};
		for (String[] c : cases) {
			// Splitting on the space turns "-a x" into an option and its value.
			RuntimeException e = assertThrows(RuntimeException.class, () -> Main.main(c[0].split(" ")));
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
			assertTrue(e.getMessage().endsWith(HINT), e.getMessage());
		}
	}

	/**
	 * In M:2/4 with L:1/8 each bar holds four eighths. K:G makes F sharp unless it is marked.
	 */
	static final String BARS = "X:1\nM:2/4\nL:1/8\nK:G\nF=F G A|B c d e|f g a b|\n";

	@Test
	public void argsLineInFileHeaderSetsOptions() throws Exception {
		// A %%x-args line before the tune acts like command-line options. Here -b adds bar lines,
		// and the output breaks after every second bar.
		assertEquals("%%Tune:1\n%Track:defaultTrack\n{<K:G><L:/8>F=FGA|Bcde|\nfgab|}\n",
				convert("%%x-args -b -bnl 2\n\n" + BARS));
		RuntimeException e = assertThrows(RuntimeException.class, () -> convert("%%x-args -ba -1\n" + BARS));
		// A bad value given there fails with the same message and hint as on the command line.
		assertEquals("-baは0以上を設定して下さい\n\n" + HINT, e.getMessage());
	}

	@Test
	public void outputLayout() throws Exception {
		String head = "%%Tune:1\n%Track:defaultTrack\n";
		assertEquals(head + "{<K:G><L:/8>F=FGABcdefgab}\n", convert(BARS));
		// With -nk the key command is dropped, and the sharps move onto the notes. F becomes ^F,
		// =F becomes F, and f becomes ^f. No bar lines appear despite the -b.
		assertEquals(head + "{<L:/8>^FFGABcde^fgab}\n", convert(BARS, "-b", "-nb", "-nk"));
		assertEquals(head + "{<K:G><L:/8>F~=FGA|B~cde|\n%3\nf~gab|}\n",
				convert(BARS, "-nk", "-k", "-b", "-ba", "1", "-bnl", "2", "-bc"));
		// After [M:none] no bar lines are written, even with -b.
		assertEquals(head + "{<K:G><L:/8>FGAB|cdefg}\n", convert("X:1\nM:2/4\nL:1/8\nK:G\nF G A B|[M:none]c d e f g|\n", "-b"));
		// The 80-quarter rest is split into x64 and x16, and it yields 20 bar lines, four quarters
		// each.
		assertEquals("{<K:C>x64x16" + "|".repeat(20) + "CD}", body("z80 C D|", "-b"));
	}

	static final String VOICES = "X:1\nL:1/4\nK:C\nV:1\n!f!c d [Q:1/4=90]e f|\nV:2\nC E G2|\n";

	@Test
	public void trackChoiceCombineAndCopyInformation() throws Exception {
		// !f! maps to <V:105>, and the inline Q: field becomes <Q:90> at its place in the bar.
		assertEquals("%%Tune:1\n%Track:1\n{<K:C><V:105>cd<Q:90>ef}\n%%Tune:1\n%Track:2\n{<K:C>CEG2}\n",
				convert(VOICES));
		assertEquals("%%Tune:1\n%Track:2\n{<K:C>CEG2}\n", convert(VOICES, "-t", "1:2"));
		// -c merges voice 2 into voice 1 beat by beat. That gives [cC][dE], then G2 sounding with
		// e as [G2e], then f alone.
		assertEquals("%%Tune:1\n%Track:1\n{<K:C><V:105>[cC][dE]<Q:90>[G2e]f}\n",
				convert(VOICES, "-c", "1:2,1:1", "-t", "1:1"));
		// -ci copies the dynamics and tempo of voice 1 into voice 2 without its notes.
		assertEquals("%%Tune:1\n%Track:2\n{<K:C><V:105>CE<Q:90>G2}\n",
				convert(VOICES, "-ci", "1:1,1:2", "-t", "1:2"));
	}

	/** Converts a one-voice tune in C with L:1/4 and returns its track's line. */
	String body(String notes, String... options) throws Exception {
		String out = convert("X:1\nL:1/4\nQ:1/4=120\nK:C\n" + notes + "\n", options);
		// The slice keeps the text from '{' to just before the final newline, dropping both header
		// lines.
		return out.substring(out.indexOf('{'), out.length() - 1);
	}

	@Test
	public void slurAndAccent() throws Exception {
		assertEquals("{<K:C>[C3/2]1DEF}", body("(C D) E F|", "-s", "1", "-sl", "1/8"));
		assertEquals("{<K:C>CD/z/E/z/F/z/}", body("(C D) E F|", "-s", "2", "-sl", "1/8"));
		// Both !accent! and L mark a note. With -a 3 each marked note gets three tildes.
		assertEquals("{<K:C>C~~~D~~~EF}", body("!accent!C LD E F|", "-a", "3"));
	}

	@Test
	public void dynamicsAndGradualChanges() throws Exception {
		assertEquals("{<K:C><V:80>CDEF}", body("!mf!C D E F|", "-mf", "80", "-dV"));
		assertEquals("{<K:C><v:80>CDEF}", body("!mf!C D E F|", "-mf", "80", "-dv"));
		assertEquals("{<K:C>[C]/<V:102>x/<V:103>[D]/<V:105>x/<V:107>[E]/<V:108>x/<V:110>F}",
				body("!crescendo(!C D E !crescendo)!F|"));
		// The crescendo rises by 30 in steps one quarter apart: 110, 120 and 130, or +10 at each
		// of three notes.
		assertEquals("{<K:C>C<V:110>D<V:120>E<V:130>F}",
				body("!crescendo(!C D E !crescendo)!F|", "-Va", "30", "-Vl", "1/4"));
		// The quoted "^<(" and "^<)" annotations act as crescendo start and end, written with <v:>
		// under -va and -vl.
		assertEquals("{<K:C>C<v:110>D<v:120>E<v:130>F}",
				body("\"^<(\"C D E \"^<)\"F|", "-va", "30", "-vl", "1/4"));
		assertEquals("{<K:C>[C]/<V:98>x/<V:97>[D]/<V:95>x/<V:93>[E]/<V:92>x/<V:90>F}",
				body("!diminuendo(!C D E !diminuendo)!F|"));
		// With -ta 60 and -tl 1/4 the tempo falls from 120 by 20 per quarter: 100, 80, 60.
		assertEquals("{<K:C>C<Q:100>D<Q:80>E<Q:60>F}", body("!rit(!C D E !rit)!F|", "-ta", "60", "-tl", "1/4"));
	}

	@Test
	public void arpeggioTrillAndGraceNotes() throws Exception {
		// Each chord note enters 1/8 of a beat after the last and lasts to the chord's end. The
		// lengths are 2, 15/8 and 7/4.
		assertEquals("{<K:C>[C2]/8[E15/8]/8G7/4C}", body("!arpeggio![CEG]2 C|"));
		assertEquals("{<K:C>[C2]/[E3/2]/GC}", body("!arpeggio![CEG]2 C|", "-Al", "1/8"));
		assertEquals("{<K:C>C/5D/5C/5D/5C/5D}", body("!trill!C D|", "-dl", "1/16"));
		// A trill on a quarter-length note alternates C and D in twelfths. Three of them fill the
		// 1/4.
		assertEquals("{<K:C>C/12D/12C/12D}", body("!trill!C/4 D|"));
		String grace = "C {d}c2 C {/e}c2|";
		// The appoggiatura d takes half of c2, giving d/ c3/2. The acciaccatura e takes a quarter
		// from the preceding C instead.
		assertEquals("{<K:C>Cd/c3/2C3/4e/4c2}", body(grace));
		assertEquals("{<K:C>Cd/4c7/4C/e/c2}", body(grace, "-ap", "4", "-ac", "2"));
		// -aan makes the acciaccatura take its time from the following note, like the
		// appoggiatura.
		assertEquals("{<K:C>Cd/c3/2Ce/4c7/4}", body(grace, "-aan"));
		assertEquals("{<K:C>CdcC/e/c2}", body(grace, "-ar"));
	}

	@Test
	public void voiceOverlayAndTempoChangeFix() throws Exception {
		String overlay = "C2 [Q:1/4=60] D2 & E4|";
		assertEquals("{<K:C>[E4C2]<Q:60>D2}", body(overlay));
		// With the option, the overlaid E is written as E6. Its last two beats fall after the
		// tempo halves, so 2 + 2×2 = 6 beats at the first tempo.
		assertEquals("{<K:C>[E6C2]<Q:60>D2}", body(overlay, "--fix-bug-tempo-change"));
	}

	@Test
	public void debugWritesOptionsLinesAndScore() throws Exception {
		// -d writes debug.txt in the working directory, not the temporary one. It is deleted in
		// finally so it does not outlive the test.
		Path debug = Paths.get("debug.txt");
		try {
			convert("X:1\nK:C\nC\n", "-d");
			String text = new String(Files.readAllBytes(debug), StandardCharsets.UTF_8);
			assertTrue(text.contains("isDebug=true"), text);
			assertTrue(text.contains("Read line 1: X:1"), text);
			assertTrue(text.contains(">>> Parsing End <<<"), text);
			assertTrue(convert("X:1\nM:none\nL:1/8\nK:C\nCD|\n", "-d").contains("{<K:C><L:/8>CD}"));
			assertTrue(new String(Files.readAllBytes(debug), StandardCharsets.UTF_8).contains("M:(none)"));
		} finally {
			Files.deleteIfExists(debug);
		}
	}

	@Test
	public void repeatsWithEndings() throws Exception {
		assertEquals("{<K:C>CDECDF}", body("|: C D |1 E :|2 F |]"));
		// Four passes play endings 1, 2, 3 and 4 in turn: C D, C E, C D, C F.
		assertEquals("{<K:C>CDCECDCF}", body("|: C |1,3 D :|2 E :|4 F |]"));
		// :: closes one repeat and opens the next, so E F and then G each play twice.
		assertEquals("{<K:C>CDCDEFEFGG}", body("C D :| E F :: G :|"));
	}

	@Test
	public void tupletsBrokenRhythmAndTies() throws Exception {
		assertEquals("{<K:C>C2/3D2/3E2/3F}", body("(3CDE F"));
		// The third number limits the tuplet to two notes, so E keeps its full length.
		assertEquals("{<K:C>C2/3D2/3EF}", body("(3:2:2CD E F"));
		// In 6/8 a quintuplet puts five notes in the time of three, 3/5 each.
		assertEquals("%%Tune:1\n%Track:defaultTrack\n{<K:C><L:/8>C3/5D3/5E3/5F3/5G3/5A}\n",
				convert("X:1\nM:6/8\nL:1/8\nK:C\n(5CDEFG A\n"));
		assertEquals("{<K:C>C3/2D/E/F3/2}", body("C>D E<F"));
		// ">>" splits two beats as 7/4 and 1/4.
		assertEquals("{<K:C>C7/4D/4E2}", body("C>>D E2"));
		// A tie between equal pitches merges C2-C2 into C4. D-E keeps its tie mark.
		assertEquals("{<K:C>C4D-E}", body("C2-C2 D-E"));
	}
}
