/*
 * Rewrites a parsed Score in place through per-track passes over each melody, a TreeMap from
 * position to Note, and then prints the result as moe-abc text through the option's output stream.
 * The passes unroll repeats and volta endings, merge tied notes, fit grace notes before or into
 * their main note, turn trills, turns, mordents, arpeggios and slurs into timed notes, interpolate
 * crescendo, diminuendo and tempo ramps, merge overlay and combined tracks, split notes at L
 * changes and stretch notes that cross a tempo change. Within a Note, its own realLength is the
 * step to the next position, while each NoteUnit's realLength is how long that pitch sounds;
 * optimizeTrack re-derives the steps after positions change. Writing a track sets the key, tempo,
 * unit length, meter and bar-position fields, which noteUnit and newUnitNoteLength read, so those
 * helpers depend on track2MoeAbc having set them first.
 */
package abc.translator;

import abc.parser.ParserTuneBody;
import abc.score.AInformationField;
import abc.score.EAccidental;
import abc.score.EDecoration;
import abc.score.GraceNote;
import abc.score.InformationFieldKey;
import abc.score.InformationFieldLength;
import abc.score.InformationFieldMeter;
import abc.score.InformationFieldTempo;
import abc.score.InformationFieldTitle;
import abc.score.Key;
import abc.score.Note;
import abc.score.NoteUnit;
import abc.score.Score;
import abc.score.Tempo;
import abc.score.Track;
import abc.score.Tune;
import abc.util.Fraction;
import abc.util.TrackID;
import abc.util.TrackSrcDstID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import util.Option;
import util.StringUtil;

/**
 * Holds no score data between calls apart from the output-state fields, and track2MoeAbc assigns
 * each of them again before writing a track.
 */
public class Translator {
	// 変換データ
	private Key      key;
	/**
	 * Tempo in force while writing a track, kept on a quarter-note base by newTempo so counts can
	 * be compared directly.
	 */
	private Tempo    tempo;
	/**
	 * Unit note length L in force while writing; newUnitNoteLength keeps it at 1/1, 1/2, 1/4, 1/8
	 * or 1/16, and every printed length is expressed as a multiple of it.
	 */
	private Fraction unitNoteLength;
	/**
	 * Length of one bar while writing; falls back to the meter default when the track or an M
	 * field gives none.
	 */
	private Fraction meterLength;
	/**
	 * Distance from the start of the current bar; grows by each note's step and loses meterLength
	 * each time a bar line is written.
	 */
	private Fraction barPos;
	/**
	 * Source of the output stream and of the tunable lengths, amounts and output switches read by
	 * the passes below.
	 */
	private Option   opt;

	// 定数
	private static final int DEFAULT_VELOCITY = 100;
	/**
	 * Starting expression when writing a track; an expression equal to it is printed with an empty
	 * value.
	 */
	private static final int DEFAULT_EXPRESSION = 100;
	/**
	 * Lower bound applied to expression values sampled inside a crescendo or diminuendo span.
	 */
	private static final int MIN_EXPRESSION = 0;
	/**
	 * Tempo assumed when no Q field is present; printed as an empty Q value.
	 */
	private static final int DEFAULT_TEMPO = 120;
	/**
	 * Lower bound for tempo values written inside an accelerando or ritardando span.
	 */
	private static final int MIN_TEMPO = 32;
	/**
	 * Tempos are converted to this quarter-note base before their counts are compared, stored or
	 * printed.
	 */
	private static final Fraction TEMPO_BASE      = new Fraction(1,  4);
	/**
	 * Unit length used before any L field and whenever an L value does not reduce to one of the
	 * allowed 1/n forms.
	 */
	private static final Fraction DEFAULT_LENGTH  = new Fraction(1,  4);
	/**
	 * Shortest piece a split may leave; rest splitting keeps the last piece at or above it, and
	 * trill pieces below it are merged.
	 */
	private static final Fraction MIN_LENGTH      = new Fraction(1, 64);
	/**
	 * Longest length printed in a single token; longer rests and note steps are written as several
	 * pieces.
	 */
	private static final Fraction MAX_LENGTH      = new Fraction(16, 1);
	
	/** 
	 * コンストラクター
	 * @param opt オプション
	 */
	public Translator(Option opt) {
		// The options object is kept and read by the passes for output and tuning values.
		this.opt = opt;
	}
	
	/**
	 * Writes without a line break; callers build one output line from several print calls.
	 */
	private void print(Object obj) {
		opt.getOut().print(obj);
	}
	private void println(Object obj) {
		opt.getOut().println(obj);
	}
	
