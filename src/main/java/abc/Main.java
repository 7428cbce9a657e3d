package abc;

import util.Debug;
import util.Option;

/**
 * <h1> Entry Point of JMoeAbc. </h1> <div id="description">
 * In this Class, only main method. At First,
 * applied Option object create. And, after that, Class: Abc2MoeAbc
 * instance created, and method convert called.
 * </div>
 *
 */
public class Main {

	/**
	 * @param args <pre>
	 * コマンドライン引数
	 * moeabc -h		を入力すればヘルプが表示されます。
	 * </pre>
	 *
	 * @throws Exception 適当に投げます
	 */
	public static void main(String[] args) throws Exception {

		// Command-line options are parsed before anything else; an option error aborts with a hint
		// toward the help flags.
		Option opt = new Option();
		opt.parseOpt(args);

		// オプションエラー
		if (opt.getError() != null) {
			throw new RuntimeException("\n" + opt.getError() + "\nヘルプ(-h,--help)、もしくは詳細なヘルプ(-hd,--help-detail)を参照下さい");
		}

		if (opt.isHelp() || opt.isHelpDetail()) {
			System.out.print(opt.help());
			return;
		}

		// Debug needs the option before its first output, since it receives the option here.
		Debug.setOption(opt);
		Debug.out(opt);

		// abc -> moeabc
		Abc2MoeAbc abc2MoeAbc = new Abc2MoeAbc();
		abc2MoeAbc.convert(opt);

		// 出力をフラッシュ
		// Output and debug streams may be null when unused, so each flush is guarded.
		if (opt.getOut() != null) {
			opt.getOut().flush();
		}
		if (opt.getDebug() != null) {
			opt.getDebug().flush();
		}
	}
}
