/*
 * Converts abc input to MoeAbc output in one fixed pipeline. Parser builds a Score from the input
 * reader, then a single Translator rewrites that same Score in place and finally emits it.
 * optimize(score, false) follows the repeat, grace and tie steps, while the decoration, overlay
 * and information steps run back to back. The last stages use optimize(score, true), and
 * translate2MoeAbc must run last.
 */
package abc;

import abc.parser.Parser;
import abc.score.Score;
import abc.translator.Translator;

import java.io.IOException;
import java.io.LineNumberReader;

import util.Debug;
import util.Option;

public class Abc2MoeAbc {

	/**
	 * abc→MoeAbc変換を実行
	 * @param opt オプション
	 * @throws IOException
	 */
	public void convert(Option opt) throws IOException {
		Parser parser = new Parser(new LineNumberReader(opt.getIn()));
		Score score = parser.parse(opt);
		parser = null;

		// This is checked only after parsing because Parser.parse passes any %%x-args options in
		// the file header to opt.parseOpt, which can set an error or turn on help.
		if (opt.getError() != null) {
			throw new RuntimeException(opt.getError() + "\nヘルプ(-h,--help)、もしくは詳細なヘルプ(-hd,--help-detail)を参照下さい");
		}

		if (opt.isHelp() || opt.isHelpDetail()) {
			System.out.print(opt.help());
			return;
		}

		Debug.out(opt);
		Debug.out(">>> Parsing End <<<");
		Debug.out(score);
		Translator trans = new Translator(opt);

		// 最適化
		trans.optimize(score, false);

		// リピートを展開
		trans.expandRepeat(score);
		trans.optimize(score, false);

		// Graceを転記
		trans.updateGrace(score);
		trans.optimize(score, false);

		// Tieを合成
		trans.combineTie(score);
		trans.optimize(score, false);

		// Decorationを転記
		trans.updateDecoration(score);

		// オーバーレイを合成
		trans.combineVoiceOverlay(score);

		// 情報を転記
		trans.copyInformation(score);


		trans.optimize(score, true);

		// テンポ変更のバグ対策
		if (opt.isFixBugTempoChange()) {
			trans.fixTempoChange(score);
		}

		// Tieを追加
		trans.addTie(score);
		trans.optimize(score, true);

		Debug.out(">>> Optimization End <<<");
		Debug.out(score);

		// MoeAbcに変換
		trans.translate2MoeAbc(score);
	}
}