	/**
	 * スコア中の繰り返しを展開する
	 * @param score スコア
	 */
	public void expandRepeat(Score score) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				expandRepeatTrack(track);
			}
		}
	}
	
	/**
	 * トラック中の繰り返しを展開する
	 * @param track トラック
	 */
	public void expandRepeatTrack(Track track) {
		// Index to jump back to at a repeat end; -1 until a repeat start, final bar or completed
		// repeat is seen, and until then a jump goes to preEnd, which is still 0, the first note.
		int preStart = -1;
		int preEnd = 0;
		// Current pass through the repeated section, starting at 1.
		int repeatCount = 1;
		// Output position, advanced in place by each emitted note's step, so every key stored in
		// the new map is a clone.
		Fraction nextPos = Fraction.ZERO.clone();
		// Entries are copied to a list so the loop can jump backwards by index; the track's map is
		// replaced only at the end.
		LinkedList<Map.Entry<Fraction, Note>> list = new LinkedList<Map.Entry<Fraction, Note>>(track.getMelody().entrySet());
		TreeMap<Fraction, Note> melody = new TreeMap<Fraction, Note>();
		// True after a volta ending has been entered, which makes the next repeat end jump back
		// whatever its count.
		boolean isInOrder = false;
		for (int idx = 0; idx < list.size(); idx++) {
			Map.Entry<Fraction, Note> entry = list.get(idx);
			Note note = entry.getValue();
			boolean isProc = false;
			// A note carrying a repeat end jumps back while the pass count does not exceed its end
			// value, or always inside a volta. With a start on A at index 0 and end value 1 on C
			// at index 2, the output is A B A B C: the first visit to C jumps to A with
			// repeatCount 2, the second finds 2 > 1 and falls through, so the note with the end
			// mark is emitted only on the pass that does not jump.
			if (note.getRepeatEnd() > 0) {
				if (!isProc && (repeatCount <= note.getRepeatEnd() || isInOrder)) {
					isProc = true;
					repeatCount++;
					idx = (preStart >= 0) ? preStart : preEnd;
				}
				// Leaving a repeat resets the count and makes this note the new return point, so a
				// later end without a start repeats from here.
				if (!isProc) {
					repeatCount = 1;
					preStart = idx;
					preEnd = idx;
				}
			}
			// Reload because idx may now point at the jump target, which is examined and emitted
			// on this same iteration.
			entry = list.get(idx);
			note = entry.getValue();
			// A repeat start becomes the return point; after a jump it must not reset the count,
			// or the end would send control back here on every pass.
			if (note.getRepeatStart() > 0) {
				preStart = idx;
				isInOrder = false;
				if (!isProc) {
					repeatCount = 1;
				}
			}
			// A final bar opens a new repeat region exactly as a repeat start does.
			if (note.getBar().indexOf("|]") >= 0) {
				preStart = idx;
				isInOrder = false;
				if (!isProc) {
					repeatCount = 1;
				}
			}
			// A volta ending: search forward from here for the ending whose numbers include the
			// current pass, stopping at a repeat end that has no numbers or at a repeat start.
			if (note.getOrders() != null) {
				isInOrder = true;
				int lastEnd = idx;
				boolean isFound = false;
				for (int nextIdx = idx; nextIdx < list.size(); nextIdx++) {
					Note nextNote = list.get(nextIdx).getValue();
					if (nextNote.getOrders() != null && nextNote.getOrders().contains(repeatCount)) {
						isFound = true;
						isProc = true;
						idx = nextIdx;
						break;
					}
					// A repeat end is remembered as the place to resume if no ending matches; an
					// end without numbers closes the group of endings.
					if (nextNote.getRepeatEnd() > 0) {
						lastEnd = nextIdx;
						if (nextNote.getOrders() == null) {
							break;
						}
					}
					if (nextNote.getRepeatStart() > 0) {
						break;
					}
				}
				if (isFound) {
					isProc = true;
				} else {
					// With no matching ending and no repeat end ahead, the whole loop ends here
					// and later notes are not copied; otherwise output resumes at the last end
					// found with the count reset.
					if (lastEnd == idx) {
						break;
					}
					isInOrder = false;
					idx = lastEnd;
					repeatCount = 1;
					preStart = idx;
				}
			}
			entry = list.get(idx);
			note = entry.getValue();
			// Cloned before the repeat marks are cleared, so notes emitted on several passes are
			// separate objects and the source notes stay unchanged.
			note = note.clone();
			note.setRepeatStart(0);
			note.setRepeatEnd(0);
			note.setOrders(null);
			melody.put(nextPos.clone(), note);
			nextPos.add(note.getRealLength());
		}
		track.setMelody(melody);
	}
	
	/**
	 * トラック中の繰り返しを展開する (Old版)
	 * @param track トラック
	 */
	public void expandRepeatTrackOld(Track track) {
		// Same expansion with a different scan: a matching volta ending is emitted inside the
		// search loop and scanning continues after it, and isPreEnd stops a start note reached by
		// a jump from resetting the count.
		int preStart = 0;
		int repeatCount = 1;
		Fraction nextPos = Fraction.ZERO.clone();
		LinkedList<Map.Entry<Fraction, Note>> list = new LinkedList<Map.Entry<Fraction, Note>>(track.getMelody().entrySet());
		TreeMap<Fraction, Note> melody = new TreeMap<Fraction, Note>();
		boolean isInOrder = false;
		boolean isEnd = false;
		Map.Entry<Fraction, Note> entry;
		Note note;
		int ii = 0;
	main_loop:
		while (ii < list.size()) {
			entry = list.get(ii);
			note = entry.getValue();
			boolean isPreEnd = isEnd;
			isEnd = false;
			// 繰り返しの最後か?
			if (note.getRepeatEnd() >= repeatCount || (isInOrder && note.getRepeatEnd() > 0)) {
				ii = preStart;
				repeatCount++;
				isEnd = true;
				continue;
			}
			// 異なる終わり(orders)で繰り返しをスキップ
			LinkedList<Integer> orders = note.getOrders();
			if (orders != null) {
				// 繰り返しの最後以外
				isInOrder = true;
				int lastEnd = ii;
				// Look ahead for the ending numbered with the current pass; a repeat start ends
				// the search.
				for (int kk = ii; kk < list.size(); kk++) {
					Note nextNote = list.get(kk).getValue();
					orders = nextNote.getOrders();
					if (orders != null && orders.contains(repeatCount)) {
						// 見つかった場合
						nextNote = nextNote.clone();
						nextNote.setRepeatStart(0);
						nextNote.setRepeatEnd(0);
						nextNote.setOrders(null);
						melody.put(nextPos.clone(), nextNote);
						nextPos.add(nextNote.getRealLength());
						ii = kk + 1;
						continue main_loop;
					}
					if (nextNote.getRepeatEnd() > 0) {
						lastEnd = kk;
					}
					if (nextNote.getRepeatStart() > 0) {
						break;
					}
				}
				isInOrder = false;
				// With no matching ending and no repeat end after the current note, expansion
				// stops; otherwise scanning continues from the last end found.
				if (lastEnd == ii) {
					break;
				}
				ii = lastEnd;
				continue;
			}
			// 繰り返しの始まり
			if (!isPreEnd && note.getRepeatStart() > 0) {
				preStart = ii;
				repeatCount = 1;
			}
			note = note.clone();
			note.setRepeatStart(0);
			note.setRepeatEnd(0);
			note.setOrders(null);
			melody.put(nextPos.clone(), note);
			nextPos.add(note.getRealLength());
			ii++;
		}
		track.setMelody(melody);
	}
	
	/**
	 * スコアを最適化する
	 * @param score スコア
	 * @param eraseRest 無効な休符を削除するか?
	 */
	public void optimize(Score score, boolean eraseRest) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				optimizeTrack(track, eraseRest);
			}
		}
	}
	/**
	 * トラックを最適化する<br>
	 * 以下を処理する<br>
	 * (1) 休符を除去
	 * @param track トラック
	 */
	public void optimizeTrack(Track track, boolean eraseRest) {
		Fraction prevPos = null;
		// Walked backwards so prevPos is always the position of the next surviving note, from
		// which this note's step is derived.
		Iterator<Map.Entry<Fraction, Note>> iter = track.getMelody().descendingMap().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Fraction, Note> entry = iter.next();
			Fraction pos = entry.getKey();
			Note note = entry.getValue();
			// The last note is kept as it is: its rest units stay and its step is not recomputed,
			// since nothing follows it.
			if (prevPos == null) {
				prevPos = pos;
				continue;
			}
			Iterator<NoteUnit> iterNoteUnit = note.getNotes().iterator();
			while (iterNoteUnit.hasNext()) {
				NoteUnit unit = iterNoteUnit.next();
				// Units whose note is x or z, in either case, are rests and are dropped; the
				// note's step still covers their time.
				if ("xz".indexOf(unit.getNote().toLowerCase()) >= 0) {
					iterNoteUnit.remove();
					continue;
				}
			}
			if (eraseRest) {
				// An emptied note is removed only if it carries none of the fields, marks or
				// levels that later passes and the writer read; its time then joins the previous
				// note's step, because prevPos is not moved.
				if (note.getNotes().size() == 0
 	                && note.getInformation("K") == null
 	                && note.getInformation("L") == null
 	                && note.getInformation("Q") == null
 	                && note.getInformation("M") == null
 	                && note.getRepeatStart() == 0
 	                && note.getRepeatEnd() == 0
 	                && (note.getOrders() == null || note.getOrders().size() == 0)
			        && note.getExpression() == null
			        && note.getVelocity() == null
			        && note.getDynamics() == null) {
	            	iter.remove();
	            	continue;
	            }
			}
			// Step equals the gap to the next surviving note. For notes at 0, 1/4 and 1/2 where
			// the middle one held only a rest and is erased, the note at 0 gets step 1/2 while its
			// unit keeps 1/4.
			note.setRealLength(Fraction.sub(prevPos, pos));
			prevPos = pos;
		}
		// Guarantees an entry at position 0; the inserted empty note's step runs up to the
		// earliest remaining note, so the leading silence is written as a rest.
		if (track.getMelody().get(Fraction.ZERO) == null) {
			Note note = new Note();
			note.setRealLength(prevPos.clone());
			track.getMelody().put(Fraction.ZERO, note);
		}
	}
	
	/**
	 * 音符の長さと位置を変更(Grace)
	 * @param score スコア
	 */
	public void updateGrace(Score score) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				updateGraceTrack(track);
			}
		}
	}
	
	/**
	 * 音符の長さと位置を変更(Grace)
	 * @param track トラック
	 */
	public void updateGraceTrack(Track track) {
		// Each option gives a divisor; a grace group takes 1/N of the main note's first unit
		// length.
		Fraction appoggiaturaLength = new Fraction(1, opt.getAppoggiaturaNum());
		Fraction acciaccaturaLength = new Fraction(1, opt.getAcciaccaturaNum());
		// When on, short grace notes borrow their time from the previous note instead of the main
		// note.
		boolean isAcciBeforeNote = opt.isAcciaccaturaBeforNote();
		boolean isRelative = opt.isRelativeAppoggiatura();
		TreeMap<Fraction, Note> newMelody = new TreeMap<Fraction, Note>();
		Note prevNote = null;
		Fraction prevPos = null;
		Iterator<Map.Entry<Fraction, Note>> iter = track.getMelody().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Fraction, Note> entry = iter.next();
			Fraction pos = entry.getKey();
			Note note = entry.getValue();
			GraceNote graceNote = note.getGrace();
			if (graceNote != null && graceNote.getNotes().size() > 0) {
				// Total written length of the grace notes, used to scale them into the time they
				// are given.
				Fraction total = Fraction.ZERO.clone();
				for (Note n : graceNote.getNotes()) {
					total.add(n.getRealLength());
				}
				Fraction scale = graceNote.isShortGrace() ? acciaccaturaLength : appoggiaturaLength;
				Fraction length;
				// Uses the first unit's sounding length when there are units, otherwise the note's
				// step.
				if (note.getNotes().size() > 0) {
					length = Fraction.mul(note.getNotes().getFirst().getRealLength(), scale);
				} else {
					length = Fraction.mul(note.getRealLength(), scale);
				}
				// A numerator divisible by 3 is stretched by 4/3: a main note of 3/8 with scale
				// 1/4 gives 3/32, which becomes the equivalent of 1/8.
				if (length.getNumerator() % 3 == 0) {
					length.mul(new Fraction(4, 3));
				}
				// Unless relative timing is on, the grace time is capped at the grace notes' own
				// total times the scale, so a short group is not stretched past that.
				if (!isRelative) {
					Fraction length2 = Fraction.mul(total, scale);
					if (length2.compareTo(length) < 0) {
						length = length2;
					}
				}
				// Reused as the factor that makes the grace notes add up to exactly length. Main
				// unit 1/4, divisor 2, two grace notes of 1/8: length 1/8, scale (1/8)/(1/4) =
				// 1/2, so each grace note becomes 1/16.
				scale = Fraction.div(length, total);
				// Before-note placement: the previous note's units and step that end exactly at
				// this position are shortened by length, and the grace notes start that much
				// earlier so the main note keeps its start.
				if (isAcciBeforeNote && graceNote.isShortGrace() && prevPos != null) {
					for (NoteUnit unit : prevNote.getNotes()) {
						if (Fraction.add(prevPos, unit.getRealLength()).equals(pos)) {
							unit.setRealLength(unit.getRealLength().sub(length));
						}
						if (Fraction.add(prevPos, prevNote.getRealLength()).equals(pos)) {
							prevNote.setRealLength(prevNote.getRealLength().sub(length));
						}
					}
					// 前の音から再生
					Fraction posGrace = Fraction.sub(pos, length);
					boolean isFirst = true;
					for (Note n : graceNote.getNotes()) {
						for (NoteUnit unit : n.getNotes()) {
							unit.setRealLength(unit.getRealLength().mul(scale));
						}
						n.setRealLength(n.getRealLength().mul(scale));
						if (isFirst) {
							// A trill end on the main note is copied to the first grace note, so
							// the trill expansion closes its region before the grace notes that
							// now precede the main note.
							if (note.getNoteDecorations().contains(EDecoration.TRILL_END)) {
								n.getNoteDecorations().add(EDecoration.TRILL_END);
							}
						}
						newMelody.put(posGrace.clone(), n);
						posGrace.add(n.getRealLength());
						isFirst = false;
					}
				} else {
					// 次の音へ移動
					Fraction posGrace = pos.clone();
					boolean isMove = false;
					boolean isFirst = true;
					for (Note n : graceNote.getNotes()) {
						for (NoteUnit unit : n.getNotes()) {
							unit.setRealLength(unit.getRealLength().mul(scale));
						}
						n.setRealLength(n.getRealLength().mul(scale));
						if (isFirst) {
							if (note.getNoteDecorations().contains(EDecoration.TRILL_END)) {
								n.getNoteDecorations().add(EDecoration.TRILL_END);
							}
						}
						// Velocity and expression move to the first grace note so the level change
						// happens where sound now begins.
						if (!isMove) {
							// ベロシティ、エクスプレッションを移動
							if (note.getVelocity() != null) {
								n.setVelocity(note.getVelocity());
								note.setVelocity(null);
							}
							if (note.getExpression() != null) {
								n.setExpression(note.getExpression());
								note.setExpression(null);
							}
							isMove = true;
						}
						newMelody.put(posGrace.clone(), n);
						posGrace.add(n.getRealLength());
						isFirst = false;
					}
					for (NoteUnit unit : note.getNotes()) {
						unit.setRealLength(unit.getRealLength().sub(length));
					}
					note.setRealLength(note.getRealLength().sub(length));
					// posGrace has been advanced past every grace note, so the main note is stored
					// after them.
					pos = posGrace;
				}
				// The grace notes now live in the melody itself, so the note no longer refers to
				// them.
				note.setGrace(null);
			}
			newMelody.put(pos.clone(), note);
			// Remembers where the previous note ended up, possibly moved, for the before-note
			// placement of the next grace group.
			prevNote = note; prevPos = pos;
		}
		track.setMelody(newMelody);
	}
	
	/**
	 * 装飾による音符の長さを変更
	 * @param score スコア
	 */
	public void updateDecoration(Score score) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				updateDecorationTrack(track);
			}
		}
	}
	
	/**
	 * 装飾による音符の長さを変更
	 * @param track トラック
	 */
	public void updateDecorationTrack(Track track) {
		
		// staccato
		Iterator<Map.Entry<Fraction, Note>> iter = track.getMelody().entrySet().iterator();
		// First pass: a unit's length is halved once per staccato mark, each mark being removed so
		// the while loop ends, and a dynamics mark becomes an expression value taken from the
		// options.
		while (iter.hasNext()) {
			Map.Entry<Fraction, Note> entry = iter.next();
			Note note = entry.getValue();
			for (NoteUnit unit : note.getNotes()) {
				while (unit.getDecorations().contains(EDecoration.STACCATO)) {
					unit.setRealLength(unit.getRealLength().div(new Fraction(2)));
					unit.getDecorations().remove(EDecoration.STACCATO);
				}
			}
			if (note.getDynamics() != null) {
				note.setExpression(opt.getExpression(note.getDynamics()));
			}
		}
		
		// Running values at the current position; they give the start value for each ramp and
		// follow the notes as the loop advances.
		int oldVelocity = DEFAULT_VELOCITY;
		int oldExpression = DEFAULT_EXPRESSION;
		int oldTempo = DEFAULT_TEMPO;
		int slurCount;
		Fraction lengthSlur = opt.getSlurLength();
		LinkedList<AInformationField> field;
		// The tune's last Q field, converted to the quarter base, sets the starting tempo.
		field = track.getParent().getInformation("Q");
		if (field != null && field.size() > 0) {
			Tempo tempo = ((InformationFieldTempo) field.getLast()).getTempo().clone();
			tempo.convertBase(TEMPO_BASE);
			oldTempo = tempo.getCount();
		}

		slurCount = 0;
		// 装飾の追加
		expandDecorationTrack(track);
		// Positions are read after the ornament expansion replaced the melody; notes that
		// arpeggios and ramps insert later are not added to this list, so the loop does not visit
		// them.
		LinkedList<Fraction> posList = new LinkedList<Fraction>(track.getMelody().keySet());
		for (int idx = 0; idx < posList.size(); idx++) {
			Fraction pos = posList.get(idx);
			Note note = track.getMelody().get(pos);
			LinkedList<EDecoration> decorations = note.getNoteDecorations();
		// Tempo
			field = note.getInformation("Q");
			if (field != null && field.size() > 0) {
				Tempo tempo = ((InformationFieldTempo) field.getLast()).getTempo().clone();
				tempo.convertBase(TEMPO_BASE);
				oldTempo = tempo.getCount();
			}
		// Velocity
			if (note.getVelocity() != null) {
				oldVelocity = note.getVelocity();
			}
		// Expression
			if (note.getExpression() != null) {
				oldExpression = note.getExpression();
			}
		// arpeggio
			if (decorations.contains(EDecoration.ARPEGGIO) && note.getNotes().size() >= 2) {
				LinkedList<NoteUnit> notes = new LinkedList<NoteUnit>();
				for (NoteUnit u : note.getNotes()) {
					notes.add(u.clone());
				}
				Collections.sort(notes);
				Fraction length = note.getRealLength().clone();
				Fraction elapsedLength = Fraction.ZERO.clone();
				Fraction diff = opt.getArpeggioLength();
				// diff is capped so that all units begin within the note's step.
				Fraction diff2 = Fraction.div(note.getRealLength(), new Fraction(notes.size()));
				if (diff.compareTo(diff2) > 0) {
					diff = diff2;
				}
				note.getNotes().clear();
				note.addNote(notes.getFirst().clone());
				note.setRealLength(diff.clone());
				Note prevNote = null;
				for (int i = 1; i < notes.size(); i++) {
					// 音をずらして追加する
					prevNote = new Note();
					elapsedLength.add(diff);
					NoteUnit unit = notes.get(i).clone();
					unit.setRealLength(unit.getRealLength().sub(elapsedLength));
					// A unit no longer than its offset would have no length left, so it is not
					// added, though its slot still takes diff.
					if (unit.getRealLength().compareTo(Fraction.ZERO) > 0) {
						prevNote.addNote(unit);
					}
					prevNote.setRealLength(diff.clone());
					track.getMelody().put(Fraction.add(pos, elapsedLength), prevNote);
				}
				prevNote.setRealLength(Fraction.sub(length, elapsedLength));
			}
			
		// slur
	    	while (decorations.remove(EDecoration.SLUR_START)) slurCount++;
	    	while (decorations.remove(EDecoration.SLUR_END)) slurCount--;
			// Slur marks are removed as they are counted, so slurCount is the nesting depth after
			// this note. Type 2 shortens untied units outside any slur by min(slur length, half
			// the unit): a 1/8 unit with slur length 1/32 becomes 3/32.
			if (opt.getSlurOutputType() == 2 && slurCount <= 0) {
				for (NoteUnit unit : note.getNotes()) {
					if (unit.isWithTie()) continue;
					Fraction length = lengthSlur;
					Fraction length2 = Fraction.div(unit.getRealLength(), new Fraction(2));
					if (length2.compareTo(length) < 0) {
						length = length2;
					}
					unit.setRealLength(unit.getRealLength().sub(length));
				}
			}
			// Type 1 lengthens untied units inside a slur so they overlap what follows; a unit
			// shorter than the step is stretched by half the gap, capped at the slur length.
			if (opt.getSlurOutputType() == 1 && slurCount > 0) {
				for (NoteUnit unit : note.getNotes()) {
					if (unit.isWithTie()) continue;
					if (unit.getRealLength().compareTo(note.getRealLength()) < 0) {
						Fraction length = Fraction.sub(note.getRealLength(), unit.getRealLength()).div(new Fraction(2));
						if (length.compareTo(lengthSlur) > 0) length = lengthSlur;
						unit.setRealLength(unit.getRealLength().add(length));
						continue;
					}
					// A unit that fills the step is stretched by the slur length, by nothing when
					// the note at its end holds the same pitch, and otherwise by at most half of
					// that next note's step.
					Fraction length = lengthSlur;
					Fraction nextPos = Fraction.add(pos, unit.getRealLength());
					Note nextNote = track.getMelody().get(nextPos);
					if (nextNote != null) {
						boolean isFound = false;
						for (NoteUnit u : nextNote.getNotes()) {
							if (unit.compareTo(u) == 0) {
								length = Fraction.ZERO; isFound = true;
								break;
							}
						}
						if (!isFound) {
							Fraction length2 = Fraction.div(nextNote.getRealLength(), new Fraction(2));
							if (length2.compareTo(length) < 0) {
								length = length2;
							}
						}
					}
					unit.setRealLength(unit.getRealLength().add(length));
				}
			}
		// cres/dimi
			Integer lastValue = null;
			Fraction endPos = null;
			{
				boolean isFound = false;
				boolean isIncrease = false;
				// Crescendo/diminuendo: the target is the expression on the note with the matching
				// end mark, or the running value plus or minus an amount; which option gives the
				// amount depends on isDynamicsVolume, matching the swapped v and V letters used
				// when writing.
				if (decorations.contains(EDecoration.CRES_START)) {
					isFound = true;
					isIncrease = true;
				} else if (decorations.contains(EDecoration.DIMI_START)) {
					isFound = true;
					isIncrease = false;
				}
				if (isFound) {
					// Without a matching end mark searchEnd returns the last position, so the
					// change runs to the end of the track.
					endPos = searchEnd(track, posList, idx + 1,
							(isIncrease ? EDecoration.CRES_END : EDecoration.DIMI_END));
					Note n = track.getMelody().get(endPos);
					if (n.getExpression() != null) {
						lastValue = n.getExpression();
					} else {
						int amount = (opt.isDynamicsVolume() ? opt.getExpressionChangeAmount() : opt.getVelocityChangeAmount());
						lastValue = oldExpression + (isIncrease ? amount : -amount);
					}
					updateExpressionChange(
							track, posList, pos, endPos, oldExpression, lastValue);
					// Carried forward so a following ramp starts from this target.
					oldExpression = lastValue;
				}
			}
		// track_cres/track_dimi
			{
				boolean isFound = false;
				boolean isIncrease = false;
				// Same scheme for velocity, with the two amount options chosen the other way
				// round.
				if (decorations.contains(EDecoration.TRACK_CRES_START)) {
					isFound = true;
					isIncrease = true;
				} else if (decorations.contains(EDecoration.TRACK_DIMI_START)) {
					isFound = true;
					isIncrease = false;
				}
				if (isFound) {
					endPos = searchEnd(track, posList, idx + 1,
							(isIncrease ? EDecoration.TRACK_CRES_END : EDecoration.TRACK_DIMI_END));
					Note n = track.getMelody().get(endPos);
					if (n.getVelocity() != null) {
						lastValue = n.getVelocity();
					} else {
						int amount = (opt.isDynamicsVolume() ? opt.getVelocityChangeAmount() : opt.getExpressionChangeAmount());
						lastValue = oldVelocity + (isIncrease ? amount : -amount);
					}
					updateVelocityChange(
							track, posList, pos, endPos, oldVelocity, lastValue);
					oldVelocity = lastValue;
				}
			}
		// acce/rita
			lastValue = null;
			endPos = null;
			{
				boolean isFound = false;
				boolean isIncrease = false;
				if (decorations.contains(EDecoration.ACCE_START)) {
					isFound = true;
					isIncrease = true;
				} else if (decorations.contains(EDecoration.RITA_START)) {
					isFound = true;
					isIncrease = false;
				}
				if (isFound) {
					endPos = searchEnd(track, posList, idx + 1,
							isIncrease ? EDecoration.ACCE_END : EDecoration.RITA_END);
					Note n = track.getMelody().get(endPos);
					field = n.getInformation("Q");
					if (field != null && field.size() > 0) {
						Tempo tempo = ((InformationFieldTempo) field.getLast()).getTempo();
						// A tempo field at the end fixes the target, converted to the quarter base
						// and truncated: Q of 1/8=120 gives 120 × (1/8) ÷ (1/4) = 60.
						lastValue = (int) new Fraction(tempo.getCount()).mul(tempo.getBase()).div(TEMPO_BASE).getDouble();
					} else {
						// Otherwise the target is the running tempo plus or minus the option's
						// amount.
						lastValue = oldTempo + (isIncrease ? opt.getTempoChangeAmount() : -opt.getTempoChangeAmount());
					}
					updateTempoChange(
							track, posList, pos, endPos, oldTempo, lastValue);
					oldTempo = lastValue;
				}
			}
		} // end for
	}
	
	/**
	 * 装飾音(トリル、ターン、モルデント)を音符に展開する
	 * @param track
	 */
	private void expandDecorationTrack(Track track) {
		// Neighbour pitches take accidentals from the key, starting from the tune's last K field
		// and then following K fields on the notes.
		Key key = new Key();
		LinkedList<AInformationField> field = track.getParent().getInformation("K");
		if (field != null && field.size() > 0) {
			key = ((InformationFieldKey) field.getLast()).getKey();
		}
		// 処理する Decorations
		LinkedList<EDecoration> decos = new LinkedList<EDecoration>();
		// Ornaments handled, in this order; IN_TRILL is appended while a trill region is open, and
		// because the list is walked by index an entry appended here is seen for the same note.
		decos.add(EDecoration.TRILL);
		decos.add(EDecoration.TRILL_START);
		decos.add(EDecoration.TURN);
		decos.add(EDecoration.TURNX);
		decos.add(EDecoration.AFTER_TURN);
		decos.add(EDecoration.AFTER_TURNX);
		decos.add(EDecoration.LOWER_MORDENT);
		decos.add(EDecoration.UPPER_MORDENT);
		
		// Diatonic steps over two octaves; a neighbour pitch is found by moving one index up or
		// down.
		String step = "CDEFGABcdefgab";
		TreeMap<Fraction, Note> newMelody = new TreeMap<Fraction, Note>();
		LinkedList<Fraction> posList = new LinkedList<Fraction>(track.getMelody().keySet());
		for (int iPos = 0; iPos < posList.size(); iPos++) {
			Fraction pos = posList.get(iPos);
			Note note = track.getMelody().get(pos);
			Note newNote = note.clone();
			{
				// Ornament pieces from earlier notes may already sit at this position; their units
				// are kept by adding them to the clone that replaces the entry.
				Note n = newMelody.get(pos);
				if (n != null) {
					newNote.getNotes().addAll(n.getNotes());
				}
				newMelody.put(pos.clone(), newNote);
			}
			LinkedList<EDecoration> decorations = note.getNoteDecorations();
			// Key
			field = note.getInformation("K");
			if (field != null && field.size() > 0) {
				key = ((InformationFieldKey) field.getLast()).getKey();
			}
			// A trill end closes every open trill region before this note's ornaments are
			// considered, so the closing note itself is not trilled.
			if (decorations.contains(EDecoration.TRILL_END)) {
				while (decos.remove(EDecoration.IN_TRILL));
			}
			for (int iDecos = 0; iDecos < decos.size(); iDecos++) {
				EDecoration deco = decos.get(iDecos);
				// Decorations にあるか?
				int idxDeco = decorations.indexOf(deco);
				// IN_TRILL applies to every note while a region is open, even one without a mark;
				// for such a note idxDeco is -1, so no neighbouring accidentals are read.
				if (idxDeco < 0 && deco != EDecoration.IN_TRILL) {
					continue;
				}
				// Each trill start opens a region; the starting note is trilled through
				// TRILL_START, or through TRILL when both marks are present, and IN_TRILL is
				// skipped for it.
				if (deco == EDecoration.TRILL_START) {
					decos.add(EDecoration.IN_TRILL);
				}
				if (deco == EDecoration.TRILL_START &&
						decorations.contains(EDecoration.TRILL)) {
					continue;
				}
				if (deco == EDecoration.IN_TRILL && (
						decorations.contains(EDecoration.TRILL_START) ||
							decorations.contains(EDecoration.TRILL))) {
					continue;
				}
				// Units are handled from last to first so removing one from the clone by index
				// does not shift the indices still to come; units added from earlier notes sit
				// after them.
				for (int idxUnit = note.getNotes().size() - 1; idxUnit >= 0; idxUnit--) {
					NoteUnit unit = note.getNotes().get(idxUnit);
					LinkedList<Integer> degrees = new LinkedList<Integer>();
					LinkedList<Fraction> lengths = new LinkedList<Fraction>();
					EAccidental upperAcci = null;
					EAccidental lowerAcci = null;
					// An accidental decoration just before the ornament mark sets the upper
					// neighbour's accidental; one just after sets the lower neighbour's.
					if (idxDeco >= 1) {
						switch (decorations.get(idxDeco - 1)) {
							case DOUBLE_SHARP: upperAcci = EAccidental.DOUBLE_SHARP; break;
							case SHARP       : upperAcci = EAccidental.SHARP; break;
							case NATURAL     : upperAcci = EAccidental.NATURAL; break;
							case FLAT        : upperAcci = EAccidental.FLAT; break;
							case DOUBLE_FLAT : upperAcci = EAccidental.DOUBLE_FLAT; break;
							default: break;
						}
					}
					if (idxDeco + 1 < decorations.size()) {
						switch (decorations.get(idxDeco + 1)) {
							case DOUBLE_SHARP: lowerAcci = EAccidental.DOUBLE_SHARP; break;
							case SHARP       : lowerAcci = EAccidental.SHARP; break;
							case NATURAL     : lowerAcci = EAccidental.NATURAL; break;
							case FLAT        : lowerAcci = EAccidental.FLAT; break;
							case DOUBLE_FLAT : lowerAcci = EAccidental.DOUBLE_FLAT; break;
							default: break;
						}
					}
					if (deco == EDecoration.TRILL_START || deco == EDecoration.TRILL
							|| deco == EDecoration.IN_TRILL) {
						Fraction lengthPre  = opt.getDecorationLength().clone();
						Fraction lengthPost = null;
						Fraction count = Fraction.div(unit.getRealLength(), lengthPre);
						int cntPre = -1;
						int cntPost = -1;
						// Trill: cntPre pieces of the option length, then cntPost equal pieces
						// sharing the rest, alternating main and upper note from the main note.
						// The parity choice keeps the total odd so it ends on the main note. Unit
						// 1/4 with length 1/32: count 8, cntPre 4, cntPost 5, each post piece (1/4
						// - 4/32)/5 = 1/40, nine notes in all.
						cntPre = Math.max((int) count.getDouble() - 4, 0);
						if (cntPre % 2 == 1) cntPost = 4;
						else                 cntPost = 5;
						lengthPost = Fraction.sub(unit.getRealLength(),
								Fraction.mul(lengthPre, new Fraction(cntPre))).div(new Fraction(cntPost));
						// Post pieces shorter than MIN_LENGTH are made longer by using two fewer,
						// which keeps the total odd.
						if (lengthPost.compareTo(MIN_LENGTH) < 0) {
							cntPost -= 2;
							lengthPost = Fraction.sub(unit.getRealLength(),
									Fraction.mul(lengthPre, new Fraction(cntPre))).div(new Fraction(cntPost));
						}
						int degree = 0;
						for (int i = cntPre; i > 0; i--) {
							degrees.add(degree); 
							lengths.add(lengthPre.clone());
							degree = 1 - degree;
						}
						for (int i = cntPost; i > 0; i--) {
							degrees.add(degree); 
							lengths.add(lengthPost.clone());
							degree = 1 - degree;
						}
					} else if (deco == EDecoration.UPPER_MORDENT) {
						Fraction length = opt.getDecorationLength().clone();
						// Mordent: main, neighbour, main; the short pieces are capped at a third
						// of the unit, and the final main note takes the unit minus two pieces.
						if (Fraction.mul(length, new Fraction(3)).compareTo(unit.getRealLength()) > 0) {
							length = Fraction.div(unit.getRealLength(), new Fraction(3));
						}
						degrees.add(0); lengths.add(length.clone());
						degrees.add(1); lengths.add(length.clone());
						degrees.add(0); lengths.add(
								Fraction.sub(unit.getRealLength(), Fraction.mul(length, new Fraction(lengths.size()))));
					} else if (deco == EDecoration.LOWER_MORDENT) {
						Fraction length = opt.getDecorationLength().clone();
						if (Fraction.mul(length, new Fraction(3)).compareTo(unit.getRealLength()) > 0) {
							length = Fraction.div(unit.getRealLength(), new Fraction(3));
						}
						degrees.add(0); lengths.add(length.clone());
						degrees.add(-1); lengths.add(length.clone());
						degrees.add(0); lengths.add(
								Fraction.sub(unit.getRealLength(), Fraction.mul(length, new Fraction(lengths.size()))));
					} else if (deco == EDecoration.TURN) {
						// Turn: upper, main, lower, main, with pieces capped at a quarter of the
						// unit; the last main note takes the unit minus three pieces. TURNX takes
						// the neighbours in the other order.
						Fraction length = opt.getDecorationLength().clone();
						if (Fraction.mul(length, new Fraction(4)).compareTo(unit.getRealLength()) > 0) {
							length = Fraction.div(unit.getRealLength(), new Fraction(4));
						}
						degrees.add(1); lengths.add(length.clone());
						degrees.add(0); lengths.add(length.clone());
						degrees.add(-1); lengths.add(length.clone());
						degrees.add(0); lengths.add(
								Fraction.sub(unit.getRealLength(), Fraction.mul(length, new Fraction(lengths.size()))));
					} else if (deco == EDecoration.TURNX) {
						Fraction length = opt.getDecorationLength().clone();
						if (Fraction.mul(length, new Fraction(4)).compareTo(unit.getRealLength()) > 0) {
							length = Fraction.div(unit.getRealLength(), new Fraction(4));
						}
						degrees.add(-1); lengths.add(length.clone());
						degrees.add(0); lengths.add(length.clone());
						degrees.add(1); lengths.add(length.clone());
						degrees.add(0); lengths.add(
								Fraction.sub(unit.getRealLength(), Fraction.mul(length, new Fraction(lengths.size()))));
					} else if (deco == EDecoration.AFTER_TURN) {
						// After-turn: the main note first, holding the unit minus four pieces,
						// then the four-note turn at the end; pieces are capped at a fifth of the
						// unit.
						Fraction length = opt.getDecorationLength().clone();
						if (Fraction.mul(length, new Fraction(5)).compareTo(unit.getRealLength()) > 0) {
							length = Fraction.div(unit.getRealLength(), new Fraction(5));
						}
						degrees.add(1); lengths.add(length.clone());
						degrees.add(0); lengths.add(length.clone());
						degrees.add(-1); lengths.add(length.clone());
						degrees.add(0); lengths.add(length.clone());
						degrees.addFirst(0); lengths.addFirst(
								Fraction.sub(unit.getRealLength(), Fraction.mul(length, new Fraction(lengths.size()))));
					} else if (deco == EDecoration.AFTER_TURNX) {
						Fraction length = opt.getDecorationLength().clone();
						if (Fraction.mul(length, new Fraction(5)).compareTo(unit.getRealLength()) > 0) {
							length = Fraction.div(unit.getRealLength(), new Fraction(5));
						}
						degrees.add(-1); lengths.add(length.clone());
						degrees.add(0); lengths.add(length.clone());
						degrees.add(1); lengths.add(length.clone());
						degrees.add(0); lengths.add(length.clone());
						degrees.addFirst(0); lengths.addFirst(
								Fraction.sub(unit.getRealLength(), Fraction.mul(length, new Fraction(lengths.size()))));
					}
					if (degrees.size() > 0) {
						// The ornamented unit is replaced by its pieces, laid end to end from the
						// note's position.
						newNote.getNotes().remove(idxUnit);
						Fraction nextPos = pos.clone();
						// Index of the written letter in step; degree ±1 moves to the neighbour
						// letter.
						int base = step.indexOf(unit.getNote());
						for (int i = 0; i < degrees.size(); i++) {
							int degree = degrees.get(i);
							Fraction length = lengths.get(i);
							// 音を追加する
							NoteUnit newUnit = unit.clone();
							if (degree != 0) {
								int newBase = base + degree;
								// Stepping past either end wraps by seven with an octave change: b
								// with degree +1 reaches index 14, becomes 7 (c) with the octave
								// raised, and is written c'.
								if (newBase >= step.length()) {
									newBase -= 7;
									newUnit.setOctave(newUnit.getOctave() + 1);
								}
								if (newBase < 0) {
									newBase += 7;
									newUnit.setOctave(newUnit.getOctave() - 1);
								}
								newUnit.setNote(step.substring(newBase, newBase + 1));
								// Normalises case against octave: a lowercase letter with a
								// negative octave becomes uppercase one octave higher, and an
								// uppercase letter with a positive octave becomes lowercase one
								// octave lower.
								if (newUnit.getNote().toLowerCase().equals(newUnit.getNote()) &&
		                            newUnit.getOctave() < 0) {
									newUnit.setNote(newUnit.getNote().toUpperCase());
									newUnit.setOctave(newUnit.getOctave() + 1);
		                        }
								if (newUnit.getNote().toUpperCase().equals(newUnit.getNote()) &&
		                            newUnit.getOctave() > 0) {
									newUnit.setNote(newUnit.getNote().toLowerCase());
									newUnit.setOctave(newUnit.getOctave() - 1);
		                        }
								// A neighbour gets the explicit accidental from the decorations,
								// else the key's accidental for its letter, else natural, so it
								// never carries over the main note's accidental.
								EAccidental acci = (degree > 0 ) ? upperAcci : lowerAcci;
								if (acci != null) {
									newUnit.setAcci(acci);
								} else if (key.getAccidental(newUnit.getNote()) != null) {
									newUnit.setAcci(key.getAccidental(newUnit.getNote()));
								} else {
									newUnit.setAcci(EAccidental.NATURAL);
								}
							}
							newUnit.setRealLength(length.clone());
							// A piece falling where no note exists creates one whose step is the
							// piece length; otherwise it joins the note already there.
							Note nextNote = newMelody.get(nextPos);
							if (nextNote == null) {
								nextNote = new Note();
								nextNote.setRealLength(length.clone());
								newMelody.put(nextPos.clone(), nextNote);
							}
							nextNote.getNotes().add(newUnit);
							
							nextPos.add(length);
						}
					}
				}
			}
		}
		track.setMelody(newMelody);
	}
	
	/**
	 * 終わりに装飾が含まれる音符を検索
	 * @param track  トラック
	 * @param posList 音符の位置のリスト
	 * @param fromIndex シークする音符位置のインデックス
	 * @param deco   終了に含まれる装飾
	 * @return 位置
	 */
	private Fraction searchEnd(Track track, LinkedList<Fraction> posList, int fromIndex, EDecoration deco) {
		// Scans forward from fromIndex for the first note carrying deco. If none has it, the last
		// position scanned is returned; if fromIndex is already past the end, the result is null.
		Fraction pos = null;
		for (int i = fromIndex; i < posList.size(); i++) {
			pos = posList.get(i);
			Note note = track.getMelody().get(pos);
			if (note.getNoteDecorations().contains(deco)) {
				return pos;
			}
		}
		return pos;
	}
	
	/**
	 * Cres/Dimiによる変化
	 * @param track      トラック
	 * @param posList    音符の位置のリスト
	 * @param fromPos 　　変化の開始音符位置
	 * @param toPos      変化の終了音符位置
	 * @param fromValue  変化前の値
	 * @param toValue    変化後の値
	 */
	private void updateExpressionChange(Track track, LinkedList<Fraction> posList,
			                     Fraction fromPos, Fraction toPos, int fromValue, int toValue) {
		// Linear ramp sampled every diff from fromPos up to but not including toPos; an empty note
		// is created at each sample point that lacks one, and a value is written only when the
		// rounded value changes.
		int valDiff = toValue - fromValue;
		Fraction posDiff = Fraction.sub(toPos, fromPos);
		Fraction pos = fromPos.clone();
		Fraction diff = (opt.isDynamicsVolume() ? opt.getExpressionChangeLength() : opt.getVelocityChangeLength());
		int prevValue = fromValue;
		while (pos.compareTo(toPos) < 0) {
			if (!track.getMelody().containsKey(pos)) {
				track.setEmptyNoteAt(pos);
			}
			// From 100 to 80 over a span of 1 with steps of 1/4 writes 95, 90 and 85 at 1/4, 1/2
			// and 3/4, then 80 at toPos. Existing notes in the span receive these values, and the
			// caller's loop later reads them as the running expression.
			double dd = valDiff * Fraction.div(Fraction.sub(pos, fromPos), posDiff).getDouble();
			int val = fromValue + (int) Math.round(dd);
			if (val != prevValue) {
				track.getMelody().get(pos).setExpression(val > MIN_EXPRESSION ? val : MIN_EXPRESSION);
			}
			prevValue = val;
			pos.add(diff);
		}
		// The end value goes on toPos unless the last sample already equals it; when toPos equals
		// fromPos no samples are taken and only this write can happen.
		if (prevValue != toValue) {
			track.getMelody().get(toPos).setExpression(toValue);
		}
	}
	
	/**
	 * TrackCres/TrackDimiによる変化
	 * @param track      トラック
	 * @param posList    音符の位置のリスト
	 * @param fromPos 　　変化の開始音符位置
	 * @param toPos      変化の終了音符位置
	 * @param fromValue  変化前の値
	 * @param toValue    変化後の値
	 */
	private void updateVelocityChange(Track track, LinkedList<Fraction> posList,
			                     Fraction fromPos, Fraction toPos, int fromValue, int toValue) {
		// Same sampling as the expression ramp, writing velocity held at 0 or above inside the
		// span.
		int valDiff = toValue - fromValue;
		Fraction posDiff = Fraction.sub(toPos, fromPos);
		Fraction pos = fromPos.clone();
		Fraction diff = (opt.isDynamicsVolume() ? opt.getVelocityChangeLength() : opt.getExpressionChangeLength());
		int prevValue = fromValue;
		while (pos.compareTo(toPos) < 0) {
			if (!track.getMelody().containsKey(pos)) {
				track.setEmptyNoteAt(pos);
			}
			double dd = valDiff * Fraction.div(Fraction.sub(pos, fromPos), posDiff).getDouble();
			int val = fromValue + (int) Math.round(dd);
			if (val != prevValue) {
				track.getMelody().get(pos).setVelocity(val > 0 ? val : 0);
			}
			prevValue = val;
			pos.add(diff);
		}
		if (prevValue != toValue) {
			track.getMelody().get(toPos).setVelocity(toValue);
		}
	}
	
	/**
	 * Tempoによる変化
	 * @param track      トラック
	 * @param posList    音符の位置のリスト
	 * @param fromPos 　　変化の開始音符位置
	 * @param toPos      変化の終了音符位置
	 * @param fromValue  変化前の値
	 * @param toValue    変化後の値
	 */
	private void updateTempoChange(Track track, LinkedList<Fraction> posList,
			                     Fraction fromPos, Fraction toPos, int fromValue, int toValue) {
		// Same sampling, but each changed value becomes a new Q field on the note at that point,
		// which fixTempoChange and the writer read as a tempo change; values inside the span are
		// held at MIN_TEMPO or above.
		int valDiff = toValue - fromValue;
		Fraction posDiff = Fraction.sub(toPos, fromPos);
		Fraction pos = fromPos.clone();
		Fraction diff = opt.getTempoChangeLength();
		int prevValue = fromValue;
		while (pos.compareTo(toPos) < 0) {
			if (!track.getMelody().containsKey(pos)) {
				track.setEmptyNoteAt(pos);
			}
			double dd = valDiff * Fraction.div(Fraction.sub(pos, fromPos), posDiff).getDouble();
			int val = fromValue + (int) Math.round(dd);
			if (val != prevValue) {
				Tempo tempo = new Tempo(TEMPO_BASE.clone(), val > MIN_TEMPO ? val : MIN_TEMPO);
				track.getMelody().get(pos).addInformation("Q", new InformationFieldTempo(tempo));
			}
			prevValue = val;
			pos.add(diff);
		}
		if (prevValue != toValue) {
			Tempo tempo = new Tempo(TEMPO_BASE.clone(), toValue);
			track.getMelody().get(toPos).addInformation("Q", new InformationFieldTempo(tempo));
		}
	}
	
	/**
	 * 異なるトラックの音符群を結合する
	 * @param score スコア
	 */
	public void combineVoiceOverlay(Score score) {
		// VoiceOverlay のトラックを元のトラックに結合する
		for (Tune tune : score.getTunes().values()) {
			// Tracks whose id carries an overlay part other than "0" are merged into the track
			// with the base id, then removed through the iterator so the loop can continue.
			Iterator<Map.Entry<String, Track> > iter = tune.getTracks().entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Track> entry = iter.next();
				String trackId = entry.getKey();
				Track track = entry.getValue();
				String[] idOverlay = ParserTuneBody.getTrackIdAndOverlay(trackId);
				if (idOverlay[1].equals("0")) {
					continue;
				}
				Track dstTrack = tune.getTracks().get(idOverlay[0]);
				// Merged melodies interleave positions, so the steps are recomputed afterwards
				// without erasing rests.
				dstTrack.combineWith(track);
				// トラックを最適化
				optimizeTrack(dstTrack, false);
				
				// 削除
				iter.remove();
			}
		}
		// combine
		for (TrackSrcDstID id : opt.getCombineList()) {
			// Option-listed merges: any missing tune or track skips that entry, and the source
			// track stays in its tune.
			Tune srcTune = score.getTunes().get(id.getSrcTuneId());
			if (srcTune == null) continue;
			Track srcTrack = srcTune.getTracks().get(id.getSrcTrackId());
			if (srcTrack == null) continue;
			Tune dstTune = score.getTunes().get(id.getDstTuneId());
			if (dstTune == null) continue;
			Track dstTrack = dstTune.getTracks().get(id.getDstTrackId());
			if (dstTrack == null) continue;
			dstTrack.combineWith(srcTrack);
			// トラックを最適化
			optimizeTrack(dstTrack, false);
		}
	}
	
	/**
	 * 情報フィールドをコピーする
	 * @param score
	 */
	public void copyInformation(Score score) {
		// copy information
		for (TrackSrcDstID id : opt.getCopyInformationList()) {
			// Information fields are copied per option entry, missing tunes or tracks are skipped,
			// and the target's steps are recomputed.
			Tune srcTune = score.getTunes().get(id.getSrcTuneId());
			if (srcTune == null) continue;
			Track srcTrack = srcTune.getTracks().get(id.getSrcTrackId());
			if (srcTrack == null) continue;
			Tune dstTune = score.getTunes().get(id.getDstTuneId());
			if (dstTune == null) continue;
			Track dstTrack = dstTune.getTracks().get(id.getDstTrackId());
			if (dstTrack == null) continue;
			dstTrack.copyInformationFrom(srcTrack);
			// トラックを最適化
			optimizeTrack(dstTrack, false);
		}
	}
	
	/**
	 * スコアをmoeAbcで書く
	 * @param score スコア
	 */
	public void translate2MoeAbc(Score score) {
		// An empty output list is filled with every track of every tune in map order, so all
		// tracks are written.
		List<TrackID> list = opt.getOutList();
		if (list.size() == 0) {
			Iterator<Map.Entry<String, Tune>> itScore = score.getTunes().entrySet().iterator();
			while (itScore.hasNext()) {
				Map.Entry<String, Tune> eTune = itScore.next();
				String tuneId = eTune.getKey();
				Tune tune = eTune.getValue();
				
				Iterator<Map.Entry<String, Track>> itTune = tune.getTracks().entrySet().iterator();
				while (itTune.hasNext()) {
					Map.Entry<String, Track> eTrack = itTune.next();
					String trackId = eTrack.getKey();
					list.add(new TrackID(tuneId, trackId));
				}
			}
		}
		for (TrackID id : list) {
			Tune tune = score.getTunes().get(id.getTuneId());
			if (tune == null) continue;
			Track track = tune.getTracks().get(id.getTrackId());
			if (track == null) continue;
			
			// Header line: the tune id, then the first title when a T field exists.
			LinkedList<AInformationField> field = tune.getInformation("T");
			print("%%Tune:" + id.getTuneId());
			if (field != null) {
				println(": " + ((InformationFieldTitle)field.getFirst()).getTitle());
			} else {
				println("");
			}
			// トラック名
			println("%Track:" + id.getTrackId());
			// 開始
			print("{");
			// トラックをmoe-abcに変換
			track2MoeAbc(track);
			// 終了
			println("}");
		}
	}
	
	/**
	 * トラックをmoe-abcで書く
	 * @param track トラック
	 */
	private void track2MoeAbc(Track track) {
		// Key modes are converted to this default before keys are printed and compared.
		String defaultKeyMode = "";

		track.clearTemporary();
		LinkedList<AInformationField> field;
		// 調
		field = track.getInformation("K");
		if (field == null || field.size() == 0) {
			key = new Key();
		} else {
			key = ((InformationFieldKey)field.getLast()).getKey().clone();
			if (!key.isNone()) {
				key.convertMode(defaultKeyMode);
				// 調の表示
				if (!opt.isKey2None()) {
					print("<K:" + key.getKeyString() + ">");
				}
			}
		}
		// テンポ
		tempo = new Tempo(TEMPO_BASE, DEFAULT_TEMPO);
		// Starting from 120 per quarter, newTempo prints a Q only when the track's tempo differs.
		field = track.getInformation("Q");
		if (field != null && field.size() != 0) {
			Tempo newTempo = ((InformationFieldTempo)field.getLast()).getTempo();
			tempo = newTempo(newTempo, tempo);
		}
		// 音符長の単位
		unitNoteLength = DEFAULT_LENGTH.clone();
		// Unit length comes from the track, else from the meter's default; it is printed only if
		// it differs from 1/4.
		Fraction newLength = track.getUnitNoteLength();
		meterLength     = track.getMeterLength();
		// L がない場合は、デフォルトの長さを使う
		if (newLength == null) {
			newLength = InformationFieldLength.getDefaultLength(meterLength);
		}
		// M がない場合は、デフォルトの長さを使う
		if (meterLength == null) {
			meterLength = InformationFieldMeter.getDefaultLength();
		}
		unitNoteLength = newUnitNoteLength(newLength, unitNoteLength);
		// Counts bar lines written, for line breaks and bar-number comments.
		int barCount = 0;
		barPos = Fraction.ZERO.clone();
		// ベロシティ
		int preVelocity = DEFAULT_VELOCITY;
		int preExpression = DEFAULT_EXPRESSION;
		// 音符の表示
		LinkedList<Map.Entry<Fraction, Note>> list = new LinkedList<Map.Entry<Fraction, Note>>(track.getMelody().entrySet());
		for (int idx = 0; idx < list.size(); idx++) {
			Map.Entry<Fraction, Note> nowEntry = list.get(idx);
			Note nowNote = nowEntry.getValue();
			// 小節線
			while (barPos.compareTo(meterLength) >= 0) {
				barCount++;
				if (opt.isBarOutput()) {
					print("|");
				}
				if (opt.getNewlineStep() > 0 && (barCount % opt.getNewlineStep()) == 0) {
					println("");
					if (opt.isBarComment()) {
						println("%" + (barCount + 1));
					}
				}
				barPos.sub(meterLength);
			}
			// 小節途中での調の変化
			field = nowNote.getInformation("K");
			if (field != null && field.size() > 0) {
				Key newKey = ((InformationFieldKey)field.getLast()).getKey();
				if (!newKey.isNone()) {
					newKey.convertMode(defaultKeyMode);
					// A key change is printed only when its base string differs from the current
					// key; the current key is replaced either way.
					if (!opt.isKey2None() && !key.toBaseString().equals(newKey.toBaseString())) {
						print("<K:" + newKey.getKeyString() + ">");
					}
					key = newKey;
				}
			}
			// 小節途中でのテンポの変化
			field = nowNote.getInformation("Q");
			if (field != null && field.size() > 0) {
				Tempo newTempo = ((InformationFieldTempo)field.getLast()).getTempo();
				tempo = newTempo(newTempo, tempo);
			}
			// 小節途中での音符長の変化
			field = nowNote.getInformation("L");
			if (field != null && field.size() > 0) {
				Fraction newLength1 = ((InformationFieldLength)field.getLast()).getLength();
				unitNoteLength = newUnitNoteLength(newLength1, unitNoteLength);
			}
			// 小節途中での拍子の変化
			field = nowNote.getInformation("M");
			if (field != null && field.size() > 0) {
				meterLength = ((InformationFieldMeter)field.getLast()).getMeter().getLength();
				// M:none の場合は、デフォルトの長さを使う
				if (meterLength == null) {
					meterLength = InformationFieldMeter.getDefaultLength();
				}
				// A meter change restarts bar counting at this note.
				barPos = Fraction.ZERO.clone();
			}
			// 小節途中でのベロシティの変化
			Integer velocity = nowNote.getVelocity();
			if (velocity != null) {
				// Velocity and expression are printed only when they differ from the last printed
				// value; the v and V letters swap with isDynamicsVolume.
				if (velocity.intValue() != preVelocity) {
					print("<" + (opt.isDynamicsVolume() ? "v" : "V") + ":" + velocity + ">");
					preVelocity = velocity;
				}
			}
			// 小節途中でのエクスプレッションの変化
			Integer expression = nowNote.getExpression();
			if (expression != null) {
				// An expression equal to the default is written with an empty value.
				if (expression.intValue() != preExpression) {
					print("<" + (opt.isDynamicsVolume() ? "V" : "v") + ":"
							+ (expression.intValue() == DEFAULT_EXPRESSION ? "" : expression) + ">");
					preExpression = expression;
				}
			}
			// 音符の表示
			LinkedList<NoteUnit> units = nowNote.getNotes();
			// A note with no units is written as x with its step as the length.
			if (units == null || units.size() == 0) {
				// 休符
				Fraction length = nowNote.getRealLength();
				if (length != null && !length.equals(Fraction.ZERO)) {
					// Steps over MAX_LENGTH are cut into 16-long pieces; when the remainder after
					// a piece would be under MIN_LENGTH, that piece is shortened so the final one
					// is exactly MIN_LENGTH. A step of 16 + 1/128 becomes 16 - 1/128 and then
					// 1/64.
					while (length.compareTo(MAX_LENGTH) > 0) {
						print("x");
						if (Fraction.sub(length, MAX_LENGTH).compareTo(MIN_LENGTH) < 0) {
							print(shortLength(Fraction.div(Fraction.sub(length, MIN_LENGTH), unitNoteLength)));
							length = MIN_LENGTH.clone();
							continue;
						}
						print(shortLength(Fraction.div(MAX_LENGTH, unitNoteLength)));
						length = Fraction.sub(length, MAX_LENGTH);
					}
					print("x" + shortLength(Fraction.div(length, unitNoteLength)));
				}
			} else if (units.size() == 1) {
				// note
				NoteUnit unit = units.getFirst();
				// 音符の長さ
				if (unit.getRealLength().equals(nowNote.getRealLength())) {
					print(noteUnit(unit));
				} else {
					// Otherwise up to two forms are built and the shorter text kept: the bracketed
					// note followed by the step length, and, for a unit shorter than the step, the
					// note followed by a z rest for the gap; a unit longer than the step gets only
					// the bracket form.
					String str0 = noteUnit(unit);
					Fraction len = Fraction.div(nowNote.getRealLength(), unitNoteLength);
					String str = "[" + str0 + "]" + shortLength(len, true);
					// For a unit shorter than the step, the bracket form's step is written in
					// pieces joined by z when it exceeds MAX_LENGTH.
					if (unit.getRealLength().compareTo(nowNote.getRealLength()) < 0) {
						str = "[" + str0 + "]";
						Fraction length = nowNote.getRealLength().clone();
						boolean isFirst = true;
						while (length.compareTo(MAX_LENGTH) > 0) {
							if (Fraction.sub(length, MAX_LENGTH).compareTo(MIN_LENGTH) < 0) {
								str += shortLength(Fraction.div(Fraction.sub(length, MIN_LENGTH), unitNoteLength), isFirst);
								length = MIN_LENGTH.clone();
							} else {
								str += shortLength(Fraction.div(MAX_LENGTH, unitNoteLength), isFirst);
								length.sub(MAX_LENGTH);
							}
							str += "z";
							isFirst = false;
						}
						str += shortLength(Fraction.div(length, unitNoteLength), isFirst);
						Fraction length2 = Fraction.sub(nowNote.getRealLength(), unit.getRealLength());
						// The rest form is only offered when the gap is at least MIN_LENGTH, and
						// on equal text length it wins because of <=.
						if (length2.compareTo(MIN_LENGTH) >= 0) {
							while (length2.compareTo(MAX_LENGTH) > 0) {
								if (Fraction.sub(length2, MAX_LENGTH).compareTo(MIN_LENGTH) < 0) {
									str0 += "z" + shortLength(Fraction.div(Fraction.sub(length2, MIN_LENGTH), unitNoteLength));
									length2 = MIN_LENGTH.clone();
									continue;
								}
 								str0 += "z" + shortLength(Fraction.div(MAX_LENGTH, unitNoteLength));
								length2.sub(MAX_LENGTH);
							}
							str0 += "z" + shortLength(Fraction.div(length2, unitNoteLength));
							if (str0.length() <= str.length()) {
								str = str0;
							}
						}
					}
					print(str);
				}
			} else {
				// [ ]
				String str = null;
				// Chords: every rotation of the units is tried, since the candidates depend on
				// which unit is last; after units.size() rotations the list is back in its first
				// order. The shortest text wins, the earliest on ties.
				for (int i = units.size(); i > 0; i--) {
					StringBuffer sb = new StringBuffer();
					sb.append("[");
					for (int j = 0; j < units.size(); j++) {
						sb.append(noteUnit(units.get(j)));
					}
					sb.append("]");
					// Last unit equals the step: the bracket alone.
					if (units.getLast().getRealLength().equals(nowNote.getRealLength())) {
						// 同じ長さ
						if (str == null || str.length() > sb.length()) {
							str = sb.toString();
						}
					} else if (units.getLast().getRealLength().compareTo(nowNote.getRealLength()) < 0) {
						// 足りない長さを休符で補う
						Fraction length = Fraction.sub(nowNote.getRealLength(), units.getLast().getRealLength());
						if (length.compareTo(MIN_LENGTH) >= 0) {
							String str2 = sb.toString();
							while (length.compareTo(MAX_LENGTH) > 0) {
								str2 += "z";
								if (Fraction.sub(length, MAX_LENGTH).compareTo(MIN_LENGTH) < 0) {
									str2 += shortLength(Fraction.div(Fraction.sub(length, MIN_LENGTH), unitNoteLength));
									length = MIN_LENGTH.clone();
									continue;
								}
								str2 += shortLength(Fraction.div(MAX_LENGTH, unitNoteLength));
								length.sub(MAX_LENGTH);
							}
							str2 += "z" + shortLength(Fraction.div(length, unitNoteLength));
							if (str == null || str.length() > str2.length()) {
								str = str2;
							}
						}
						// 音符の長さの後に z だけを付ける
						{
							String str2 = sb.toString();
							length = nowNote.getRealLength().clone();
							boolean isFirst = true;
							while (length.compareTo(MAX_LENGTH) > 0) {
								if (Fraction.sub(length, MAX_LENGTH).compareTo(MIN_LENGTH) < 0) {
									str2 += shortLength(Fraction.div(Fraction.sub(length, MIN_LENGTH), unitNoteLength), isFirst);
									length = MIN_LENGTH.clone();
								} else {
									str2 += shortLength(Fraction.div(MAX_LENGTH, unitNoteLength), isFirst);
									length.sub(MAX_LENGTH);
								}
								str2 += "z";
							}
							str2 += shortLength(Fraction.div(length, unitNoteLength), isFirst);
							if (str == null || str.length() > str2.length()) {
								str = str2;
							}
						}
					} else {
						// 長すぎる場合は音符の長さで和音を区切る
						Fraction length = Fraction.div(nowNote.getRealLength(), unitNoteLength);
						String str2 = sb.toString() + shortLength(length, true);
						if (str == null || str.length() > str2.length()) {
							str = str2;
						}
					}
					units.addLast(units.removeFirst());
				}
				print(str);
			}
			// Advances by the step, not the unit length, so bar lines follow note positions.
			barPos.add(nowNote.getRealLength());
		}
	}
	
	/**
	 * L の変化
	 * @param newL newL
	 * @param oldL oldL
	 * @return L の値
	 */
	private Fraction newUnitNoteLength(Fraction newL, Fraction oldL) {
		// Reduces to 1/n by integer division of the denominator by the numerator: 3/8 becomes 1/2
		// and 3/16 becomes 1/5.
		Fraction unitNoteLength = newL.clone();
		if (unitNoteLength.getNumerator() != 1) {
			unitNoteLength.setDenominator(unitNoteLength.getDenominator() / unitNoteLength.getNumerator());
			unitNoteLength.setNumerator(1);
		}
		// Only 1, 1/2, 1/4, 1/8 and 1/16 are kept; a result such as 1/5 or 1/32 falls back to 1/4.
		switch ((int) unitNoteLength.getDenominator()) {
			case  1: case  2: case  4: case  8: case 16:
				break;
			default:
				unitNoteLength = DEFAULT_LENGTH.clone();
		}
		// unitNoteLength の表示
		if (oldL == null || !unitNoteLength.equals(oldL)) {
			if (unitNoteLength.getDenominator() == 1) {
				print("<L:1>");
			} else {
				print("<L:/" + unitNoteLength.getDenominator() + ">");
			}
		}
		return unitNoteLength;
	}
	
	/**
	 * tempo の変化を表示
	 * @param newQ new Tempo
	 * @param oldQ old Tempo
	 * @return 変化後の Tempo
	 */
	public Tempo newTempo(Tempo newQ, Tempo oldQ) {
		// tempo の表示
		Tempo tempo = newQ.clone();
		// Converted to the quarter base, so a Q is printed when count or base differs from oldQ;
		// 120 is written as an empty value.
		tempo.convertBase(TEMPO_BASE);
		if (oldQ == null || tempo.getCount() != oldQ.getCount() || !(tempo.getBase().equals(oldQ.getBase()))) {
			print("<Q:" + (tempo.getCount() == DEFAULT_TEMPO ? "" : tempo.getCount()) + ">");
		}
		return tempo;
	}
	
	/**
	 * 音長を文字列で表す
	 * @param length 音長
	 * @return 音長を表す文字列
	 */
	private String shortLength(Fraction length) {
		return shortLength(length, false);
	}
	
	/**
	 * 音長を文字列で表す
	 * @param length 音長
	 * @param is1string 長さが1の場合の文字列 "1" を返すか? (それ以外は "")
	 * @return 音長を表す文字列
	 */
	private String shortLength(Fraction length, boolean is1string) {
		if (length == null) {
			return null;
		}
		// 1 gives "" or "1"; 1/2 gives "/"; 1/n gives "/n"; other values use toShortString.
		if (length.isOne()) {
			return is1string ? "1" : "";
		} else if (length.getNumerator() == 1) {
			if (length.getDenominator() == 2) {
				return "/";
			} else {
				return "/" + length.getDenominator();
			}
		} else {
			return length.toShortString();
		}
	}
	
	/**
	 * 音符の表示
	 * @param unit 発音情報
	 * @return 音符の文字列
	 */
	private String noteUnit(NoteUnit unit) {
		StringBuffer sb = new StringBuffer();
		EAccidental acci = unit.getAcci();
		String note = unit.getNote();
		int octave = unit.getOctave();
		// Length in units of the current L: a 1/8 unit under L 1/8 prints no length, under L 1/4
		// it prints /.
		Fraction length = Fraction.div(unit.getRealLength(), unitNoteLength);
		// An accidental already implied is dropped: with keys off only a natural is dropped,
		// otherwise any accidental equal to the key's for that letter.
		if (acci != null) {
			if (opt.isKey2None()) {
				if (acci == EAccidental.NATURAL) {
					acci = null;
				}
			} else {
				if (acci == key.getAccidentalBase(note)) {
					acci = null;
				}
			}
		}
		if (acci != null) {
			switch (acci) {
				case DOUBLE_SHARP: sb.append("^^"); break;
				case SHARP       : sb.append("^") ; break;
				case NATURAL     : sb.append("=") ; break;
				case FLAT        : sb.append("_") ; break;
				case DOUBLE_FLAT : sb.append("__"); break;
				default: break;
			}
		}
		sb.append(note);
		// Octave marks: one ' per octave up, one , per octave down.
		if (octave > 0) {
			sb.append(StringUtil.repeat("'", octave));
		} else if (octave < 0) {
			sb.append(StringUtil.repeat(",", -octave));
		}
		sb.append(shortLength(length));
		// Each accent adds the option's number of ~ marks.
		for (EDecoration deco : unit.getDecorations()) {
			if (deco == EDecoration.ACCENT) {
				sb.append(StringUtil.repeat("~", opt.getAccentCount()));
			}
		}
		// barPos is zero for the first note of a bar, which gets the bar-accent marks.
		if (barPos.equals(Fraction.ZERO)) {
			sb.append(StringUtil.repeat("~", opt.getBarAccentCount()));
		}
		// A tie mark is written only for pitched notes, not for x or z.
		if (unit.isWithTie() && "xz".indexOf(note) < 0) {
			sb.append("-");
		}
		return sb.toString();
	}

	/**
	 * Tieで接続された音符を結合
	 * @param score スコア
	 */
	public void combineTie(Score score) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				combineTieTrack(track);
			}
		}
	}
	
	/**
	 * Tieで接続された音符を結合
	 * @param track トラック
	 */
	public void combineTieTrack(Track track) {
		// Walked from the end, so a later tied unit has already absorbed its partner when an
		// earlier unit reaches it. A 1/4 unit tied to an equal unit at the next quarter becomes
		// 1/2 and loses its tie.
		Iterator<Map.Entry<Fraction, Note>> iter = track.getMelody().descendingMap().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Fraction, Note> entry = iter.next();
			Fraction pos = entry.getKey();
			Note note = entry.getValue();
			Iterator<NoteUnit> iterNoteUnit = note.getNotes().iterator();
			while (iterNoteUnit.hasNext()) {
				NoteUnit unit = iterNoteUnit.next();
				if (unit.isWithTie()) {
					// 次の音を取得
					Note nextNote = track.getMelody().get(Fraction.add(pos, unit.getRealLength()));
					if (nextNote == null) {
						continue;
					}
					Iterator<NoteUnit> it = nextNote.getNotes().iterator();
					while (it.hasNext()) {
						NoteUnit u = it.next();
						if (unit.compareTo(u) == 0) {
							unit.setRealLength(unit.getRealLength().add(u.getRealLength()));
							unit.setWithTie(false);
							it.remove();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * L の変化をまたぐ音符をTieで分割
	 * @param score スコア
	 */
	public void addTie(Score score) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				addTieTrack(track);
			}
		}
	}
	
	/**
	 * L の変化をまたぐ音符をTieで分割
	 * @param track トラック
	 */
	public void addTieTrack(Track track) {
		Iterator<Map.Entry<Fraction, Note>> iter = track.getMelody().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Fraction, Note> entry = iter.next();
			Fraction pos = entry.getKey();
			Note note = entry.getValue();
			Iterator<NoteUnit> iterNoteUnit = note.getNotes().iterator();
			while (iterNoteUnit.hasNext()) {
				NoteUnit unit = iterNoteUnit.next();
				if (unit.isWithTie()) {
					// Tied units are skipped, including the tied pieces this method has just made.
					continue;
				}
				// Notes strictly inside the unit's span; the first one carrying an L field is
				// where the unit is split.
				List<Map.Entry<Fraction, Note>> entryList = new ArrayList<Map.Entry<Fraction, Note>>(track.getMelody().subMap(
						pos, false, Fraction.add(pos, unit.getRealLength()), false).entrySet());
				for (int idx = 0; idx < entryList.size(); idx++) {
					Note n = entryList.get(idx).getValue();
					LinkedList<AInformationField> field = n.getInformation("L");
					if (field == null) {
						continue;
					}
					Fraction length = unit.getRealLength().clone();
					Note prevNote = null;
					Fraction prevPos = pos;
					// Cuts the unit at every note position up to that one: the original keeps the
					// first piece, each later piece is a tied clone added to the note where it
					// starts, and the remainder goes untied to the L note. A 1/2 unit at 0 with
					// notes at 1/8 and 1/4, L at 1/4, becomes 1/8 tied, 1/8 tied at 1/8, and 1/4
					// at 1/4.
					for (int i = 0; i <= idx; i++) {
						Fraction nowPos = entryList.get(i).getKey();
						Note nowNote = entryList.get(i).getValue();
						Fraction diff = Fraction.sub(nowPos, prevPos);
						if (prevNote == null) {
							unit.setWithTie(true);
							unit.setRealLength(diff);
						} else {
							NoteUnit u = unit.clone();
							u.setWithTie(true);
							u.setRealLength(diff);
							prevNote.addNote(u);
						}
						length.sub(diff);
						prevPos = nowPos; prevNote = nowNote;
					}
					if (prevNote != null) {
						NoteUnit u = unit.clone();
						u.setWithTie(false);
						u.setRealLength(length);
						prevNote.addNote(u);
					}
					// Only the first L change is handled here; the remainder lies in a later note
					// and is examined again when the outer loop reaches it.
					break;
				}
			}
		}
	}

	/**
	 * Applies the tempo-crossing adjustment to every track of every tune.
	 */
	public void fixTempoChange(Score score) {
		for (Tune tune : score.getTunes().values()) {
			for (Track track : tune.getTracks().values()) {
				fixTempoChangeTrack(track);
			}
		}
	}

	
	public void fixTempoChangeTrack(Track track) {
		track.clearTemporary();

		// Running tempo on the quarter base, from the track's Q and then each note's Q in order.
		int tempo = DEFAULT_TEMPO;
		LinkedList<AInformationField> field = track.getInformation("Q");
		if (field != null && field.size() != 0) {
			Tempo newTempo = ((InformationFieldTempo)field.getLast()).getTempo().clone();
			newTempo.convertBase(TEMPO_BASE);
			tempo = newTempo.getCount();
		}
		
		// テンポが途中で変わる音符の長さは double で計算する
		LinkedList<Map.Entry<Fraction, Note>> list = new LinkedList<Map.Entry<Fraction, Note>>(track.getMelody().entrySet());
		for (int idx = 0; idx < list.size(); idx++) {
			Map.Entry<Fraction, Note> nowEntry = list.get(idx);
			Fraction nowPos = nowEntry.getKey();
			Note nowNote = nowEntry.getValue();
			// Tempo の変化
			field = nowNote.getInformation("Q");
			if (field != null && field.size() > 0) {
				Tempo newTempo = ((InformationFieldTempo)field.getLast()).getTempo().clone();
				newTempo.convertBase(TEMPO_BASE);
				tempo = newTempo.getCount();
			}
			for (NoteUnit nowUnit : nowNote.getNotes()) {
				// A unit longer than the step keeps sounding past later notes, which may change
				// the tempo while it lasts.
				if (nowUnit.getRealLength().compareTo(nowNote.getRealLength()) > 0) {
					// 音符内や小節内で Q が変化する
					boolean isFound = false;
					Fraction length = Fraction.ZERO.clone();
					double dLength = 0.0;
					Fraction lastPos = Fraction.add(nowPos, nowUnit.getRealLength());
					// Later notes within the unit's span, walked from the end so each segment runs
					// from a Q to the previous boundary.
					Iterator<Map.Entry<Fraction, Note>> iterator = track.getMelody().subMap(nowPos, false,
							lastPos, false).descendingMap().entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Fraction, Note> entry = iterator.next();
						Fraction pos = entry.getKey();
						Note note = entry.getValue();
						field = note.getInformation("Q");
						if (field != null && field.size() > 0) {
							isFound = true;
							Tempo newTempo = ((InformationFieldTempo)field.getLast()).getTempo().clone();
							newTempo.convertBase(TEMPO_BASE);
							length.add(Fraction.sub(lastPos, pos).mul(new Fraction(tempo, newTempo.getCount())));
							// Each segment after a Q is rescaled by start tempo over that Q's
							// tempo, so the unit lasts the same time measured in the tempo where
							// it began. Unit 1 at tempo 120 with Q 60 at 1/2: 1/2 × 120/60 = 1,
							// plus the first 1/2, gives 1.5.
							dLength += Fraction.sub(lastPos, pos).getDouble() * tempo / newTempo.getCount();
							lastPos = pos;
						}
					}
					// Units not crossed by any Q keep their length.
					if (isFound) {
						length.add(Fraction.sub(lastPos, nowPos));
						dLength += Fraction.sub(lastPos, nowPos).getDouble();
						// The stored length comes from the double sum, truncated to a multiple of
						// 1/960: 1.5 becomes 1440/960.
						int scale = 960;
						length = new Fraction((int) (dLength * scale), scale);
						nowUnit.setRealLength(length);
					}
				}
			}
		}
	}

}
