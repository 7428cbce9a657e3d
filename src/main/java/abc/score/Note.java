/*
 * Holds one event of a score: NoteUnit parts, information fields keyed by name, bar text, repeat
 * and order numbers, a broken-rhythm value, an optional GroupNote and GraceNote, dynamics,
 * velocity, expression and two decoration lists. Length comes from the first unit: getLength
 * reports it unscaled, while calcRealLength scales it by a unit note length or takes the unit's
 * own real length. The full constructor keeps the given references, whereas clone rebuilds the
 * lists and clones the field map, fractions, group and grace. Getters return the live lists.
 */
package abc.score;

import abc.util.Fraction;

import java.util.LinkedList;

public class Note
	implements Cloneable {

	/**
	 * Parts of this event; length calculations read only the first.
	 */
	private LinkedList<NoteUnit> notes = new LinkedList<NoteUnit>();

	// ABC記法ではコード表示、ユーザ定義シンボル、インストラクション[I: ]など
	private MapInformationField informationField = new MapInformationField();

	/**
	 * Null until calcRealLength or setRealLength runs.
	 */
	private Fraction realLength = null;

	/**
	 * Bar text built up by addBar; empty means none, which isNoteAfterBar checks.
	 */
	private String bar = "";

	/**
	 * Null by default, distinct from an empty list; clone keeps that distinction.
	 */
	private LinkedList<Integer> orders = null;

	private int repeatStart = 0;

	private int repeatEnd = 0;

	// brokenRhythm after note
	private int broken = 0;	// none

	private GroupNote groupNote = null;

	private GraceNote grace = null;

	private EDynamics dynamics = null;

	/**
	 * Velocity and expression stay null when unset, and toString then prints "null" for them.
	 */
	private Integer velocity = null;

	private Integer expression = null;

	/**
	 * toString prints unitDecorations in an inner "<...>" only when that list is non-empty.
	 */
	private LinkedList<EDecoration> noteDecorations = new LinkedList<EDecoration>();

	private LinkedList<EDecoration> unitDecorations = new LinkedList<EDecoration>();


	public Note() {
	}

	/**
	 * コンストラクタ
	 * @param notes
	 * @param informationField
	 * @param realLength
	 * @param bar
	 * @param orders
	 * @param repeatStart
	 * @param repeatEnd
	 * @param broken
	 * @param groupNote
	 * @param grace
	 * @param dynamics
	 * @param velocity
	 * @param expression
	 * @param noteDecorations
	 * @param unitDecorations
	 */
	public Note(LinkedList<NoteUnit> notes
			, MapInformationField informationField
			, Fraction realLength
			, String bar
			, LinkedList<Integer> orders
			, int repeatStart
			, int repeatEnd
			, int broken
			, GroupNote groupNote
			, GraceNote grace
			, EDynamics dynamics
			, Integer velocity
			, Integer expression
			, LinkedList<EDecoration> noteDecorations
			, LinkedList<EDecoration> unitDecorations) {
		// Stores every reference as given with no copying, so the caller's lists and map are
		// shared with this Note.
		this.notes = notes;
		this.informationField = informationField;
		this.realLength = realLength;
		this.bar = bar;
		this.orders = orders;
		this.repeatStart = repeatStart;
		this.repeatEnd = repeatEnd;
		this.broken = broken;
		this.groupNote = groupNote;
		this.grace = grace;
		this.dynamics = dynamics;
		this.velocity = velocity;
		this.expression = expression;
		this.noteDecorations = noteDecorations;
		this.unitDecorations = unitDecorations;
	}

	public Note clone() {
		// A null map or list here becomes an empty one in the copy, except orders, which stays
		// null.
		MapInformationField informationField = new MapInformationField();
		if (this.informationField != null) {
			informationField = this.informationField.clone();
		}
		Fraction realLength = null;
		if (this.realLength != null) {
			realLength = this.realLength.clone();
		}
		LinkedList<NoteUnit> notes = new LinkedList<NoteUnit>();
		if (this.notes != null) {
			for (NoteUnit unit : this.notes) {
				notes.add(unit.clone());
			}
		}
		LinkedList<Integer> orders = null;
		if (this.orders != null) {
			orders = new LinkedList<Integer>();
			for (Integer order : this.orders) {
				orders.add(order);
			}
		}
		GroupNote groupNote = null;
		if (this.groupNote != null) {
			groupNote = this.groupNote.clone();
		}
		GraceNote graceNote = null;
		if (this.grace != null) {
			graceNote = this.grace.clone();
		}
		LinkedList<EDecoration> noteDecorations = new LinkedList<EDecoration>();
		if (this.noteDecorations != null) {
			for (EDecoration deco : this.noteDecorations) {
				noteDecorations.add(deco);
			}
		}
		LinkedList<EDecoration> unitDecorations = new LinkedList<EDecoration>();
		if (this.unitDecorations != null) {
			for (EDecoration deco : this.unitDecorations) {
				unitDecorations.add(deco);
			}
		}

		// bar and the Integer values are immutable and pass over unchanged; dynamics is passed as
		// the same reference.
		return new Note(notes
				, informationField
				, realLength
				, bar
				, orders
				, repeatStart
				, repeatEnd
				, broken
				, groupNote
				, graceNote
				, dynamics
				, velocity
				, expression
				, noteDecorations
				, unitDecorations);
	}

	/**
	 * Layout: optional "(count:time:next " and "{grace}", then "[bar (repeatStart,repeatEnd)
	 * orders :velocity:expression:fields <dynamics,decorations<,unit decorations>>units realLength
	 * broken]".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (groupNote != null) {
			sb.append("(" + groupNote.getNoteCount() + ":" + groupNote.getWholeTime() + ":" + groupNote.getNextNoteCount() + " ");
		}
		if (grace != null) {
			sb.append("{" + grace.toString() + "}");
		}

		sb.append("[");
		sb.append(bar + " ");
		sb.append("(" + repeatStart + "," + repeatEnd + ") ");
		sb.append(orders + " ");
		sb.append(":" + velocity + ":" + expression + ":");
		sb.append(informationField.toString() + " ");
		sb.append("<");
		sb.append(dynamics);
		if (noteDecorations != null) {
			for (EDecoration deco : noteDecorations) {
				sb.append("," + deco);
			}
		}
		if (unitDecorations != null && unitDecorations.size() > 0) {
			sb.append("<");
			for (EDecoration deco : unitDecorations) {
				sb.append("," + deco);
			}
			sb.append(">");
		}
		sb.append(">");
		sb.append(notes);
		sb.append(this.realLength);
		// %+d always shows the sign, so broken prints as "+0", "+1" or "-2".
		sb.append(String.format("%+d", this.broken));
		sb.append("]");
		return sb.toString();
	}

	public LinkedList<NoteUnit> getNotes() {
		return notes;
	}

	/**
	 * このノートの構成要素をセットする。
	 * @param notes
	 */
	public void setNotes(LinkedList<NoteUnit> notes) {
		this.notes = notes;
	}

	/**
	 * このノートに構成要素をひとつ足す。
	 * @param note
	 */
	public boolean addNote(NoteUnit note) {
		// Returns List.add's result, which for a LinkedList is always true.
		return notes.add(note);
	}

	public MapInformationField getInformationField() {
		return informationField;
	}

	public void setInformationField(MapInformationField informations) {
		this.informationField = informations;
	}

	public void addInformation(String name, AInformationField field) {
		// Appends under name, creating the list on first use, so repeated names keep every field
		// in order.
		LinkedList<AInformationField> list = informationField.get(name);
		if (list != null) {
			list.add(field);
		}
		else {
			list = new LinkedList<AInformationField>();
			list.add(field);
			informationField.put(name, list);
		}
	}

	public LinkedList<AInformationField> getInformation(String name) {
		return informationField.get(name);
	}

	public Fraction getLength() {
		// Any unit with a real length makes the length undefined here, giving null; otherwise an
		// empty note gives zero and a non-empty one the first unit's length.
		for (NoteUnit note : notes) {
			if (note.isRealLength()) {
				return null;
			}
		}

		if (notes.size() == 0) {
			return Fraction.ZERO.clone();
		}

		// 最初の NoteUnit のスケールで返す
		return notes.get(0).getLength();
	}

	public Fraction getRealLength() {
		return realLength;
	}

	/**
	 * 実際の長さを手動でセットする。
	 * @param realLength
	 */
	public void setRealLength(Fraction realLength) {
		this.realLength = realLength;
	}

	/**
	 * unitNoteLength に対するこのノートの実際の長さを計算してセットする。
	 * @param unitNoteLength
	 */
	public void calcRealLength(Fraction unitNoteLength) {
		// Empty notes or a null first unit give zero; otherwise only the first unit counts, using
		// its own real length when it has one, else its length scaled by unitNoteLength through
		// Fraction.mul.
		if (notes.size() == 0) {
			realLength = Fraction.ZERO.clone();
			return;
		}

		NoteUnit unit = notes.get(0);
		if (unit == null) {
			realLength = Fraction.ZERO.clone();
			return;
		}

		if (unit.isRealLength()) {
			realLength = unit.getRealLength().clone();
		}
		else {
			realLength = Fraction.mul(unit.getLength(), unitNoteLength);
		}
	}

	public String getBar() {
		return bar;
	}

	public void addBar(String bar, boolean isContinuing) {
		// A new bar joins with a space unless continuing: "|" then ":" continuing gives "|:", and
		// a following "|" not continuing gives "|: |".
		if (this.bar.length() > 0 && ! isContinuing) {
			this.bar += " ";
		}
		this.bar += bar;
	}

	public boolean isNoteAfterBar() {
		if (this.bar.length() > 0) {
			return true;
		}
		return false;
	}

	public void setOrders(LinkedList<Integer> orders) {
		this.orders = orders;
	}

	public LinkedList<Integer> getOrders() {
		return orders;
	}

	public int getRepeatStart() {
		return repeatStart;
	}

	public void setRepeatStart(int repeatStart) {
		this.repeatStart = repeatStart;
	}

	public int getRepeatEnd() {
		return repeatEnd;
	}

	public void setRepeatEnd(int repeatEnd) {
		this.repeatEnd = repeatEnd;
	}

	/**
	 * 直後の音符のブロークンリズムの設定値を取得する。
	 * @return 0：なし
	 */
	public int getBroken() {
		return broken;
	}

	/**
	 * 直後の音符のブロークンリズムの設定値をセットする。
	 * @param broken 0：なし
	 */
	public void setBroken(int broken) {
		this.broken = broken;
	}

	public GroupNote getGroupNote() {
		return groupNote;
	}

	public void setGroupNote(GroupNote groupNote) {
		this.groupNote = groupNote;
	}

	public GraceNote getGrace() {
		return grace;
	}

	public void setGrace(GraceNote grace) {
		this.grace = grace;
	}

	public EDynamics getDynamics() {
		return dynamics;
	}

	public void setDynamics(EDynamics dynamics) {
		this.dynamics = dynamics;
	}


	public Integer getVelocity() {
		return velocity;
	}

	public void setVelocity(Integer velocity) {
		this.velocity = velocity;
	}

	public Integer getExpression() {
		return expression;
	}

	public void setExpression(Integer expression) {
		this.expression = expression;
	}

	/**
	 * @return noteDecorations
	 */
	public LinkedList<EDecoration> getNoteDecorations() {
		return noteDecorations;
	}

	/**
	 * @return unitDecorations
	 */
	public LinkedList<EDecoration> getUnitDecorations() {
		return unitDecorations;
	}

}
