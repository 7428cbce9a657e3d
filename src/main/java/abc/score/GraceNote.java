/*
 * Holds a group of grace notes and whether it is the short kind, which toString marks with a
 * leading slash.
 */
package abc.score;

import java.util.LinkedList;

public class GraceNote implements Cloneable{
	private boolean isShortGrace = false;
	private LinkedList<Note> notes = new LinkedList<>();
	public GraceNote(){}
	/**
	 * The given list is stored as is, not copied.
	 */
	public GraceNote(LinkedList<Note> notes, boolean isShortGrace){
		this.notes = notes;
		this.isShortGrace = isShortGrace;
	}
	/**
	 * Each note is cloned into a new list rather than sharing this object's list.
	 */
	public GraceNote clone(){
		LinkedList<Note> l = new LinkedList<>();
		for(Note n:notes){
			l.add(n.clone());
		}
		return new GraceNote(l, isShortGrace);
	}
	public String toString(){
		return (isShortGrace ? "/":"") + notes.toString();
	}
	public boolean isShortGrace() {
		return isShortGrace;
	}
	public void setShortGrace(boolean isShortGrace) {
		this.isShortGrace = isShortGrace;
	}
	public LinkedList<Note> getNotes() {
		return notes;
	}
	public void setNotes(LinkedList<Note> notes) {
		this.notes = notes;
	}
}
