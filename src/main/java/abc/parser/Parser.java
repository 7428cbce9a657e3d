/*
 * Parses abc text one line at a time into a Score. For each line it splits off the comment and
 * calls nextState before handling the line. Header lines go to ParserInformationField, and
 * tune-body lines go to a single shared ParserTuneBody bound to the active tune. At end of input,
 * one last nextState call closes an open body. Then each overlay track copies repeats from its
 * base track, and the temporary data of every track is cleared.
 */
package abc.parser;

import static java.util.regex.Pattern.compile;

import abc.score.AInformationField;
import abc.score.InformationFieldKey;
import abc.score.InformationFieldReferenceNumber;
import abc.score.Key;
import abc.score.MapInformationField;
import abc.score.Score;
import abc.score.Track;
import abc.score.Tune;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.Debug;
import util.Option;

/**
 * ABC譜面のパーサー
 *
 *
 */
public class Parser {

	/** Comment */
	private static final Pattern PTN_COMMENT = compile("%.*$");

	/** 曲ヘッダ開始(X:)とキー(K:)の検出 */
	private static final Pattern PTN_HEADER_X = compile("^X:");
	/**
	 * K: ends a tune header; the next line that is not X: starts the body.
	 */
	private static final Pattern PTN_HEADER_K = compile("^K:");

	/** %%x-args */
	private static final String STR_ARGS = "x-args";

	/** 空を除いた文字列の抽出 */
	private static final Pattern PTN_NOSKIP = compile("[^\\s]+");


	/** Input */
	private final LineNumberReader in;

	/** 現在の行 */
	private String line = "";

	/** 現在の行のコメント */
	private String comment = "";


	/** 現在の状態を示すステート変数 */
	private EState state;

	/** 譜面のデータ一式 */
	private Score score = new Score();


	/** InformationField用のパーサー */
	private ParserInformationField pInField = new ParserInformationField();

	/** TuneBody用のパーサー */
	private ParserTuneBody pTuneBody = new ParserTuneBody();


	/**
	 * Set by parse so that %%x-args comments in the file header can add options.
	 */
	private Option opt = null;

	/** コンストラクタ. */
	public Parser(LineNumberReader in) {
		this.in = in;
	}

	/**
	 * ABC譜面のデータをパースする
	 * @return パースした譜面
	 * @throws IOException IOエラーが起きた
	 */
	public Score parse(Option opt) throws IOException {

		this.opt = opt;

		// 初期状態を設定
		state = EState.FILE_HEADER;

		// 1行ずつ読み込む。
		// 現在の状態に対して、パース可能なものはパースする
		// 該当しないものは次状態を確認・以後この動作を繰り返す

		while ((line = in.readLine()) != null) {

			Debug.out("Read line " + in.getLineNumber() + ": " + line);

			// コメントを処理する
			// **コメント中に別音符が埋め込まれる場合は
			// この処理の前に 音符のパース処理を入れれば対応できる
			parseComment();

			// 空行だったらスキップ
			if (line.equals("") && comment.equals("")) {
				Debug.out("Empty Line");
				continue;
			}

			// 次の状態を検出
			nextState();

			// nextState runs before the switch, so a line that triggers a change (X:, K: or the
			// first body line) is handled by the new state.
			Debug.out("Next State: " + state);

			// 状態ごとの処理
			switch (state) {
			case FILE_HEADER:
				// ファイルヘッダ部

				// %%x-args を見つけたときに処理する
				if (line.equals("") && comment.startsWith("%%")) {
					// コメント上のオプション指定を見つけたとき

					if (comment.startsWith("%%" + STR_ARGS)) {
						// This local line shadows the field. It strips the "%%x-args" prefix, and
						// the loop then peels off whitespace-separated tokens, so "%%x-args a b"
						// gives ["a", "b"].
						String line = comment
								.substring("%%".length() + STR_ARGS.length());
						ArrayList<String> args = new ArrayList<String>();
						while (true) {
							Matcher m = PTN_NOSKIP.matcher(line);
							if (m.find()) {
								args.add(m.group(0));
								line = line.substring(m.end());
							}
							else {
								// All tokens go to parseOpt in one call once none are left; the
								// array is empty if nothing follows the prefix.
								opt.parseOpt(args.toArray(new String[] {} ));
								break;
							}
						}
					}

					break;
				}

				MapInformationField mapField = pInField.parse(line, comment);
				if (mapField != null) {
					for (String name : mapField.keySet()) {
						for (AInformationField field : mapField.get(name)) {
							score.addFileHeader(name, field);
						}
					}
				}
				break;

			case TUNE_HEADER:
			case TUNE_HEADER_LAST:
				//曲ヘッダ部

				mapField = pInField.parse(line, comment);
				if (mapField != null) {
					for (String name : mapField.keySet()) {

						// X: の処理
						if (name.equals("X")) {
							// X: creates and activates a new tune keyed by its number before the
							// fields are stored, so the X field itself goes into the new tune.
							String text = String.valueOf(((InformationFieldReferenceNumber)
										mapField.getLast(name)).getRefNum());

							// 新しい曲に入る
							newTune(text);
						}

						for (AInformationField field : mapField.get(name)) {

							// Keyがnoneなら無視
							if (field instanceof InformationFieldKey) {
								Key key = ((InformationFieldKey) field).getKey();
								// A K: field whose key is none is not stored.
								if (key.isNone()) continue;
							}

							score.getActiveTune().addInformation(name, field);
						}
					}
				}
				break;

			case TUNE_BODY:
				//曲の本編(譜面部分)
				pTuneBody.parse(line, comment);
				break;

			case EOF:
				//ファイル終端
				break;

			default:
				break;
			}
		}

		// 終了処理
		// 終端状態へ遷移
		nextState();


		// オーバーレイのTrackに元Trackのリピートをコピーする
		for (Tune tune : score.getTunes().values()) {
			// Track ids are split into a base id and an overlay index. Tracks whose index is not
			// "0" copy repeats from the base track with the same id.
			for (Iterator<Map.Entry<String, Track>> iter = tune
					.getTracks().entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Track> entry = iter.next();

				String trackId = entry.getKey();
				String[] idOverlay = ParserTuneBody.getTrackIdAndOverlay(trackId);
				if (!idOverlay[1].equals("0")) {
					Track track = entry.getValue();
					track.copyRepeatFrom(tune.getTracks().get(idOverlay[0]));
				}
				// trackの一時変数をクリア
				entry.getValue().clearTemporary();
			}
		}

		return score;
	}

