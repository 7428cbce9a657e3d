/*
 * Groups information fields under a name, keeping every field given for a name in order, and the
 * names in insertion order as a LinkedHashMap does.
 */
package abc.score;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class MapInformationField
	extends LinkedHashMap<String, LinkedList<AInformationField>>
	implements Cloneable {

	public MapInformationField() {
	}

	/**
	 * Starts the map with one name holding a one-element list.
	 */
	public MapInformationField(String name, AInformationField field) {
		LinkedList<AInformationField> list = new LinkedList<AInformationField>();
		list.add(field);
		put(name, list);
	}

	@Override
	public MapInformationField clone() {
		// Builds fresh lists holding each field's clone(), so list changes on the copy leave this
		// map alone.
		MapInformationField map = new MapInformationField();
		for (Map.Entry<String, LinkedList<AInformationField>> entry : this.entrySet()) {
			LinkedList<AInformationField> list = new LinkedList<AInformationField>();
			for (AInformationField field : entry.getValue()) {
				list.add(field.clone());
			}
			map.put(entry.getKey(), list);
		}
		return map;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (String key : this.keySet()) {
			sb.append(key + ":" + this.get(key).toString() + ",");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Latest field added under name, or null when the name is absent or its list is empty.
	 */
	public AInformationField getLast(String name) {
		LinkedList<AInformationField> list = this.get(name);
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.getLast();
	}
}
