/*
 * Holds one voice of a tune: a position-ordered map of notes, per-track information fields, and
 * the accidentals in force within the current bar. Field lookups merge the Score, Tune and Track
 * levels in that order, so the last entry is the most local one; getUnitNoteLength and
 * getMeterLength rely on this. The parent Tune must be set, normally by Tune.addTrack, before any
 * lookup. combineWith, copyRepeatFrom and copyInformationFrom each walk another track's melody by
 * position and merge notes, repeat marks or information into this one.
 */
package abc.score;

import abc.util.Fraction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * 音轨
 */
public class Track {
    /**
     * 「音轨的附加数据」的设定
     */
    private MapInformationField informationField = new MapInformationField();
    /**
     * 「当前小节的升降调状态」的临时状态保持
     */
    private HashMap<String, EAccidental> barAccidental = new HashMap<String, EAccidental>();
    /**
     * 「旋律」
     * Key：位置，Value：该位置的音符
     */
    private TreeMap<Fraction, Note> melody = new TreeMap<Fraction, Note>();
    /**
     * 该音轨所属的「谱子」对象
     */
    private Tune parent;
    /**
     * 「当前处理音轨的Key」
     */
    private String trackId = InformationFieldVoice.DEFAULT_ID;

    {
        //在0位放置一个空音符
        setEmptyNoteAt(Fraction.ZERO);

        //默认的装饰符号定义
        LinkedList<AInformationField> list = new LinkedList<AInformationField>();
        // Every new Track starts with a zero-length empty note at position 0 and a U list mapping
        // these shorthand symbols to decorations. Because of that note, combineWith always treats
        // position 0 as an existing note.
        list.add(new InformationFieldDefine("~", "!roll!"));
        list.add(new InformationFieldDefine("H", "!fermata!"));
        list.add(new InformationFieldDefine("L", "!accent!"));
        list.add(new InformationFieldDefine("M", "!lowermordent!"));
        list.add(new InformationFieldDefine("O", "!coda!"));
        list.add(new InformationFieldDefine("P", "!uppermordent!"));
        list.add(new InformationFieldDefine("S", "!segno!"));
        list.add(new InformationFieldDefine("T", "!trill!"));
        list.add(new InformationFieldDefine("u", "!upbow!"));
        list.add(new InformationFieldDefine("v", "!downbow!"));
        informationField.put("U", list);
    }

    public Track() {
    }

