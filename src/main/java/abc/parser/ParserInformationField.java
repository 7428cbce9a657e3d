package abc.parser;

import static abc.parser.Constant.INFO_FIELD_KEY_SEP;
import static abc.parser.Constant.PTN_INFO_FIELD;

import abc.score.InformationFieldDefine;
import abc.score.InformationFieldKey;
import abc.score.InformationFieldLength;
import abc.score.InformationFieldMeter;
import abc.score.InformationFieldReferenceNumber;
import abc.score.InformationFieldTempo;
import abc.score.InformationFieldTitle;
import abc.score.InformationFieldVoice;
import abc.score.MapInformationField;
import abc.score.Meter;
import abc.util.Fraction;

import java.util.regex.Matcher;

import util.Debug;

public class ParserInformationField {

	public MapInformationField parse(String line, String comment) {

		MapInformationField field = null;

		// Only lines of the form "letter: value" are fields; other non-empty lines are logged and
		// give null.
		Matcher m = PTN_INFO_FIELD.matcher(line);
		if (m.find()) {
			field = parseInformationField(m.group(1), m.group(2));
			if (field == null) {
				// 解析エラー
				Debug.out("Parse Failed -> " + line);
			}
		}
		else
		if (!line.equals("")) {
			// 解析できなかった行
			Debug.out("Ignored -> " + line);
		}

		if (!comment.equals("")) {
			Debug.out("Comment -> " + comment);
		}

		return field;
	}

	/**
	 * 各文字ごとに対応解析用関数を呼び出す
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationField(String idStr, String valStr) {

		// Identifiers other than these eight are logged and ignored, returning null.
		switch (idStr) {
		case "K":
			return parseInformationFieldKey(idStr, valStr);

		case "L":
			return parseInformationFieldLength(idStr, valStr);

		case "M":
			return parseInformationFieldMeter(idStr, valStr);

		case "Q":
			return parseInformationFieldTempo(idStr, valStr);

		case "T":
			return parseInformationFieldTitle(idStr, valStr);

		case "V":
			return parseInformationFieldVoice(idStr, valStr);

		case "X":
			return parseInformationFieldReferenceNumber(idStr, valStr);

		case "U":
			return parseInformationFieldDefine(idStr, valStr);

		default:
			// 非対応の識別子はスキップ
			Debug.out("NoParse -> " + idStr + INFO_FIELD_KEY_SEP + valStr);
			return null;
		}
	}


	/**
	 * K: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldKey(String idStr, String valStr) {
		InformationFieldKey field = new ParserInformationFieldKey().parse(valStr);
		if (field == null) {
			return null;
		}
		return new MapInformationField(idStr, field);
	}

	/**
	 * L: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldLength(String idStr, String valStr) {
		// The value goes to Fraction.parseFraction untrimmed, e.g. "1/8" for an eighth-note unit
		// length.
		return new MapInformationField(idStr, new InformationFieldLength(
				Fraction.parseFraction(valStr)));
	}

	/**
	 * M: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldMeter(String idStr, String valStr) {
		return new MapInformationField(idStr, new InformationFieldMeter(new Meter(valStr)));
	}

	/**
	 * Q: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldTempo(String idStr, String valStr) {
		InformationFieldTempo field = new ParserInformationFieldTempo().parse(valStr);
		if (field == null) {
			return null;
		}
		return new MapInformationField(idStr, field);
	}

	/**
	 * T: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldTitle(String idStr, String valStr) {
		// The title is trimmed of surrounding whitespace.
		return new MapInformationField(idStr, new InformationFieldTitle(valStr.trim()));
	}

	/**
	 * V: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldVoice(String idStr, String valStr) {

		InformationFieldVoice field = new ParserInformationFieldVoice().parse(valStr);
		if (field == null) {
			return null;
		}
		return new MapInformationField(idStr, field);
	}

	/**
	 * X: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldReferenceNumber(String idStr, String valStr) {
		// The value must be an integer after trimming; otherwise parseInt throws
		// NumberFormatException and parsing stops.
		return new MapInformationField(idStr, new InformationFieldReferenceNumber(
				Integer.parseInt(valStr.trim())));
	}

	/**
	 * U: の解析
	 * @param idStr  Informationの識別子
	 * @param valStr 識別子の横にあった要素
	 * @return InformationFieldのMap
	 */
	private MapInformationField parseInformationFieldDefine(String idStr, String valStr) {
		// Key, tempo, voice and define sub-parsers may return null, which is passed on as null
		// instead of an empty map.
		InformationFieldDefine field = new ParserInformationFieldDefine().parse(valStr);
		if (field == null) {
			return null;
		}
		return new MapInformationField(idStr, field);
	}
}