	/**
	 * コメント処理。<br>
	 * コメントを取り出して、コメントを除いた文字列に置き換え
	 */
	private void parseComment() {

		// The comment is reset on every line so an earlier line's comment does not carry over.
		comment = "";
		Matcher m = PTN_COMMENT.matcher(line);
		if (m.find()) {

			// Everything from the first % onward, including the %, becomes the comment. For
			// example, "abc %x" leaves line "abc " and comment "%x".
			comment = line.substring(m.start());
			line = line.substring(0, m.start());

		}
	}

	/**
	 * 次の状態を検出
	 */
	private void nextState() {

		// Transitions: X: moves to TUNE_HEADER from FILE_HEADER, TUNE_HEADER_LAST or TUNE_BODY. K:
		// moves TUNE_HEADER to TUNE_HEADER_LAST. Any other non-empty or comment-bearing line after
		// TUNE_HEADER_LAST starts TUNE_BODY. A null line, passed only by the call after the loop,
		// moves to EOF.
		switch (state) {
		case FILE_HEADER:
			if (line == null) {
				state = EState.EOF;
			}
			else
			if (PTN_HEADER_X.matcher(line).find()) {
				state = EState.TUNE_HEADER;
			}
			break;

		case TUNE_HEADER:
			if (line == null) {
				state = EState.EOF;
			}
			else
			if (PTN_HEADER_K.matcher(line).find()) {
				state = EState.TUNE_HEADER_LAST;
			}
			break;

		case TUNE_HEADER_LAST:
			if (line == null) {
				state = EState.EOF;
			}
			else
			if (PTN_HEADER_X.matcher(line).find()) {
				state = EState.TUNE_HEADER;
			}
			else {
				state = EState.TUNE_BODY;
				pTuneBody.parseStart();
			}
			break;

		case TUNE_BODY:
			if (line == null) {
				state = EState.EOF;
				// parseEnd closes the body both at end of input and before the next tune.
				pTuneBody.parseEnd();
			}
			else
			if (PTN_HEADER_X.matcher(line).find()) {
				state = EState.TUNE_HEADER;
				pTuneBody.parseEnd();
			}
			break;

		case EOF:
			//ファイル終端
			break;

		default:
			break;
		}
	}

	/**
	 * 新しい曲を初期化
	 * @param id 曲に対応する数字(String型)
	 */
	private void newTune(String id) {
		// The tune body parser is cleared and pointed at the new tune, so following body lines go
		// there.
		score.addTune(id, new Tune());
		score.setActiveTuneId(id);
		pTuneBody.clear();
		pTuneBody.setTune(score.getActiveTune());
	}
}