    /**
     * 帮助清除临时信息，以利于谱子下一次的计算
     */
    public void clearTemporary() {
        // This also drops the default U definitions added at construction, so they are absent
        // after the first call.
        informationField.clear();
        barAccidental.clear();
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public MapInformationField getInformationField() {
        return informationField;
    }

    public void setInformationField(MapInformationField field) {
        this.informationField = field;
    }

    public TreeMap<Fraction, Note> getMelody() {
        return melody;
    }

    public void setMelody(TreeMap<Fraction, Note> melody) {
        this.melody = melody;
    }

    public Tune getParent() {
        return parent;
    }

    public void setParent(Tune parent) {
        this.parent = parent;
    }

    //----------------------------------------------------------------------------------------//

    /**
     * <pre>
     * 取出音轨栏中指定的信息
     * 会从「全局 -> 谱子 -> 音轨」顺序依次取出
     * 对于clef，还会加入谱子中本音轨专用的谱号信息
     *
     * 对于list的结构说明：
     *   list = null：表示该信息从来也没出现过。
     *   list -> size() == 0：表示该信息存在，但内容为空。
     *   list -> size() > 0：表示该信息的内容
     * isSize0为true时，不返回null，而是返回（可能为空的）列表
     * </pre>
     *
     * @param name   信息栏名
     * @param isSize0 规则同上描述
     * @return 目标信息字段
     */
    public LinkedList<AInformationField> getInformation(String name, boolean isSize0) {
        LinkedList<AInformationField> list = new LinkedList<AInformationField>();
        // Global and tune entries come first, then the tune's clef:trackId entries when the name
        // is clef, then this track's own, so getLast yields the most specific setting.
        list.addAll(parent.getInformation(name, true));
        if (name.equals("clef")) {
            list.addAll(parent.getTrackInformation(name, trackId, true));
        }

        LinkedList<AInformationField> listTrack = informationField.get(name);
        if (listTrack != null) {
            list.addAll(listTrack);
        }

        // Unlike Score.getInformation, a field present but empty at every level looks the same as
        // a missing one here: both give null unless isSize0 is true.
        return (isSize0 || list.size() != 0) ? list : null;
    }

    /**
     * 快捷调用
     */
    public LinkedList<AInformationField> getInformation(String name) {
        return getInformation(name, false);
    }

    /**
     * 新加一个信息栏
     *
     * @param name  信息栏名
     * @param field 目标信息数据
     */
    public void addInformation(String name, AInformationField field) {
        LinkedList<AInformationField> list = informationField.get(name);
        // Entries for a name accumulate in call order and come after the global and tune entries
        // on lookup.
        if (list == null) {
            list = new LinkedList<AInformationField>();
            informationField.put(name, list);
        }
        list.add(field);
    }

    /**
     * <pre>
     * 计算单位音符长度
     * 作为「范本」的数据，并不是通用的数据，请勿更改
     * 未设定L则返回null
     * </pre>
     *
     * @return 单位音符。
     */
    public Fraction getUnitNoteLength() {
        Fraction unitNoteLength = null;
        LinkedList<AInformationField> fieldL = getInformation("L", true);
        if (fieldL.size() > 0) {
            // The last L entry wins, which is this track's own if it has one; every entry stored
            // under L must be an InformationFieldLength for this cast.
            unitNoteLength = ((InformationFieldLength) fieldL.getLast()).getLength();
        }
        return unitNoteLength;
    }

    /**
     * 获得拍号对应的长度。
     * 作为「范本」的数据，并不是通用的数据，请勿更改
     * 未设定M则返回null
     *
     * @return 拍号对应的长度
     */
    public Fraction getMeterLength() {
        Fraction meterLength = null;
        LinkedList<AInformationField> fieldM = getInformation("M", true);
        if (fieldM.size() > 0) {
            // As with L, the last M entry wins and must be an InformationFieldMeter; the length
            // comes from its meter.
            meterLength = ((InformationFieldMeter) fieldM.getLast()).getMeter().getLength();
        }
        return meterLength;
    }

    /**
     * 清除本轨道中的升降调信息
     *
     * @see #barAccidental
     */
    public void clearAccidental() {
        barAccidental.clear();
    }

    /**
     * 音符添加临时升降调
     *
     * @param step 音符
     * @param acci 升降调
     */
    public void putAccidental(String step, EAccidental acci) {
        // A later call for the same step replaces the earlier accidental until clearAccidental
        // empties the map.
        barAccidental.put(step, acci);
    }

    /**
     * 获得音符的升降调
     *
     * @param step 音符
     * @return 确定的升降调，返回null表示未设定升降调
     */
    public EAccidental getAccidental(String step) {
        return barAccidental.get(step);
    }

    //----------------------------------------------------------------------------------------//

    /**
     * 输出旋律内容
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator<Entry<Fraction, Note>> iter = melody.entrySet().iterator();
        while (iter.hasNext()) {
            sb.append("        ");
            Map.Entry<Fraction, Note> entry = iter.next();
            Fraction pos = entry.getKey();
            // Each position prints as numerator/denominator, each padded to five characters, for
            // example (    3/    4), followed by the note.
            sb.append(String.format("(%5d/%5d)%s\n", pos.getNumerator(), pos.getDenominator(), entry.getValue()));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 初始化传入位置的空音符
     *
     * @param pos 关键位置点
     */
    public void setEmptyNoteAt(Fraction pos) {
        Note note = new Note();
        // The empty note has an absolute length of zero, so it marks a position with zero
        // duration; put replaces any note already stored at pos.
        note.setRealLength(Fraction.ZERO.clone());
        melody.put(pos.clone(), note);
    }

    //----------------------------------------------------------------------------------------//

    /**
     * 将另一个轨道的数据融入本轨道。<br/>
     * <b>接下来将传入轨道看作是「另一个轨道」</b>
     * <pre>
     * 相加原则：
     * 1.在位置点上，若两个轨道都有一个音符，则视为新插入的音符为另一个和弦音，插入到和弦的位置
     * 2.在位置点上，若本轨道没有音符，另一个有，则将另一个轨道的音符整体为本轨道的音符
     * 3.在位置点上，若本轨道有音符，另一个没有，则啥都不做
     * </pre>
     */
    public void combineWith(Track track) {
        Iterator<Entry<Fraction, Note>> iter = track.getMelody().entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Fraction, Note> entry = iter.next();
            Fraction pos = entry.getKey();
            Note note = entry.getValue();

            Note thisNote = melody.get(pos);

            //情况2
            if (thisNote == null) {
                // Positions missing here take a clone of the other track's whole note.
                melody.put(pos.clone(), note.clone());
            }
            //剩余的是情况 1
            else {
                //把 这个位置上的 音单元 逐个加入旋律,以原位置为基点插入和弦
                for (NoteUnit unit : note.getNotes()) {
                    // Each unit is cloned before it joins the existing note as another chord tone,
                    // and the other track is left unchanged.
                    thisNote.addNote(unit.clone());
                }
            }
        }
    }

