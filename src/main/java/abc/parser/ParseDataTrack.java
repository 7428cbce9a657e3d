/*
 * Per-track scratch state for parsing a tune body: the note being built, the current grace group,
 * a stack of group-note counters, the voice-overlay counter and pending decorations. The clef
 * values are exposed through IInformationFieldClef by delegating to the held clef. Getters return
 * the live objects, so callers change them in place.
 */
package abc.parser;

import abc.score.EDecoration;
import abc.score.GraceNote;
import abc.score.IInformationFieldClef;
import abc.score.InformationFieldClef;
import abc.score.Note;

import java.util.LinkedList;

/** 譜面パース・パース中の状態 */
public class ParseDataTrack implements IInformationFieldClef {

	public static final int GROUP_NOTE_TOTAL_COUNT = 0;
	public static final int GROUP_NOTE_REMAIN = 1;

	/** 次の音符 */
	private Note nextNote = new Note();

	/** 次のGrace音符 */
	private Note nextGraceNote = new Note();


	/** グループ音符の個数スタック */
	private LinkedList<int[]> groupNoteStartPos = new LinkedList<int[]>();


	/** Voiceオーバーレイカウンタ */
	private int voiceOverlay = 0;

	/** grace note */
	private GraceNote grace;

	/** 音符ごとのdecoration */
	private LinkedList<EDecoration> chordDecorations = new LinkedList<EDecoration>();

	/** Clef */
	private InformationFieldClef clef = new InformationFieldClef();


	/**
	 * Clefを取得
	 * @return Clefを取得
	 */
	public InformationFieldClef getClef() {
		return clef;
	}

	/**
	 * Clefを設定
	 * @param clef 設定するClef
	 */
	public void setClef(InformationFieldClef clef) {
		this.clef = clef;
	}

	/** コンストラクタ */
	public ParseDataTrack() {
		// Octave, clef octave and transposition are set to 0 at once, so these Integer values are
		// defined before any clef field arrives.
		clef.setClefOctave(0);
		clef.setOctave(0);
		clef.setTransposition(0);
	}

	/**
	 * nextNoteを取得
	 * @return nextNoteを取得
	 */
	public Note getNextNote() {
		return nextNote;
	}

	/**
	 * nextNoteを設定
	 * @param nextNote 設定するnextNote
	 */
	public void setNextNote(Note nextNote) {
		this.nextNote = nextNote;
	}

	/**
	 * nextGraceNoteを取得
	 * @return nextGraceNoteを取得
	 */
	public Note getNextGraceNote() {
		return nextGraceNote;
	}

	/**
	 * nextGraceNoteを設定
	 * @param nextGraceNote 設定するnextGraceNote
	 */
	public void setNextGraceNote(Note nextGraceNote) {
		this.nextGraceNote = nextGraceNote;
	}

	/**
	 * groupNoteStartPosを取得
	 * @return groupNoteStartPosを取得
	 */
	public LinkedList<int[]> getGroupNoteStartPos() {
		// Returns the live list, which callers push to and pop from directly.
		return groupNoteStartPos;
	}

	/**
	 * voiceOverlayを取得
	 * @return voiceOverlayを取得
	 */
	public int getVoiceOverlay() {
		return voiceOverlay;
	}

	/**
	 * voiceOverlayを設定
	 * @param voiceOverlay 設定するvoiceOverlay
	 */
	public void setVoiceOverlay(int voiceOverlay) {
		this.voiceOverlay = voiceOverlay;
	}

	/**
	 * graceを取得
	 * @return graceを取得
	 */
	public GraceNote getGraceNote() {
		return grace;
	}

	/**
	 * graceを設定
	 * @param grace 設定するgrace
	 */
	public void setGraceNote(GraceNote grace) {
		this.grace = grace;
	}

	/**
	 * Graceに音符を追加
	 * @param note 追加する音符
	 */
	public void addNoteToGrace(Note note) {
		// initGrace must run first: grace starts as null, so calling this earlier throws
		// NullPointerException.
		grace.getNotes().add(note);
	}

	/**
	 * graceを初期化
	 * @param isShortGrace Short Grace Note か
	 */
	public void initGrace(boolean isShortGrace) {
		// Replaces any earlier grace group with a fresh one, so notes added later go only to the
		// new group.
		grace = new GraceNote();
		grace.setShortGrace(isShortGrace);
	}

	/**
	 * chordDecorationsを取得
	 * @return chordDecorationsを取得
	 */
	public LinkedList<EDecoration> getChordDecorations() {
		return chordDecorations;
	}

	/**
	 * chordDecorationsを設定
	 * @param chordDecorations 設定するchordDecorations
	 */
	public void setChordDecorations(LinkedList<EDecoration> chordDecorations) {
		this.chordDecorations = chordDecorations;
	}

	/** chordDecorationsをクリア */
	public void clearChordDecorations() {
		// Clears the list in place, so a list obtained earlier from getChordDecorations is emptied
		// too.
		chordDecorations.clear();
	}

	/**
	 * The clef accessors below act on whatever clef object is held now, so after setClef they read
	 * and write the replacement.
	 */
	@Override
	public Integer getClefOctave() {
		return clef.getClefOctave();
	}

	@Override
	public void setClefOctave(Integer clefOctave) {
		clef.setClefOctave(clefOctave);
	}

	@Override
	public Integer getOctave() {
		return clef.getOctave();
	}

	@Override
	public void setOctave(Integer octave) {
		clef.setOctave(octave);
	}

	@Override
	public Integer getTransposition() {
		return clef.getTransposition();
	}

	@Override
	public void setTransposition(Integer transposition) {
		clef.setTransposition(transposition);
	}

	@Override
	public Integer getOctaveTotal() {
		return clef.getOctaveTotal();
	}
}
