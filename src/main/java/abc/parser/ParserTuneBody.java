/*
 * Parses the body of an ABC tune one line at a time and writes the result into a Tune model. parse
 * either hands a whole information-field line to parseInformationField or scans the line symbol by
 * symbol, trying the Constant patterns in a fixed priority order and dispatching each match to a
 * parseX method. Those methods build a pending "next note" per track, held in ParseDataTrack, and
 * addActiveNextNote finishes it (lengths, octave, accidentals, key, transposition, decorations)
 * and places it in the track's melody, keyed by its Fraction position. The tune must be set with
 * setTune before parseStart, then parse is called once per body line and parseEnd flushes each
 * track's pending note.
 */
package abc.parser;

import static abc.parser.Constant.*;

import abc.score.AInformationField;
import abc.score.EAccidental;
import abc.score.EDecoration;
import abc.score.EDynamics;
import abc.score.GroupNote;
import abc.score.IInformationFieldClef;
import abc.score.InformationFieldDefine;
import abc.score.InformationFieldKey;
import abc.score.InformationFieldLength;
import abc.score.InformationFieldMeter;
import abc.score.InformationFieldVoice;
import abc.score.Key;
import abc.score.MapInformationField;
import abc.score.Note;
import abc.score.NoteUnit;
import abc.score.Track;
import abc.score.Tune;
import abc.util.Fraction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.regex.Matcher;

import util.Debug;

/***
 * 
 *         abc文件乐曲主体的分析器。
 * 
 */
public class ParserTuneBody {

	/**
	 * Reused for every whole-line and inline information field, such as the text inside "[K:...]".
	 */
	private ParserInformationField pInField;// 信息区分析器
	private Tune tune;// 待分析的模型
	/**
	 * Keys both tune.getTracks() and trackData, and may carry an overlay suffix after
	 * STR_OVERLAY_SEP; most helpers resolve the "active" track or note through this id.
	 */
	private String activeTrackId;// 当前轨道名
	/**
	 * Per-track parse state under the same ids as the tune's tracks; newTrack creates, switches
	 * and renames entries in both maps together so they stay in step.
	 */
	private HashMap<String, ParseDataTrack> trackData;// 轨道对应的附加数据

	/**
	 * These three flags are reset at the start and end of every parse call, so a chord or grace
	 * group never spans two lines.
	 */
	private boolean isParsingChord;// 目前是否正在分析和弦
	private boolean isParsingChordExist;// 和弦内目前是否已经有过音符
	private boolean isParsingGrace;// 目前是否正在分析倚音

	/**
	 * 构造方法，构造一个分析器
	 */
	public ParserTuneBody() {
		pInField = new ParserInformationField();
		// Only the parser state is reset here; tune stays null until setTune is called.
		clear();
	}

	/***
	 * 重置分析器的全部内容
	 */
	public void clear() {
		tune = null;
		// The default track gets its data entry up front, so parseStart and the first notes work
		// before any V: field appears.
		activeTrackId = InformationFieldVoice.DEFAULT_ID;
		trackData = new HashMap<>();
		trackData.put(activeTrackId, new ParseDataTrack());
	}

	/***
	 * 设置待分析的模型
	 * 
	 * @param tune
	 *            待分析的模型
	 */
	public void setTune(Tune tune) {
		this.tune = tune;
	}

	/***
	 * 获取当前的tune
	 * 
	 * @return tune
	 */
	public Tune getTune() {
		return tune;
	}