    /**
     * 从另一轨道复制重复数据<br/>
     * <b>接下来将传入轨道看作是「另一个轨道」</b>
     */
    public void copyRepeatFrom(Track track) {
        Iterator<Entry<Fraction, Note>> iter = track.getMelody().entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Fraction, Note> entry = iter.next();
            Fraction pos = entry.getKey();
            Note srcNote = entry.getValue();

            // Only notes carrying a repeat start, a repeat end or at least one order are copied;
            // other positions are skipped entirely.
            if (srcNote.getRepeatStart() > 0 || srcNote.getRepeatEnd() > 0 || (srcNote.getOrders() != null && srcNote.getOrders().size() > 0)) {
                Note destNote = melody.get(pos);
                if (destNote == null) {
                    // A zero-length placeholder, like the one setEmptyNoteAt makes, holds the
                    // repeat marks where this track has no note.
                    destNote = new Note();
                    destNote.setRealLength(Fraction.ZERO.clone());
                    melody.put(pos.clone(), destNote);
                }
                // All three values are overwritten, including zeros: a source note with repeat end
                // 2 and start 0 resets this note's start to 0. The orders list is shared with the
                // source note, not copied.
                destNote.setRepeatStart(srcNote.getRepeatStart());
                destNote.setRepeatEnd(srcNote.getRepeatEnd());
                destNote.setOrders(srcNote.getOrders());
            }
        }
    }

    /**
     * <pre>
     * 从另一轨道复制信息数据
     * 信息栏和装饰物会将信息相加
     * 单一字段信息的，若另一轨道不为null则覆盖本轨信息
     * </pre>
     * <b>接下来将传入轨道看作是「另一个轨道」</b>
     */
    public void copyInformationFrom(Track track) {
        Iterator<Entry<Fraction, Note>> iter = track.getMelody().entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Fraction, Note> entry = iter.next();
            Fraction pos = entry.getKey();
            Note srcNote = entry.getValue();

            // 本轨该位置没有音符时先放置空音符
            if (!melody.containsKey(pos)) {
                // Every source position ends up with a note here, so afterwards this melody has a
                // key for each position in the other track.
                setEmptyNoteAt(pos);
            }
            Note destNote = melody.get(pos);

            MapInformationField map = srcNote.getInformationField();
            Iterator<Map.Entry<String, LinkedList<AInformationField>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, LinkedList<AInformationField>> e = it.next();
                String key = e.getKey();
                if (destNote.getInformationField().get(key) != null) {
                    // An existing list for the key is extended with the source entries, so copying
                    // twice adds them twice.
                    destNote.getInformationField().get(key).addAll(e.getValue());
                } else {
                    // A copy of the source list is stored, so later addAll calls on this key in
                    // this track leave the other track's list unchanged.
                    destNote.getInformationField().put(key, new LinkedList<AInformationField>(e.getValue()));
                }
            }
            // Dynamics, expression and velocity replace this note's values only when the source
            // has one; decorations are appended without removing duplicates.
            if (srcNote.getDynamics() != null) {
                destNote.setDynamics(srcNote.getDynamics());
            }

            destNote.getNoteDecorations().addAll(srcNote.getNoteDecorations());

            if (srcNote.getExpression() != null) {
                destNote.setExpression(srcNote.getExpression());
            }
            if (srcNote.getVelocity() != null) {
                destNote.setVelocity(srcNote.getVelocity());
            }
        }
    }
}
