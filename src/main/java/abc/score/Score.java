/*
 * Holds the file-wide information fields, the tunes in insertion order keyed by id, and the id of
 * the tune currently being worked on. addTune and setTunes point each Tune back at this Score,
 * which Tune.getInformation needs to fall back on file-wide fields. getInformation tells apart
 * three cases: a field never seen (null), a field present but empty, and a field present with
 * values.
 */
package abc.score;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * {@link Score} 是乐谱结构管理类
 * <pre>
 * 直接属性直接访问
 * 复杂属性访问使用函数进行
 * </pre>
 */
public class Score {
    //File Header Part----------------------------------------------------------------------//
    /**
     * 全局信息
     */
    private MapInformationField fileHeader = new MapInformationField();

    //Tune Part-----------------------------------------------------------------------------//
    /**
     * 每一首谱子
     * Key：谱子编号
     * Value：乐谱数据
     */
    private LinkedHashMap<String, Tune> tunes = new LinkedHashMap<String, Tune>();

    //Active Object Part--------------------------------------------------------------------//
    /**
     * 「当前选定的谱子编号」
     */
    private String activeTuneId = null;

    // ====================================================================================//

    public MapInformationField getFileHeader() {
        return fileHeader;
    }

    public void setFileHeader(MapInformationField fileHeader) {
        this.fileHeader = fileHeader;
    }

    public LinkedHashMap<String, Tune> getTunes() {
        return tunes;
    }

    public void setTunes(LinkedHashMap<String, Tune> tunes) {
        // The given map is kept itself, not copied, and every tune in it gets this Score as
        // parent.
        this.tunes = tunes;
        for (Tune tune : tunes.values()) {
            tune.setParent(this);
        }
    }

    /**
     * 新加一首谱子
     */
    public void addTune(String id, Tune tune) {
        // An existing id is overwritten and keeps its original position in the LinkedHashMap
        // order.
        tunes.put(id, tune);
        tune.setParent(this);
    }

    public String getActiveTuneId() {
        return activeTuneId;
    }

    public void setActiveTuneId(String activeTune) {
        this.activeTuneId = activeTune;
    }

    public Tune getActiveTune() {
        // Returns null when no tune is stored under the current id.
        return tunes.get(activeTuneId);
    }

    /**
     * 添加一个信息栏
     */
    public void addFileHeader(String name, AInformationField field) {
        // The list for a name is created on first use, so repeated names accumulate in call order.
        LinkedList<AInformationField> list = fileHeader.get(name);
        if (list != null) {
            list.add(field);
        } else {
            list = new LinkedList<AInformationField>();
            list.add(field);
            fileHeader.put(name, list);
        }
    }

    /**
     * 进行输出使用
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("File Headers:\n");
        Iterator<String> it = fileHeader.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            sb.append("  " + key + ": " + fileHeader.get(key).toString() + "\n");
        }
        sb.append("Tunes:\n");
        it = tunes.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            sb.append("  " + key + ":\n");
            sb.append(tunes.get(key).toString());
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------------//

    /**
     * <pre>
     * 取出全局信息栏中指定的信息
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
        LinkedList<AInformationField> list = fileHeader.get(name);
        // Trace: a missing name returns a new empty list when isSize0 is true and null otherwise.
        // An empty stored list returns null only when isSize0 is false. Any non-empty list is
        // returned as stored, not copied.
        if (list == null || (list.size() <= 0 && !isSize0)) {
            if (list == null && isSize0) {
                // This new list is not put into fileHeader, so adding to it leaves this Score
                // unchanged.
                return new LinkedList<AInformationField>();
            } else {
                return null;
            }
        }
        return list;
    }

    /**
     * 快捷调用
     */
    public LinkedList<AInformationField> getInformation(String name) {
        return getInformation(name, false);
    }
}