	/***
	 * 分析当前行所有文字，并将分析结果写入模型中
	 * 
	 * @param text
	 *            待分析的乐曲本体一行。
	 * @param comment
	 *            该行中的注释。
	 */
	public void parse(String text, String comment) {

		// When PTN_INLINE_INFO_FIELD finds a match, the whole line goes to parseInformationField
		// (the else branch); otherwise the line is scanned symbol by symbol.
		Matcher m = PTN_INLINE_INFO_FIELD.matcher(text);
		if (!m.find()) {

			// 不是整行都是信息区的情况

			boolean isParsingBar = false, isParsingInline = false;
			isParsingChord = false;
			isParsingChordExist = false;
			isParsingGrace = false;
			String substr = null;
			// Each branch matches its pattern against the rest of the line and adds m.end() - 1 to
			// idx, so the loop's own idx++ lands on the first character not yet consumed; the
			// order of the tests sets which reading wins.
			for (int idx = 0; idx < text.length(); idx++) {
				// Only the bar branches set isParsingBar, so isPreBar is true exactly when the
				// previous token was a bar line; parseBar receives it.
				boolean isPreBar = isParsingBar;
				isParsingBar = false;

				// Cutting the text at idx lets every pattern match at the current position.
				substr = text.substring(idx);

				/*
				 * 忽略字符或文字
				 */
				m = PTN_SKIP.matcher(substr);
				if (m.find()) {
					idx += m.end() - 1;
					continue;
				}

				/*
				 * 小节线
				 */
				m = PTN_BAR.matcher(substr);
				// Group 2 holds the bar or bracket character and group 1 an optional decoration
				// written before a "[" (used at the chord start).
				if (m.find()) {

					// A "[" outside a chord is tried in turn as an inline information field, a
					// numbered repeat ending, a stray "[", "[" followed by another bar, and
					// finally a chord start.
					if (!isParsingChord && m.group(2).equals("[")) {

						/*
						 * 和弦起始处
						 */
						String next = substr.substring(m.end());
						if (!isParsingGrace) {

							Matcher m2 = PTN_INLINE_INFO_FIELD.matcher(next);
							if (m2.find()) {

								// 遇到中括号信息区开始区域
								parseInformationField(m2.group(0), "");
								// The advance covers both the "[" and the field text;
								// isParsingInline makes the matching "]" be swallowed later
								// instead of read as a bar.
								idx += m.end() + m2.end() - 1;
								isParsingInline = true;
								continue;

							}
						}
						if (!isParsingGrace) {
							// A "[" followed by repeat numbers becomes a bar carrying a repeat
							// order, for example a second ending.
							Matcher m2 = PTN_REPEAT.matcher(next);
							if (m2.find()) {

								// 遇到重复记号
								parseBar(m.group(2), isPreBar);
								parseRepeatOrder(m2.group(0));
								idx += m.end() + m2.end() - 1;
								isParsingBar = true;
								continue;

							}
						}

						// Only the "[" is consumed here; the skipped text is handled by the
						// PTN_SKIP branch on the next pass.
						Matcher m2 = PTN_SKIP.matcher(next);
						if (m2.find()) {

							// 一般不可能，处理错误类型的乐谱
							idx += m.end() - 1;
							continue;
						}
						if (!isParsingGrace) {
							// A "[" directly followed by another bar is recorded as a bar on its
							// own, and the next bar is parsed on the next pass.
							m2 = PTN_BAR.matcher(next);
							if (m2.find()) {

								// 一般不可能，处理错误类型的乐谱
								parseBar(m.group(2), isPreBar);
								idx += m.end() - 1;
								isParsingBar = true;
								continue;
							}
						}
						// A decoration in front of "[" goes onto the pending note first, so
						// parseChordStart moves it into the chord decorations applied to every
						// chord member.
						if (m.group(1) != null) {
							parseDecoration(m.group(1));
						}
						parseChordStart();
						idx += m.end() - 1;
						continue;

					}
					// An ordinary bar outside chords and grace groups; a repeat ending right after
					// it, such as after "|", is attached to the same bar.
					if (!isParsingChord && !isParsingGrace && m.group(2).equals("|")) {

						/*
						 * 一般情况
						 */
						isParsingBar = true;
						String next = substr.substring(m.end());
						Matcher m2 = PTN_REPEAT.matcher(next);
						if (m2.find()) {

							// 遇到重复记号
							parseBar(m.group(2), isPreBar);
							parseRepeatOrder(m2.group(0));
							idx += m.end() + m2.end() - 1;
							continue;

						}

						parseBar(m.group(2), isPreBar);
						idx += m.end() - 1;
						continue;

					}
					// A "]" closes an inline field first, then an open chord, and otherwise counts
					// as a bar when no chord or grace group is open.
					if (m.group(2).equals("]")) {

						/*
						 * 中括号信息区结尾
						 */
						if (isParsingInline) {

							idx += m.end() - 1;
							isParsingInline = false;
							continue;

						} else if (isParsingChord) {

							/*
							 * 如果有和弦的话
							 */
							String next = substr.substring(m.end());
							// A length after the closing bracket scales the whole chord; for
							// "[CE]2" both members are doubled in parseChordEnd.
							Matcher m2 = PTN_LENGTH.matcher(next);
							if (m2.find()) {

								// 遇到结尾的长度和斜杠
								parseChordEnd(m2.group(1), m2.group(2));
								idx += m.end() + m2.end() - 1;
								continue;
							} else {

								parseChordEnd(null, null);
								idx += m.end() - 1;
								continue;
							}
						} else if (!isParsingChord && !isParsingGrace) {
							parseBar(m.group(2), isPreBar);
							idx += m.end() - 1;
							isParsingBar = true;
							continue;
						}

					}
					// Any other bar symbol outside chords and grace groups is a bar; inside them
					// the match is dropped and the later patterns are tried.
					if (!isParsingChord && !isParsingGrace) {
						parseBar(m.group(2), isPreBar);
						idx += m.end() - 1;
						isParsingBar = true;
						continue;
					}

				}

				/*
				 * 音符(x,z)
				 */
				m = PTN_NOTE.matcher(substr);
				// Notes are accepted inside chords and grace groups as well; the groups are
				// accidental, letter, octave marks, number, and slash or denominator part.
				if (m.find()) {

					// 遇到音符
					parseNote(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
					idx += m.end() - 1;
					continue;

				}

				/*
				 * 休止符(非GraceNote)
				 */
				if (!isParsingChord && !isParsingGrace) {
					// Rests and measure rests are only read outside chords and grace groups, so
					// the same text inside them falls through to the later patterns.
					m = PTN_REST.matcher(substr);
					if (m.find()) {

						// 遇到休止符
						parseRest(m.group(1), m.group(2), m.group(3));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 多休止符(非GraceNote)
				 */
				if (!isParsingChord && !isParsingGrace) {
					m = PTN_MEASURE_REST.matcher(substr);
					if (m.find()) {

						// 遇到多休止符
						parseMeasureRest(m.group(1), m.group(2));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 符号修饰符(优先于双引号判断)
				 */
				m = PTN_SYMBOL.matcher(substr);
				// Group 1 is the decoration name without its delimiters, checked before quoted
				// strings.
				if (m.find()) {

					// 遇到符号修饰符
					parseDecoration(m.group(1));
					idx += m.end() - 1;
					continue;

				}

				/*
				 * 双引号
				 */
				if (!isParsingChord && !isParsingGrace) {
					// The end of the quoted string is saved first because m is reused for the
					// annotation and chord-symbol patterns tried on the same text.
					m = PTN_STRING.matcher(substr);
					if (m.find()) {

						// 遇到双引号区域
						int end = m.end();
						String inside = m.group(1);
						m = PTN_ANNOTATION.matcher(substr);
						if (m.find()) {

							// 遇到注释
							parseAnnotation(m.group(1), m.group(2));
							idx += m.end() - 1;
							continue;

						}
						m = PTN_CHORD_STRING.matcher(substr);
						if (m.find()) {

							// 遇到和弦注解
							parseChordString(m.group(1), m.group(2), m.group(3));
							idx += m.end() - 1;
							continue;
						}

						// 非上述以外的字符，注释或和弦注解都不对的时候，只当字符串处理
						parseAnnotation(null, inside);
						idx += end - 1;
						continue;

					}
				}

				/*
				 * 节奏改变(非和弦)
				 */
				if (!isParsingChord) {
					// Broken rhythm marks are stored on the pending note, i.e. the note that
					// follows the mark.
					m = PTN_BROKEN.matcher(substr);
					if (m.find()) {

						// 遇到节奏改变
						parseBroken(m.group(1));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 连音线(非倚音)
				 */
				if (!isParsingGrace) {
					// A tie is attached to the note already placed, not to the pending one; see
					// parseTie.
					m = PTN_TIE.matcher(substr);
					if (m.find()) {

						// 遇到连音线
						parseTie(m.group(0));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 连音符(非和弦或倚音)
				 */
				if (!isParsingChord && !isParsingGrace) {

					// Groups are the tuplet's note count, its time and the number of affected
					// notes; the last two may be absent.
					m = PTN_GROUP_NOTES.matcher(substr);
					if (m.find()) {

						// 遇到连音符
						parseGroupNote(m.group(1), m.group(2), m.group(3));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 声部叠加(非和弦及倚音)
				 */
				if (!isParsingChord && !isParsingGrace) {

					// The length of the matched operator gives how many bars back the overlay
					// starts (see parseVoiceOverlay).
					m = PTN_VOICE_OVERLAY.matcher(substr);
					if (m.find()) {

						// 遇到声部叠加
						parseVoiceOverlay(m.group(1));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 开始倚音(非和弦或倚音)
				 */
				if (!isParsingChord && !isParsingGrace) {

					// A non-null group 1 marks the grace group as short.
					m = PTN_GRACE_START.matcher(substr);
					if (m.find()) {

						// 遇到开始倚音
						parseGraceStart(m.group(1));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 结束倚音
				 */
				if (isParsingGrace) {
					m = PTN_GRACE_END.matcher(substr);
					if (m.find()) {

						// 遇到结束倚音
						parseGraceEnd();
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 连音线起始处(非和弦及倚音)
				 */
				if (!isParsingChord && !isParsingGrace) {

					// Slur starts and ends both go through parseDecoration, which maps "(" and ")"
					// to SLUR_START and SLUR_END.
					m = PTN_SLUR_START.matcher(substr);
					if (m.find()) {

						// 遇到连音线起始处
						parseDecoration(m.group(1));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 连音线结束处(非和弦及倚音)
				 */
				if (!isParsingChord && !isParsingGrace) {

					m = PTN_SLUR_END.matcher(substr);
					if (m.find()) {

						// 遇到连音线结束处
						parseDecoration(m.group(1));
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 装饰符
				 */
				m = PTN_DECORATION.matcher(substr);
				// Here the whole match (group 0) is passed, unlike the symbol and slur branches,
				// which pass group 1.
				if (m.find()) {

					// 遇到装饰符
					parseDecoration(m.group(0));
					idx += m.end() - 1;
					continue;

				}

				/*
				 * 空格(非和弦及倚音)
				 */
				if (!isParsingChord && !isParsingGrace) {

					// A space ends the pending note; parseSpace moves its note decorations to the
					// previous note.
					m = PTN_SPACE.matcher(substr);
					if (m.find()) {

						// 遇到空格
						parseSpace();
						idx += m.end() - 1;
						continue;

					}
				}

				/*
				 * 自定义修饰符
				 */
				String chr = substr.substring(0, 1);
				LinkedList<AInformationField> field = getActiveTrack().getInformation("U", true);
				Iterator<AInformationField> iter = field.descendingIterator();
				boolean isFound = false;
				while (iter.hasNext()) {
					InformationFieldDefine def = (InformationFieldDefine) iter.next();
					if (!def.getKey().equals(chr))
						continue;
					// A definition is tried as a symbol decoration and then as an annotation; the
					// break below ends the search after the first definition with this key, even
					// when neither pattern matched.
					Matcher m2 = PTN_SYMBOL.matcher(def.getValue());
					if (m2.find()) {

						// 自定义符号修饰符
						parseDecoration(m2.group(1));
						isFound = true;

					} else {
						m2 = PTN_ANNOTATION.matcher(def.getValue());
						if (m2.find()) {

							// 自定义注解
							parseAnnotation(m2.group(1), m2.group(2));
							isFound = true;

						}
					}

					// 只使用最后一个同名的定义
					break;

				}
				// An unmatched character is only logged; the loop moves on by one character.
				if (!isFound) {
					// 类似一些错误写法的乐谱
					Debug.out("Ignored -> " + chr);
				}

				/*
				 * 已处理完成，继续下一个字符
				 */

			}

			// 如果遇到非空行末尾，和弦，倚音的结束符处理

			if (isParsingChord) {
				// A chord or grace group still open at the end of the line is closed here, with no
				// chord length.
				parseChordEnd(null, null);
			}

			if (isParsingGrace) {
				parseGraceEnd();
			}

		} else {
			// 信息区位置的处理
			Debug.out("Information Field -> " + m.group(0));
			// The comment reaches the information-field parser only for whole-line fields; inline
			// fields get an empty comment.
			parseInformationField(text, comment);
		}

		// 标志复位

		isParsingChord = false;
		isParsingChordExist = false;
		isParsingGrace = false;

		// The comment must not be null, since equals is called on it.
		if (!comment.equals("")) {
			Debug.out("Comment -> " + comment);
		}

	}

	/***
	 * 开始分析一段乐曲本体到模型
	 */
	public void parseStart() {

		// 更新轨道相关的分析器信息

		updateTrackDataClefFromTrack(activeTrackId);

	}

	/***
	 * 结束分析一段乐曲本体到模型
	 */
	public void parseEnd() {

		// 补充轨道作为结尾

		for (Entry<String, Track> entry : tune.getTracks().entrySet()) {

			// Each track still holds one pending note here, typically carrying a closing bar; it
			// is appended at the end of the melody with a zero length when none was set, after its
			// repeat marks are read.
			String trackId = entry.getKey();
			ParseDataTrack trackData = this.trackData.get(trackId);
			Note note = trackData.getNextNote();
			if (note != null) {
				if (note.getRealLength() == null) {
					note.setRealLength(Fraction.ZERO.clone());
				}
				updateRepeatBar(note);
				addNote(entry.getValue(), note);
			}

		}

	}

	/***
	 * 分析信息区
	 * 
	 * @param text
	 *            待分析的信息区一行。
	 * @param comment
	 *            该行中的注释。
	 */
	private void parseInformationField(String text, String comment) {
		// A null result means nothing was parsed and nothing is changed.
		MapInformationField mapField = pInField.parse(text, comment);
		if (mapField != null) {

			// 有一些永久生效的信息

			for (String name : mapField.keySet()) {
				for (AInformationField field : mapField.get(name)) {

					// 对一般情况，将信息加入到当前音符

					if (name.equals("V")) {
						// 对于Voice信息，需要有一个新的轨道

						newTrack(((InformationFieldVoice) field).getId());
					}

					if (!(field instanceof InformationFieldKey && ((InformationFieldKey) field).getKey().isNone())) {
						// 调号为None忽略丢弃，之后只使用其它调号信息
						getActiveNextNote().addInformation(name, field);
					}

					// Clef-bearing fields are also stored under INFO_FIELD_KEY_CLEF, where
					// updateTrackDataClefFromTrack finds them, and their non-null octave and
					// transposition values update the active track data at once.
					if (field instanceof IInformationFieldClef) {
						// clef，OctaveTotal处理

						getActiveNextNote().addInformation(INFO_FIELD_KEY_CLEF, field);
						IInformationFieldClef clef = (IInformationFieldClef) field;
						if (clef.getClefOctave() != null)
							getActiveTrackData().setClefOctave(clef.getClefOctave());
						if (clef.getOctave() != null)
							getActiveTrackData().setOctave(clef.getOctave());
						if (clef.getTransposition() != null)
							getActiveTrackData().setTransposition(clef.getTransposition());

					}

				}
			}

		}
	}

	/***
	 * 通过长度一般记号和撇号记号获得长度分数
	 * 
	 * @param length1
	 *            使用或缺省或分母的记号
	 * @param length2
	 *            斜杠的数量或直接指定的分母
	 *            
	 * @return 长度分数(不保证约分)
	 */
	private Fraction parseLength(String length1, String length2) {

		// 一般记号

		int num = 1, den = 1;
		// With both arguments null the result is 1/1, i.e. one unit note length.
		if (length1 != null) {
			num = Integer.parseInt(length1);
		}
		if (length2 != null) {
			// 表达式

			Matcher m = PTN_LENGTH_DEN.matcher(length2);
			// When PTN_LENGTH_DEN matches, its group 1 is the denominator taken directly;
			// otherwise each character of length2 halves the value, so "3" with "//" gives 3/(2^2)
			// = 3/4.
			if (m.find()) {

				// L:1/x形式

				den = Integer.parseInt(m.group(1));

			} else {

				// 撇号形式

				den = (int) Math.pow(2, length2.length());

			}
		}

		return new Fraction(num, den);

	}

	/***
	 * 将分析到的音符添加到模型中
	 * 
	 * @param accidental
	 *            升降号记号
	 * @param note
	 *            音符内容
	 * @param octave
	 *            八度记号
	 * @param length1
	 *            使用或缺省或分母的记号
	 * @param length2
	 *            斜杠的数量或直接指定的分母
	 */
	private void parseNote(String accidental, String note, String octave, String length1, String length2) {
		NoteUnit oNoteUnit = new NoteUnit();
		EAccidental oAccidental = null;
		int oOctave = 0;

		// An accidental string outside the five cases leaves oAccidental null, so the key or
		// earlier accidentals in the bar decide later.
		if (accidental != null) {
			// accidental

			switch (accidental) {

			case "^^":
				// 2升
				oAccidental = EAccidental.DOUBLE_SHARP;
				break;
			case "^":
				// 升
				oAccidental = EAccidental.SHARP;
				break;
			case "=":
				// 还原
				oAccidental = EAccidental.NATURAL;
				break;
			case "_":
				// 降
				oAccidental = EAccidental.FLAT;
				break;
			case "__":
				// 2降
				oAccidental = EAccidental.DOUBLE_FLAT;
				break;
			}
		}
		// Each mark shifts one octave: "''" gives +2 and ",,," gives -3.
		if (octave != null) {

			// 提高或降低一个八度，根据ABC规定'处理高8度，,处理低八度
			oOctave = octave.length() * (octave.startsWith("'") ? 1 : -1);

		}
		oNoteUnit.setAcci(oAccidental);
		oNoteUnit.setLength(parseLength(length1, length2));
		oNoteUnit.setNote(note);
		oNoteUnit.setOctave(oOctave);

		// The unit is committed straight away; inside a chord addActiveNextNote merges it into the
		// chord's note.
		getActiveNextNote().addNote(oNoteUnit);
		addActiveNextNote();
	}

	/***
	 * 将分析到的和弦起始处添加到模型中
	 */
	private void parseChordStart() {

		isParsingChord = true;
		isParsingChordExist = false;

		Note nextNote = getActiveNextNote();
		ParseDataTrack trackData = getActiveTrackData();
		// Decorations written before the chord move from the pending note into the track's chord
		// decorations, which updateUnitDecoration copies onto every chord member until
		// parseChordEnd clears them.
		trackData.getChordDecorations().addAll(nextNote.getUnitDecorations());
		nextNote.getUnitDecorations().clear();

	}

	/***
	 * 将分析到的和弦结束添加到模型中
	 * 
	 * @param length1
	 *            使用或缺省或分母的记号
	 * @param length2
	 *            斜杠的数量或直接指定的分母
	 */
	private void parseChordEnd(String length1, String length2) {

		Fraction oLength = parseLength(length1, length2);

		Track track = getActiveTrack();
		String trackId = activeTrackId;

		// An empty chord only resets the state. Otherwise the trailing length multiplies each
		// member, e.g. members of 1/8 with "2" become 1/4, and the note length and position,
		// skipped while the chord was open, are computed now.
		if (isParsingChordExist) {

			Note nextNote;
			if (isParsingGrace) {
				nextNote = getActiveTrackData().getGraceNote().getNotes().getLast();
			} else {
				// The chord's members were merged into the last melody entry by addNote, so that
				// entry is the chord.
				nextNote = getTailMelody(track, 1).getFirst().getValue();
			}
			for (NoteUnit unit : nextNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(oLength));
			}
			Fraction unitNoteLength = track.getUnitNoteLength();
			if (unitNoteLength == null) {
				unitNoteLength = InformationFieldLength.getDefaultLength(track.getMeterLength());
			}
			nextNote.calcRealLength(unitNoteLength);
			calcPosition(trackId);

		}

		isParsingChord = false;
		isParsingChordExist = false;

		// Cleared in every case, so chord decorations cannot leak onto the next note.
		getActiveTrackData().clearChordDecorations();

	}

	/***
	 * 将分析到的休止符添加到模型中
	 * 
	 * @param rest
	 *            休止符内容
	 * @param length1
	 *            使用或缺省或分母的记号
	 * @param length2
	 *            斜杠的数量或直接指定的分母
	 */
	private void parseRest(String rest, String length1, String length2) {

		NoteUnit oNoteUnit = new NoteUnit();

		oNoteUnit.setLength(parseLength(length1, length2));
		oNoteUnit.setNote(rest);

		getActiveNextNote().addNote(oNoteUnit);
		addActiveNextNote();

	}

	/***
	 * 将分析到的多休止符添加到模型中
	 * 
	 * @param rest
	 *            休止符内容
	 * @param length
	 *            小节数
	 */
	private void parseMeasureRest(String rest, String length) {

		// The length counts whole bars, not unit notes; calcRealLength multiplies it by the meter
		// length for "X" and "Z".
		NoteUnit oNoteUnit = new NoteUnit();

		int oLength = 1;
		if (length != null) {
			oLength = Integer.parseInt(length);
		}
		oNoteUnit.setLength(new Fraction(oLength));
		oNoteUnit.setNote(rest);

		getActiveNextNote().addNote(oNoteUnit);
		addActiveNextNote();
		
	}

	/***
	 * 将分析到的小节线添加到模型中
	 * 
	 * @param bar
	 *            小节线内容
	 * @param isPreBar
	 *            是否是上一小节是小节线且未被音符覆盖
	 */
	private void parseBar(String bar, boolean isPreBar) {
		ParseDataTrack trackData = getActiveTrackData();
		int overlay = trackData.getVoiceOverlay();
		// Inside an overlay the counter drops by one per bar; at zero the overlay track's bar
		// accidentals are cleared and parsing returns to the main track, so this bar lands on the
		// main track.
		if (overlay > 0) {
			overlay--;
			trackData.setVoiceOverlay(overlay);
			if (overlay == 0) {
				getActiveTrack().clearAccidental();
				String[] idOverlay = getTrackIdAndOverlay(activeTrackId);
				newTrack(idOverlay[0]);
			}
		}

		getActiveNextNote().addBar(bar, isPreBar);
		// Accidentals written in a bar hold only until the next bar line, so the record is cleared
		// at each bar.
		getActiveTrack().clearAccidental();
	}

	/***
	 * 将分析到的重复记号信息添加到模型中，并加入约束(从小到大排序)
	 * 
	 * @param order
	 *            重复记号内容
	 */
	private void parseRepeatOrder(String order) {
		// "1,3-4" yields [1, 3, 4]; a reversed range like "4-2" is swapped to 2..4. The list is
		// sorted but duplicates are kept, and non-numeric parts throw NumberFormatException.
		String[] orders = order.split(",");
		LinkedList<Integer> list = new LinkedList<>();
		for (String o : orders) {
			String[] oo = o.split("-");
			if (oo.length != 1) {
				int a = Integer.parseInt(oo[0]);
				int b = Integer.parseInt(oo[1]);
				if (b < a) {
					int temp = a;
					a = b;
					b = temp;
				}
				for (int i = a; i <= b; i++) {
					list.add(i);
				}
			} else {
				list.add(Integer.parseInt(oo[0]));
			}
		}
		Collections.sort(list);
		getActiveNextNote().setOrders(list);
	}

	/***
	 * 将分析到的符号修饰符添加到模型中
	 * 
	 * @param decoration
	 *            装饰符内容
	 */
	private void parseDecoration(String decoration) {

		String deco = decoration;
		// Longer runs collapse to the strongest level, e.g. "ffff" is read as "fff".
		if (deco.startsWith("fff"))
			deco = "fff";
		if (deco.startsWith("ppp"))
			deco = "ppp";

		Note nextNote = getActiveNextNote();
		// Note decorations stay on the Note; unit decorations are later copied onto each NoteUnit
		// by updateUnitDecoration (or into chord decorations by parseChordStart); dynamics set a
		// single value on the note.
		LinkedList<EDecoration> noteDeco = nextNote.getNoteDecorations();
		LinkedList<EDecoration> unitDeco = nextNote.getUnitDecorations();

		switch (deco) {

		case ".":
			// 断音
			unitDeco.add(EDecoration.STACCATO);
			return;
		case "^":
			// 升号
			noteDeco.add(EDecoration.SHARP);
			return;
		case "^^":
			// 重升号
			noteDeco.add(EDecoration.DOUBLE_SHARP);
			return;
		case "_":
			// 降号
			noteDeco.add(EDecoration.FLAT);
			return;
		case "__":
			// 重降号
			noteDeco.add(EDecoration.DOUBLE_FLAT);
			return;
		case "=":
			// 还原符号
			noteDeco.add(EDecoration.NATURAL);
			return;
		case "crescendo(":
			// 渐强记号开始
			noteDeco.add(EDecoration.CRES_START);
			return;
		case "crescendo)":
			// 渐强记号结束
			noteDeco.add(EDecoration.CRES_END);
			return;
		case "t<(":
			// 乐句渐强记号开始
			noteDeco.add(EDecoration.TRACK_CRES_START);
			return;
		case "t<)":
			// 乐句渐强记号结束
			noteDeco.add(EDecoration.TRACK_CRES_END);
			return;
		case "diminuendo(":
			// 渐弱记号开始
			noteDeco.add(EDecoration.DIMI_START);
			return;
		case "diminuendo)":
			// 渐弱记号结束
			noteDeco.add(EDecoration.DIMI_END);
			return;
		case "t>(":
			// 乐句渐弱记号开始
			noteDeco.add(EDecoration.TRACK_DIMI_START);
			return;
		case "t>)":
			// 乐句渐弱记号结束
			noteDeco.add(EDecoration.TRACK_DIMI_END);

			return;
		case "<(":
			// 渐强记号开始
			noteDeco.add(EDecoration.CRES_START);
			return;
		case "<)":
			// 渐强记号结束
			noteDeco.add(EDecoration.CRES_END);
			return;
		case ">(":
			// 渐弱记号开始
			noteDeco.add(EDecoration.DIMI_START);
			return;
		case ">)":
			// 渐弱记号结束
			noteDeco.add(EDecoration.DIMI_END);
			return;
		case "rit(":
			// 渐慢记号开始
			noteDeco.add(EDecoration.RITA_START);
			return;
		case "rit)":
			// 渐慢记号结束
			noteDeco.add(EDecoration.RITA_END);
			return;
		case "accel(":
			// 渐快记号开始
			noteDeco.add(EDecoration.ACCE_START);
			return;
		case "accel)":
			// 渐快记号结束
			noteDeco.add(EDecoration.ACCE_END);
			return;
		case "p":
			// piano
			nextNote.setDynamics(EDynamics.P);
			return;
		case "pp":
			// pianissimo
			nextNote.setDynamics(EDynamics.PP);
			return;
		case "ppp":
			// pppianissimo
			nextNote.setDynamics(EDynamics.PPP);
			return;
		case "mp":
			// mezzo piano
			nextNote.setDynamics(EDynamics.MP);
			return;
		case "mf":
			// mezzo forte
			nextNote.setDynamics(EDynamics.MF);
			return;
		case "f":
			// forte
			nextNote.setDynamics(EDynamics.F);
			return;
		case "ff":
			// fortissimo
			nextNote.setDynamics(EDynamics.FF);
			return;
		case "fff":
			// ffffortissimo
			nextNote.setDynamics(EDynamics.FFF);
			return;
		case "trill":
			// 颤音
			noteDeco.add(EDecoration.TRILL);
			return;
		case "trill(":
			// 颤音开始
			noteDeco.add(EDecoration.TRILL_START);
			return;
		case "trill)":
			// 颤音结束
			noteDeco.add(EDecoration.TRILL_END);
			return;
		case "accent":
		case "emphasis":
		case ">":
			// 重音
			unitDeco.add(EDecoration.ACCENT);
			return;
		case "arpeggio":
			// 琶音
			noteDeco.add(EDecoration.ARPEGGIO);
			return;
		case "lowermordent":
		case "mordent":
			// 务墩记号(波音)
			noteDeco.add(EDecoration.LOWER_MORDENT);
			return;
		case "uppermordent":
		case "pralltriller":
			// 上方记号(倒波音)
			noteDeco.add(EDecoration.UPPER_MORDENT);
			return;
		case "turn":
		case "invertedturnx":
			// 回旋音
			noteDeco.add(EDecoration.TURN);
			return;
		case "turnx":
		case "invertedturn":
			// 向上的回旋音
			noteDeco.add(EDecoration.TURNX);
			return;
		case ")":
			// 连音线结束
			getTailMelody(getActiveTrack(), 1).getFirst().getValue().getNoteDecorations().add(EDecoration.SLUR_END);
			return;
		case "(":
			// 连音线开始
			noteDeco.add(EDecoration.SLUR_START);
			return;

		}

		// Unknown Decoration

		Debug.out("Ignored Decoration -> " + deco);
		// Unknown names are logged and still recorded as NONE on the pending note.
		noteDeco.add(EDecoration.NONE);

	}

	/***
	 * 将分析到的注释添加到模型中
	 * 
	 * @param position
	 *            注解和双引号别位置描述内容
	 * @param text
	 *            注解的内容
	 */
	private void parseAnnotation(String position, String text) {

		// Velocity and expression patterns are tried first; their group 1 must parse as an
		// integer.
		Matcher m = PTN_VELOCITY.matcher(text);
		if (m.find()) {
			// 力度
			getActiveNextNote().setVelocity(Integer.parseInt(m.group(1)));
			return;
		}

		m = PTN_EXPRESSION.matcher(text);
		if (m.find()) {
			// 表现力度
			getActiveNextNote().setExpression(Integer.parseInt(m.group(1)));
			return;
		}

		switch (text) {
		// Quoted hairpin marks get a "t" prefix so they map to the TRACK_CRES and TRACK_DIMI
		// decorations, unlike the plain symbol forms.
		case "<(":
			// 乐句渐强记号开始
			parseDecoration("t" + text);
			return;
		case "<)":
			// 乐句渐强记号结束
			parseDecoration("t" + text);
			return;
		case ">(":
			// 乐句渐弱记号开始
			parseDecoration("t" + text);
			return;
		case ">)":
			// 乐句渐弱记号结束
			parseDecoration("t" + text);
			return;
		case "accel(":
			// 渐快记号开始
		case "rit(":
			// 渐慢记号开始
			parseDecoration(text);
			return;
		case "accel)":
			// 渐快记号结束
		case "rit)":
			// 渐慢记号结束
			parseDecoration(text);
			return;
		}

		Debug.out("Ignored Annotation -> " + position + text);

	}

	/***
	 * 将分析到的和弦注解添加到模型中
	 * 
	 * @param chord
	 *            自由和弦注解内容
	 * @param type
	 *            和弦注解类型
	 * @param base
	 *            和弦附加的bass
	 */
	private void parseChordString(String chord, String type, String base) {
		// TODO 实现和弦注解功能
		Debug.out("Chord -> " + chord + type + base);
	}

	/***
	 * 将分析到的节奏改变添加到模型中
	 * 
	 * @param broken
	 *            节奏改变的符号
	 */
	private void parseBroken(String broken) {

		// The sign gives the direction and the length the strength: ">>" gives 2 and "<" gives -1.
		// The value rides on the note after the mark and is applied when that note is positioned.
		int num = broken.length();
		if (broken.startsWith("<")) {
			num = -num;
		}
		getActiveNextNote().setBroken(num);

	}

	/***
	 * 将分析到的连结线标志添加到模型中
	 * 
	 * @param tie
	 *            连结线符号
	 */
	private void parseTie(String tie) {

		Note note;
		// The tie goes on the last note already placed: the last grace note inside a grace group,
		// the last melody entry otherwise.
		if (isParsingGrace) {
			note = getActiveTrackData().getGraceNote().getNotes().getLast();
		} else {
			Track track = getActiveTrack();
			note = getTailMelody(track, 1).getFirst().getValue();
		}

		if (!isParsingChord) {
			for (NoteUnit unit : note.getNotes()) {
				unit.setWithTie(true);
			}
		} else {
			// Inside a chord only the member just merged is tied, not the whole chord.
			note.getNotes().getLast().setWithTie(true);
		}

	}

	/***
	 * 将分析到的连音符添加到模型中
	 * 
	 * @param noteCount
	 *            连音符中的音符数
	 * @param wholeTime
	 *            连音符所占的时值(按音符数计)，缺省时根据音符数及拍号决定
	 * @param nextNoteCount
	 *            受连音符影响的后续音符数，缺省时与noteCount相同
	 */
	private void parseGroupNote(String noteCount, String wholeTime, String nextNoteCount) {

		int nNoteCount = Integer.parseInt(noteCount);
		int nWholeTime, nNextNoteCount;
		if (wholeTime != null) {
			nWholeTime = Integer.parseInt(wholeTime);
		} else {
			// Defaults when the time is omitted: 2, 4 or 8 notes take 3; 3 or 6 take 2; 5, 7 or 9
			// take 3 in 6/8, 9/8 or 12/8 and 2 in other meters. Other counts throw.
			switch (nNoteCount) {
			case 2:
			case 4:
			case 8:
				nWholeTime = 3;
				break;
			case 3:
			case 6:
				nWholeTime = 2;
				break;
			case 5:
			case 7:
			case 9:
				Fraction meterLength = getActiveTrack().getMeterLength();
				if (meterLength == null) {
					meterLength = InformationFieldMeter.getDefaultLength();
				}

				if (meterLength.equals(new Fraction(6, 8)) || meterLength.equals(new Fraction(9, 8))
						|| meterLength.equals(new Fraction(12, 8))) {
					nWholeTime = 3;
				} else {
					nWholeTime = 2;
				}
				break;
			default:
				throw new RuntimeException("Invalid Note Group NoteCount->" + nNoteCount);
			}
		}
		if (nextNoteCount != null) {
			nNextNoteCount = Integer.parseInt(nextNoteCount);
		} else {
			nNextNoteCount = nNoteCount;
		}

		// The group is stored on the pending note, which becomes the first note of the tuplet;
		// calcPosition later counts the following notes.
		getActiveNextNote().setGroupNote(new GroupNote(nNoteCount, nWholeTime, nNextNoteCount));

	}

	/***
	 * 将分析到的声部叠加处理添加到模型中
	 * 
	 * @param op
	 *            声部叠加符号
	 */
	private void parseVoiceOverlay(String op) {
		int count = op.length();

		// The overlay always branches from the main track; the search for a free overlay number
		// starts just above the current track's overlay number, so from the main track it starts
		// at 1.
		String[] idOverlay = getTrackIdAndOverlay(activeTrackId);
		String mainId = idOverlay[0];
		Track trackMain = tune.getTracks().get(mainId);
		ParseDataTrack trackDataMain = trackData.get(mainId);

		// The overlay begins at the count-th bar from the end of the main track, or at 0 when
		// there are not enough bars.
		Fraction startPos = lastBarPos(trackMain, count);// 开始叠加的位置(分数类)

		int overlay = getEmptyOverlayNo(mainId, 1 + Integer.parseInt(idOverlay[1]), startPos);
		String newTrackId = mainId + STR_OVERLAY_SEP + overlay;
		newTrack(newTrackId);

		// 初始化
		getActiveTrackData().setVoiceOverlay(count);
		Track trackNew = getActiveTrack();
		trackNew.setInformationField(trackMain.getInformationField());
		trackNew.setParent(trackMain.getParent());
		ParseDataTrack trackDataNew = getActiveTrackData();
		trackDataNew.setClef(trackDataMain.getClef());
		// An empty note at the start position lets the next addNote place the overlay's first note
		// right after it.
		getActiveTrack().setEmptyNoteAt(startPos);

	}

	/***
	 * 将分析到的倚音开始标记添加到模型中
	 * 
	 * @param shortGrace
	 *            是否是短倚音
	 */
	private void parseGraceStart(String shortGrace) {

		// Grace notes gather in a separate group in the track data and never enter the melody
		// directly.
		getActiveTrackData().initGrace(shortGrace != null);
		isParsingGrace = true;

	}

	/***
	 * 将分析到的倚音结束标记添加到模型中
	 */
	private void parseGraceEnd() {
		isParsingGrace = false;
		ParseDataTrack trackData = getActiveTrackData();
		// The finished group attaches to the main pending note, i.e. the note that follows the
		// grace group.
		getActiveNextNote().setGrace(trackData.getGraceNote());
		getActiveTrackData().setGraceNote(null);

	}

	/***
	 * 将分析到的空格添加到模型中
	 */
	private void parseSpace() {

		Track track = getActiveTrack();
		// Only the note decorations move to the note already placed, with TURN and TURNX turned
		// into their AFTER_ forms; the pending note is then replaced by a fresh one.
		Note prevNote = getTailMelody(track, 1).getFirst().getValue();

		LinkedList<EDecoration> prevDeco = prevNote.getNoteDecorations();
		LinkedList<EDecoration> newDeco = getActiveNextNote().getNoteDecorations();

		for (EDecoration deco : newDeco) {
			switch (deco) {
			case TURN:
				prevDeco.add(EDecoration.AFTER_TURN);
				break;
			case TURNX:
				prevDeco.add(EDecoration.AFTER_TURNX);
				break;
			default:
				prevDeco.add(deco);
				break;
			}
		}

		newNote();

	}

	/***
	 * 将分析中的音符清除和弦可用标志，生成新的音符
	 */
	private void newNote() {

		if (isParsingGrace) {
			getActiveTrackData().setNextGraceNote(new Note());
		} else {
			getActiveTrackData().setNextNote(new Note());
		}

	}

	/***
	 * 添加新的轨道且设置标志
	 * 
	 * @param id
	 *            将要创建的轨道的名称
	 */
	private void newTrack(String id) {

		String defaultId = InformationFieldVoice.DEFAULT_ID;

		// 新建轨道的处理

		String[] idOverlay = getTrackIdAndOverlay(id);

		// Runs only when a main voice id arrives while the active track still belongs to the
		// default id, e.g. the first V: field: every default track, main and overlays, is renamed
		// to the new voice id with its overlay suffix kept, in both tune and trackData, so earlier
		// notes belong to that voice.
		if (idOverlay[1].equals("0") && getTrackIdAndOverlay(activeTrackId)[0].equals(defaultId)) {

			// 仅处理无V指令的情况。另外，对于轨道重叠的情况只处理Main轨道

			String mainId = idOverlay[0];

			// 将当前所有有轨道名的轨道改为没有轨道名的

			// 获取所有已经实际存在的轨道

			LinkedList<String> list = new LinkedList<>();
			// The ids are collected first because the tracks map is changed while renaming.
			for (String trackId : tune.getTracks().keySet()) {
				idOverlay = getTrackIdAndOverlay(trackId);
				if (idOverlay[0].equals(defaultId)) {
					list.add(trackId);
				}
			}

			// 所有轨道轨道名改变处理

			for (String trackId : list) {
				idOverlay = getTrackIdAndOverlay(trackId);
				String newId = mainId;
				if (!idOverlay[1].equals("0")) {
					newId += STR_OVERLAY_SEP + idOverlay[1];
				}
				Track track = tune.getTracks().remove(trackId);
				track.setTrackId(newId);
				tune.addTrack(newId, track);
				ParseDataTrack trackData = this.trackData.remove(trackId);
				this.trackData.put(newId, trackData);
			}
			// 改名后的轨道也要读取曲头中该轨道的谱号信息
			updateTrackDataClefFromTrack(mainId);

		}

		// The track and its parse data are created only if missing, so switching back to an
		// existing voice resumes it.
		activeTrackId = id;
		Track track = getActiveTrack();
		if (track == null) {

			// 该轨道不存在

			Track newTrack = new Track();
			newTrack.setTrackId(id);
			tune.addTrack(id, newTrack);

		}
		ParseDataTrack trackData = this.trackData.get(id);
		if (trackData == null) {

			this.trackData.put(id, new ParseDataTrack());
			updateTrackDataClefFromTrack(id);

		}

	}

	/***
	 * 获取当前音符正在插入处的轨道模型
	 * 
	 * @return 当前音符正在插入处的轨道模型
	 */
	private Track getActiveTrack() {
		return tune.getTracks().get(activeTrackId);
	}

	/***
	 * 获取当前音符正在插入处的轨道附加信息
	 * 
	 * @return 当前音符正在插入处的轨道附加信息
	 */
	private ParseDataTrack getActiveTrackData() {
		return trackData.get(activeTrackId);
	}

	/***
	 * 获取将要插入模型中用于分析的音符。
	 * 
	 * @return 用于插入分析时的音符。
	 */
	private Note getActiveNextNote() {

		ParseDataTrack trackData = getActiveTrackData();
		// Inside a grace group the pending grace note is built instead of the main one.
		return isParsingGrace ? trackData.getNextGraceNote() : trackData.getNextNote();

	}

	/***
	 * 添加目前完全分析结束的音符到轨道中。 <br>
	 * 此函数为非和弦内处理用，是一般实际插入处理入口。
	 */
	private void addActiveNextNote() {

		Track track = getActiveTrack();
		String trackId = activeTrackId;

		Note nextNote = getActiveNextNote();

		// 更新注解类信息

		updateRepeatBar(nextNote);// 重复记号处理

		copyInformationField(nextNote, track);// 将信息区整理到轨道中

		// 准备不可缺的元素

		Fraction unitNoteLength = track.getUnitNoteLength();
		Fraction meterLength = track.getMeterLength();
		if (unitNoteLength == null) {
			unitNoteLength = InformationFieldLength.getDefaultLength(meterLength);
		}
		if (meterLength == null) {
			meterLength = InformationFieldMeter.getDefaultLength();
		}

		// 准备获取实际长度

		calcRealLength(nextNote, unitNoteLength, meterLength);// 分析长度等处理
		applyOctave(trackId, nextNote);
		// Normalising the letter case before updateAccidental makes "C" at octave 1 and "c" at
		// octave 0 share one bar-accidental record.
		optimizeOctave(nextNote);
		updateAccidental(track, nextNote);// 记录或沿用小节内的升降号

		// 以上处理不涉及位置和时间的处理。

		applyKey(track, nextNote);
		// Transposition runs after the key so it starts from the full pitch; it rewrites the
		// octave, hence the second optimizeOctave.
		applyTransposition(trackId, nextNote);
		optimizeOctave(nextNote);
		updateUnitDecoration(trackId, nextNote);

		// 插入音符处理

		if (isParsingGrace) {
			addNoteInGrace(trackId, nextNote);
		} else {
			addNote(track, nextNote);

		}

		// 处理音符位置

		if (isParsingChord) {

			isParsingChordExist = true;

		} else {
			calcPosition(trackId);

		}

		// 准备下一个音符

		newNote();

	}

	/***
	 * 向音轨添加非和弦且非倚音的音符
	 * 
	 * @param track
	 *            正在添加的音轨
	 * @param note
	 *            需要添加的音符
	 */
	private void addNote(Track track, Note note) {

		Entry<Fraction, Note> entry = getTailMelody(track, 1).getFirst();
		Note prevNote = entry.getValue();

		// The second and later chord members merge into the last melody entry together with their
		// information fields; the first member is placed normally.
		if (isParsingChord && isParsingChordExist) {

			// 和弦中的音符合并处理

			copyInformationField(note, prevNote);
			for (NoteUnit unit : note.getNotes()) {
				prevNote.addNote(unit);
			}

		} else {

			// 非和弦时直接加入末端音符后

			Fraction nextPos = Fraction.add(entry.getKey(), prevNote.getRealLength());
			// The new note starts where the last one ends: a note at 1/2 lasting 1/8 puts the next
			// at 5/8.
			track.getMelody().put(nextPos, note);
		}

	}

	/***
	 * 向倚音组添加非和弦音符
	 * 
	 * @param trackId
	 *            正在添加的音轨名
	 * @param note
	 *            需要添加的音符
	 */
	private void addNoteInGrace(String trackId, Note note) {

		ParseDataTrack trackData = this.trackData.get(trackId);

		if (isParsingChord && isParsingChordExist) {

			// 和弦中的音符合并处理

			Note prevNote = trackData.getGraceNote().getNotes().getLast();
			copyInformationField(note, prevNote);
			for (NoteUnit unit : note.getNotes()) {
				prevNote.addNote(unit);
			}

		} else {

			// 非和弦时直接加入末端音符后

			trackData.addNoteToGrace(note);

		}

	}

	/***
	 * 根据前音符的实际长度和断音，更新当前音符在轨道中实际位置。<br>
	 * 注意，对于倚音只进行断音处理，而不更新位置(调用时isParsingGrace必须为true)。
	 * 
	 * @param trackId
	 *            待处理的目标轨道Id
	 */
	private void calcPosition(String trackId) {

		if (!isParsingGrace) {

			Track track = tune.getTracks().get(trackId);
			Note prevNote = getTailMelody(track, 1).getFirst().getValue();
			// The note just placed carries any broken-rhythm mark read before it, so it and its
			// predecessor are rescaled together.
			if (prevNote.getBroken() != 0) {
				updateBrokenRhythm(track);
			}

			LinkedList<int[]> groupNoteStartPos = trackData.get(trackId).getGroupNoteStartPos();

			// 对于刚前音符为连音处理

			GroupNote groupNote = prevNote.getGroupNote();
			// When the note just placed opens a tuplet, a counter pair starting at (r, r) is
			// pushed, and the loop below decrements it for this note as well. For "(3ABC" it goes
			// 2, 1, 0, and at 0 the last three notes are rescaled.
			if (groupNote != null) {
				// 每次插入检查连音符记号
				groupNoteStartPos.add(new int[] { groupNote.getNextNoteCount(), groupNote.getNextNoteCount() });
			}

			Iterator<int[]> iter = groupNoteStartPos.iterator();
			while (iter.hasNext()) {
				int[] groupNoteCount = iter.next();

				if (--groupNoteCount[ParseDataTrack.GROUP_NOTE_REMAIN] == 0) {
					updateGroupNote(track, groupNoteCount[ParseDataTrack.GROUP_NOTE_TOTAL_COUNT]);
					iter.remove();
				}
			}

		} else {

			// Grace notes have no positions, so only their broken rhythm is handled.
			LinkedList<Note> notes = getActiveTrackData().getGraceNote().getNotes();
			Note prevNote = notes.getLast();
			if (prevNote.getBroken() != 0) {
				updateBrokenRhythmInGrace(notes);
			}

		}

	}

	/***
	 * 分析重复记号，并将结果更新到模型中
	 * 
	 * @param note
	 *            刚刚分析完成的音符。
	 */
	private void updateRepeatBar(Note note) {

		String bar = note.getBar();
		Matcher m = PTN_REPEAT_START.matcher(bar);
		// The length of group 1 is stored as the repeat count for starts and ends.
		if (m.find()) {

			// 重复开始记号

			note.setRepeatStart(m.group(1).length());

		}
		m = PTN_REPEAT_END.matcher(bar);
		if (m.find()) {

			// 重复结束记号

			note.setRepeatEnd(m.group(1).length());

		}
		m = PTN_REPEAT_START_END.matcher(bar);
		if (m.find()) {

			// 同时为重复结束和重复开始的记号

			int start = 1;
			// A combined mark counts as one start, with the rest of its group 1 length as the end:
			// a group of length 3 gives start 1 and end 2.
			note.setRepeatStart(start);
			note.setRepeatEnd(m.group(1).length() - start);

		}

	}

	/***
	 * 从音符复制同一小节内尚未使用的信息区相关信息到轨道类
	 * 
	 * @param note
	 *            从中复制信息区的音符模型。
	 * @param track
	 *            复制到的轨道模型。
	 */
	private void copyInformationField(Note note, Track track) {

		// Copying the fields into the track is what makes them visible to later track lookups such
		// as unit length, meter and the "K" list.
		MapInformationField mapField = note.getInformationField();
		for (String name : mapField.keySet()) {
			for (AInformationField field : mapField.get(name)) {

				track.addInformation(name, field);

			}
		}

	}

	/***
	 * 从音符复制同一小节内尚未使用的信息区相关信息到另一个音符中
	 * 
	 * @param noteSrc
	 *            从中复制信息区的音符模型。
	 * @param noteDest
	 *            复制到的音符模型。
	 */
	private void copyInformationField(Note noteSrc, Note noteDest) {

		// Used for chord members so their fields travel with the merged note.
		MapInformationField mapField = noteSrc.getInformationField();
		for (String name : mapField.keySet()) {
			for (AInformationField field : mapField.get(name)) {

				noteDest.addInformation(name, field);

			}
		}
	}

	/***
	 * 分析音符长度及连音符并更新模型中的音符实际长度信息
	 * 
	 * @param note
	 *            刚刚分析完成的音符。
	 * @param unitNoteLength
	 *            最小长度分数(不保证约分)
	 * @param meterLength
	 *            小节长度分数(不保证约分)
	 */
	private void calcRealLength(Note note, Fraction unitNoteLength, Fraction meterLength) {

		for (NoteUnit unit : note.getNotes()) {
			if (!unit.isRealLength()) {
				// "X" and "Z" count whole bars: Z4 in 3/4 becomes 4 × 3/4 = 3. They are lowercased
				// afterwards so later steps treat them as ordinary rests.
				if (unit.getNote().equals("X") || unit.getNote().equals("Z")) {

					// 整小节音符

					unit.setRealLength(unit.getLength().mul(meterLength));
					unit.setNote(unit.getNote().toLowerCase());

				} else {

					// 一般情况音符

					unit.setRealLength(unit.getLength().mul(unitNoteLength));

				}
			}
		}

		// 根据每个NoteUnit的实际长度分析整个Note实际长度

		note.calcRealLength(unitNoteLength);

	}

	/***
	 * 根据父乐谱添加该部分的八度总和
	 * 
	 * @param trackId
	 *            当前添加到的轨道Id
	 * @param nextNote
	 *            准备添加到轨道中的音符
	 */
	private void applyOctave(String trackId, Note nextNote) {

		ParseDataTrack trackData = this.trackData.get(trackId);
		if (trackData.getOctaveTotal() != null && trackData.getOctaveTotal() != 0) {

			for (NoteUnit unit : nextNote.getNotes()) {
				// Rests are skipped so they never pick up an octave.
				if ("xzXZ".indexOf(unit.getNote()) >= 0)
					continue;
				unit.setOctave(unit.getOctave() + trackData.getOctaveTotal());
			}

		}

	}

	/***
	 * 根据父乐谱添加该部分的转调
	 * 
	 * @param trackId
	 *            当前添加到的轨道Id
	 * @param nextNote
	 *            准备添加到轨道中的音符
	 */
	private void applyTransposition(String trackId, Note nextNote) {

		Track track = tune.getTracks().get(trackId);
		ParseDataTrack trackData = this.trackData.get(trackId);
		// Twelve semitone slots per octave, uppercase then lowercase, with "_" at the black keys;
		// an index in this table is a semitone count from C.
		String stepString = "C_D_EF_G_A_Bc_d_ef_g_a_b";

		if (trackData.getTransposition() != null && trackData.getTransposition() != 0) {

			for (NoteUnit unit : nextNote.getNotes()) {

				int step = stepString.indexOf(unit.getNote());
				if (step < 0) {
					continue;
				}
				// The letter's row already gives one octave, so "c" at octave 0 is 12 and "C" at
				// octave 1 is also 12.
				step += unit.getOctave() * 12;// 加上八度偏移

				EAccidental acci = unit.getAcci();
				if (acci != null) {
					switch (acci) {
					case DOUBLE_FLAT:
						step -= 2;
						break;
					case DOUBLE_SHARP:
						step += 2;
						break;
					case FLAT:
						step--;
						break;
					case NATURAL:
						break;
					case SHARP:
						step++;
						break;
					}
				}

				step += trackData.getTransposition();

				// The step is folded into 0..23 and the octave adjusted, preferring the lowercase
				// row for higher octaves and the uppercase row for lower ones; e.g. -3 becomes
				// step 9 ("A") with octave -1.
				int octave = 0;
				while (step < 0) {
					octave--;
					step += 12;
				}
				while (step >= stepString.length()) {
					octave++;
					step -= 12;
				}
				if (octave > 0 && step < 12) {
					octave--;
					step += 12;
				}
				if (octave < 0 && step >= 12) {
					octave++;
					step -= 12;
				}
				unit.setOctave(octave);

				// 计算八度后确定字母和升降号

				String noteString = stepString.substring(step, step + 1);
				// A black-key slot is spelled from its neighbours: "B" raised by 2 gives slot 13,
				// written as "c" sharp when "c" is already sharp in the bar or key, otherwise as
				// "d" flat.
				if (noteString.equals("_")) {

					// 黑键位置，需要选择升号或降号表示

					noteString = stepString.substring(step - 1, step);// 下方的音名

					// 查看下方音名在小节内是否已有升降号

					acci = track.getAccidental(noteString + octave);
					if (acci == null) {

						// 小节内没有，查看调号

						LinkedList<AInformationField> field = track.getInformation("K");
						if (field != null) {
							Key key = ((InformationFieldKey) field.getLast()).getKey();
							acci = key.getAccidental(noteString);
						}

					}
					if (acci == EAccidental.SHARP) {

						// 已是升号时用下方音名加升号表示

						unit.setNote(noteString);
						unit.setAcci(EAccidental.SHARP);

					} else {

						// 否则用上方音名加降号表示

						noteString = stepString.substring(step + 1, step + 2);
						unit.setNote(noteString);
						unit.setAcci(EAccidental.FLAT);

					}
				} else {
					// Every pitched unit leaves with an explicit accidental, NATURAL on white
					// keys, so the key is not applied to it again.
					unit.setNote(noteString);
					unit.setAcci(EAccidental.NATURAL);
				}

			}

		}

	}

	/***
	 * 根据当前的Key-Signature添加转调记号
	 * 
	 * @param track
	 *            当前添加到的轨道
	 * @param nextNote
	 *            准备添加到轨道中的音符
	 */
	private void applyKey(Track track, Note nextNote) {

		LinkedList<AInformationField> list = track.getInformation("K");
		if (list != null) {

			// Only the last K field counts, and only units with no accidental, written or carried
			// from earlier in the bar, take it from the key.
			Key key = ((InformationFieldKey) list.getLast()).getKey();
			for (NoteUnit unit : nextNote.getNotes()) {
				if ("xzXZ".indexOf(unit.getNote()) >= 0)
					continue;
				if (unit.getAcci() != null) {
					continue;
				}
				unit.setAcci(key.getAccidental(unit.getNote()));
			}

		}

	}

	/***
	 * 将大写高八度的转换为小写低八度表示。同时消除音符的自然8度。
	 * 
	 * @param nextNote
	 *            准备添加到轨道中的音符
	 */
	private void optimizeOctave(Note nextNote) {

		for (NoteUnit unit : nextNote.getNotes()) {
			// One octave at a time is folded into the letter case: "C" at octave 1 becomes "c" at
			// 0, and "c" at -1 becomes "C" at 0; "C" at octave 2 only reaches "c" at 1.
			if (unit.getOctave() > 0 && unit.getNote().equals(unit.getNote().toUpperCase())) {
				unit.setOctave(unit.getOctave() - 1);
				unit.setNote(unit.getNote().toLowerCase());
			}
			if (unit.getOctave() < 0 && unit.getNote().equals(unit.getNote().toLowerCase())) {
				unit.setOctave(unit.getOctave() + 1);
				unit.setNote(unit.getNote().toUpperCase());
			}
		}

	}

	/***
	 * 根据音符的升降号更新Track的unit音符升降记录。
	 * 
	 * @param track
	 *            当前音符操作的轨道。
	 * @param nextNote
	 *            准备添加到轨道中的音符
	 */
	private void updateAccidental(Track track, Note nextNote) {

		for (NoteUnit unit : nextNote.getNotes()) {
			EAccidental acci = unit.getAcci();
			// The key combines letter and octave, e.g. "c0", so accidentals hold per pitch until
			// parseBar clears them.
			String noteOctave = unit.getNote() + unit.getOctave();
			if (acci != null) {

				// 有任何情况记录一次

				track.putAccidental(noteOctave, acci);

			} else {
				acci = track.getAccidental(noteOctave);
				if (acci != null) {

					// 设置声明过的一样的记号

					unit.setAcci(acci);

				}
			}
		}

	}

	/***
	 * 获得轨道中最后count个音符
	 * 
	 * @param track
	 *            待处理轨道
	 * @param count
	 *            需要获得的音符数
	 * @return 轨道中最后count个音符(位置，音符)
	 */
	private LinkedList<Entry<Fraction, Note>> getTailMelody(Track track, int count) {

		LinkedList<Entry<Fraction, Note>> list = new LinkedList<>();
		NavigableMap<Fraction, Note> map = track.getMelody().descendingMap();
		Iterator<Entry<Fraction, Note>> iter = map.entrySet().iterator();
		// Entries are collected from the end and put at the front, so the list is in ascending
		// position order and shorter than count when the melody is short.
		while (count > 0 && iter.hasNext()) {
			list.addFirst(iter.next());
			count--;
		}
		return list;

	}

	/***
	 * 处理轨道中刚添加了一个音符后的节奏转换。
	 * 
	 * @param track
	 *            需要处理的轨道。
	 */
	private void updateBrokenRhythm(Track track) {

		LinkedList<Entry<Fraction, Note>> entryList = getTailMelody(track, 2);
		Note prevNote = entryList.get(0).getValue();
		Fraction nextPos = entryList.get(1).getKey();
		Note nextNote = entryList.get(1).getValue();
		int broken = nextNote.getBroken();
		if (nextNote == null || prevNote == null || broken == 0) {
			return;
		}
		// For ">" (1) scale is 1/2: two 1/8 notes become 3/16 and 1/16, and the second moves 1/16
		// later. For "<" the shares are swapped and the second note moves earlier.
		Fraction scale = new Fraction(1, (int) Math.pow(2, Math.abs(broken)));

		if (broken > 0) {

			track.getMelody().remove(nextPos);
			// The shift uses the second note's length before scaling, multiplied by 1 - scale.
			track.getMelody().put(nextPos.clone().add(new Fraction(1).sub(scale).mul(nextNote.getRealLength())),
					nextNote);
			Fraction prevLength = new Fraction(2).sub(scale);
			for (NoteUnit unit : prevNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(prevLength));
			}
			prevNote.setRealLength(prevNote.getRealLength().mul(prevLength));
			for (NoteUnit unit : nextNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(scale));
			}
			nextNote.setRealLength(nextNote.getRealLength().mul(scale));

		} else {

			track.getMelody().remove(nextPos);
			track.getMelody().put(nextPos.clone().sub(new Fraction(1).sub(scale).mul(nextNote.getRealLength())),
					nextNote);

			for (NoteUnit unit : prevNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(scale));
			}
			prevNote.setRealLength(prevNote.getRealLength().mul(scale));
			Fraction nextLength = new Fraction(2).sub(scale);
			for (NoteUnit unit : nextNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(nextLength));
			}
			nextNote.setRealLength(nextNote.getRealLength().mul(nextLength));

		}

	}

	/***
	 * 处理刚添加了一个音符的节奏转换。
	 * 
	 * @param notes
	 *            需要处理的倚音组。
	 */
	private void updateBrokenRhythmInGrace(LinkedList<Note> notes) {

		Note prevNote = notes.get(notes.size() - 2);
		Note nextNote = notes.getLast();
		int broken = nextNote.getBroken();
		if (nextNote == null || prevNote == null || broken == 0) {
			return;
		}
		// Same length split as updateBrokenRhythm, with no positions to move.
		Fraction scale = new Fraction(1, (int) Math.pow(2, Math.abs(broken)));

		if (broken > 0) {

			Fraction prevLength = new Fraction(2).sub(scale);
			for (NoteUnit unit : prevNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(prevLength));
			}
			prevNote.setRealLength(prevNote.getRealLength().mul(prevLength));
			for (NoteUnit unit : nextNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(scale));
			}
			nextNote.setRealLength(nextNote.getRealLength().mul(scale));

		} else {

			for (NoteUnit unit : prevNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(scale));
			}
			prevNote.setRealLength(prevNote.getRealLength().mul(scale));
			Fraction nextLength = new Fraction(2).sub(scale);
			for (NoteUnit unit : nextNote.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(nextLength));
			}
			nextNote.setRealLength(nextNote.getRealLength().mul(nextLength));

		}

	}

	/***
	 * 处理最后count个连音符(不处理记号)
	 * 
	 * @param track
	 *            待处理轨道
	 * @param count
	 *            待处理连音符数量(不包括连音符记号处理)
	 */
	private void updateGroupNote(Track track, int count) {

		LinkedList<Entry<Fraction, Note>> entryList = getTailMelody(track, count);
		Fraction posNow = entryList.get(0).getKey().clone();
		Note startNote = track.getMelody().get(posNow);
		GroupNote groupNote = startNote.getGroupNote();
		// The first of the last count entries holds the GroupNote; for "(3" the scale is 2/3, so
		// three 1/8 notes become 1/12 each.
		Fraction scale = new Fraction(groupNote.getWholeTime(), groupNote.getNoteCount());

		for (int i = 0; i < count; i++) {

			Fraction pos = entryList.get(i).getKey();
			Note note = entryList.get(i).getValue();
			if (i != 0) {

				// 第1个音符不用修改位置

				track.getMelody().remove(pos);
				// Each later note is re-keyed to the running position so the rescaled notes stay
				// back to back; the first keeps its position.
				track.getMelody().put(posNow.clone(), note);

			}

			Fraction length = note.getRealLength().clone().mul(scale);
			note.setRealLength(length);
			for (NoteUnit unit : note.getNotes()) {
				unit.setRealLength(unit.getRealLength().mul(scale));
			}

			// Fraction.add changes posNow itself, which is why a clone is stored as the key.
			posNow.add(length);

		}

	}

	/***
	 * 将和弦及音符的Decoration追加到每个NoteUnit的Decoration中
	 * 
	 * @param trackId
	 *            当前音符操作的轨道Id。
	 * @param note
	 *            准备添加到轨道中的音符
	 */
	private void updateUnitDecoration(String trackId, Note note) {

		ParseDataTrack trackData = this.trackData.get(trackId);
		for (NoteUnit unit : note.getNotes()) {
			unit.getDecorations().addAll(trackData.getChordDecorations());
			unit.getDecorations().addAll(note.getUnitDecorations());
		}
		// Clearing the note's list keeps its unit decorations from being applied twice; chord
		// decorations stay until parseChordEnd.
		note.getUnitDecorations().clear();

	}

	/***
	 * 获取Track的id及overlay
	 * 
	 * @param trackId
	 *            待处理的trackId
	 * @return Track的id及overlay(id,overlay)
	 */
	public static String[] getTrackIdAndOverlay(String trackId) {
		String[] idOverlay = { "", "" };
		// The split limit of 2 keeps later separators in the overlay part, and an id without a
		// separator gets overlay "0". The separator is read as a regular expression by
		// String.split.
		String[] split = trackId.split(STR_OVERLAY_SEP, 2);
		idOverlay[0] = split[0];
		idOverlay[1] = split.length == 1 ? "0" : split[1];
		return idOverlay;
	}

	/***
	 * 获得倒数第count个小节线的位置(若不够返回第0位)
	 * 
	 * @param track
	 *            将要处理的轨道
	 * @param count
	 *            倒数第count个小节线(至少为1)
	 * @return 位置(分数类型)(不保证约分)
	 */
	private Fraction lastBarPos(Track track, int count) {
		Fraction barPos = Fraction.ZERO.clone();
		Iterator<Entry<Fraction, Note>> iter = track.getMelody().descendingMap().entrySet().iterator();
		int remain = count;
		while (iter.hasNext()) {
			Entry<Fraction, Note> entry = iter.next();
			Fraction pos = entry.getKey();
			Note note = entry.getValue();
			// Only notes marked as following a bar count; with count 1 this is the position of the
			// last such note.
			if (note.isNoteAfterBar()) {
				if (--remain == 0) {
					barPos = pos.clone();
					break;
				}
			}
		}
		return barPos;
	}

	/***
	 * 获得没有音符的空声部编号
	 * 
	 * @param trackId
	 *            主轨道Id
	 * @param startOverlay
	 *            从第几个叠加处开始
	 * @param startPos
	 *            需要插入的位置
	 * @return 没有音符的空声部编号
	 */
	private int getEmptyOverlayNo(String trackId, int startOverlay, Fraction startPos) {
		int overlay = startOverlay;
		while (true) {
			// The first overlay number whose track is missing or has no note at startPos is used:
			// if overlay 1 has a note there and overlay 2 does not exist, the result is 2.
			Track track = tune.getTracks().get(trackId + STR_OVERLAY_SEP + overlay);
			if (track == null) {
				// 没有这个轨道，直接使用
				break;
			}
			Note note = track.getMelody().get(startPos);
			if (note == null) {
				// 找到空音符
				break;
			}
			overlay++;
		}
		return overlay;
	}

	/***
	 * 从Track更新Clef，OctaveTotal信息
	 * 
	 * @param trackId
	 *            将要获取Clef，OctaveTotal信息区的Track模型
	 */
	private void updateTrackDataClefFromTrack(String trackId) {

		ParseDataTrack trackData = this.trackData.get(trackId);
		// The clef fields are applied in order, so the last non-null value of each setting wins;
		// the track for trackId must already exist.
		for (AInformationField field : tune.getTracks().get(trackId).getInformation(INFO_FIELD_KEY_CLEF, true)) {

			IInformationFieldClef clef = (IInformationFieldClef) field;
			if (clef.getClefOctave() != null) {
				trackData.setClefOctave(clef.getClefOctave());
			}
			if (clef.getOctave() != null) {
				trackData.setOctave(clef.getOctave());
			}
			if (clef.getTransposition() != null) {
				trackData.setTransposition(clef.getTransposition());
			}

		}

	}

}
