package abc.score;

/**
 * Grouping data made of three plain ints, so clone() copies every value.
 */
public class GroupNote implements Cloneable {
	/** the number notes */
	private int noteCount;
	/** the time for which the group appears in the whole time */
	private int wholeTime;
	/** the number of notes for which the group appears in next beams */
	private int nextNoteCount;
	/**
	 * The arguments are stored without any range checks.
	 */
	public GroupNote(int noteCount, int wholeTime, int nextNoteCount){
		this.noteCount = noteCount;
		this.wholeTime = wholeTime;
		this.nextNoteCount = nextNoteCount;
	}
	public GroupNote clone(){
		return new GroupNote(noteCount, wholeTime, nextNoteCount);
	}
	public int getNoteCount() {
		return noteCount;
	}
	public int getWholeTime() {
		return wholeTime;
	}
	public int getNextNoteCount() {
		return nextNoteCount;
	}
}
