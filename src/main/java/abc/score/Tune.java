/*
 * Holds one tune: its own information fields, its tracks in insertion order keyed by voice id, and
 * a back-link to the owning Score. Every Tune starts with a default track. Lookups put the Score's
 * fields before the tune's own, so a Tune must be added to a Score before getInformation is
 * called. addInformation also files the clef of each key field under clef and the clef of each
 * voice field under clef:<voice id>; Track.getInformation merges both when asked for clef.
 */
package abc.score;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 谱子类
 */
public class Tune {

    /**
     * 某首谱子的全部信息数据
     */
    private MapInformationField tuneHeader = new MapInformationField();

    /**
     * 某首谱子的全部轨道
     * id : 轨道
     * 表示该轨道属于某个具体的音轨id
     */
    private LinkedHashMap<String, Track> tracks = new LinkedHashMap<String, Track>();

    /***
     * 父对象
     */
    private Score parent;

    //----------------------------------------------------------------------------------------//

    {
        // Runs before the constructor body, so every Tune has a track under the default voice id
        // with this tune as parent.
        addTrack(InformationFieldVoice.DEFAULT_ID, new Track());
    }

    public Tune() {

    }

    public MapInformationField getTuneHeader() {
        return tuneHeader;
    }

    public void setTuneHeader(MapInformationField tuneHeader) {
        this.tuneHeader = tuneHeader;
    }

    public LinkedHashMap<String, Track> getTracks() {
        return tracks;
    }

    public void setTracks(LinkedHashMap<String, Track> tracks) {
        // The given map is kept, not copied, and the default track from construction is gone
        // unless the map contains it.
        this.tracks = tracks;
        for (Track track : tracks.values()) {
            track.setParent(this);
        }
    }

    /**
     * 添加一个音轨轨道
     */
    public void addTrack(String id, Track track) {
        // Adding under an existing id, such as the default voice id, replaces that track in place.
        tracks.put(id, track);
        track.setParent(this);
    }

    public Score getParent() {
        return parent;
    }

    public void setParent(Score parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("    Tune Headers:\n");
        Iterator<String> it = tuneHeader.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            sb.append("      " + key + ": " + tuneHeader.get(key) + "\n");
        }
        sb.append("    Tracks:\n");
        it = tracks.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            sb.append("      " + key + ":\n");
            sb.append(tracks.get(key).toString());
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------------//

    /**
     * <pre>
     * 取出谱子栏中指定的信息
     * 会自动从全局获取该信息数据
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
        // With true, parent.getInformation never returns null, so the list always starts with the
        // file-wide entries, followed by the tune's.
        list.addAll(parent.getInformation(name, true));

        LinkedList<AInformationField> listTune = tuneHeader.get(name);
        if (listTune != null) {
            list.addAll(listTune);
        }

        return (isSize0 || list.size() != 0) ? list : null;
    }

    /**
     * 快捷调用
     */
    public LinkedList<AInformationField> getInformation(String name) {
        return getInformation(name, false);
    }

    /**
     * <pre>
     * 取出指定音轨的信息
     * 以「信息栏名:轨道id」为key，从全局和谱子中取出
     * </pre>
     *
     * @param name    信息栏名
     * @param trackId 轨道id
     * @return 目标信息栏数据
     */
    public LinkedList<AInformationField> getTrackInformation(String name, String trackId) {
        // For example, name clef and trackId 2 look up the key clef:2, which addInformation fills
        // from voice fields.
        return getInformation(name + ":" + trackId);
    }

    public LinkedList<AInformationField> getTrackInformation(String name, String trackId, boolean isSize0) {
        return getInformation(name + ":" + trackId, isSize0);
    }

    /**
     * <pre>
     * 新加一个信息栏
     * 另外会记录两种谱号信息：
     *   - clef：代表全谱子的谱号信息
     *   - clef:id：代表指定音轨id的谱号信息，优先级更高
     * </pre> 
     *
     * @param name  信息栏名
     * @param field 目标信息字段
     */
    public void addInformation(String name, AInformationField field) {
        LinkedList<AInformationField> list = tuneHeader.get(name);
        if (list == null) {
            list = new LinkedList<AInformationField>();
            tuneHeader.put(name, list);
        }
        list.add(field);

        //同时记录谱号信息
        if (field instanceof InformationFieldKey) {
            String key = "clef";
            list = tuneHeader.get(key);
            if (list == null) {
                list = new LinkedList<AInformationField>();
                tuneHeader.put(key, list);
            }
            // Each key field adds its clef to the tune-wide clef list, after the field itself is
            // stored under its own name.
            list.add(((InformationFieldKey) field).getClef());
        }

        if (field instanceof InformationFieldVoice) {
            InformationFieldVoice infVoice = (InformationFieldVoice) field;
            // Voice clefs are kept per id. Track.getInformation for clef therefore sees the
            // tune-wide entries before the one for its own voice, and getLast picks the voice
            // clef.
            String key = "clef:" + infVoice.getId();
            list = tuneHeader.get(key);
            if (list == null) {
                list = new LinkedList<AInformationField>();
                tuneHeader.put(key, list);
            }
            list.add(infVoice.getClef());
        }
    }
}
