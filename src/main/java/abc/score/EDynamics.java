package abc.score;

/**
 * Dynamic levels, from the softest to the loudest. Option keeps them in a TreeMap, so this
 * declaration order is also the order in which they print.
 */
public enum EDynamics {
	/**
	 * Insert a new level at its place by loudness, not at the end, or the print order changes.
	 */
	PPP, PP, P, MP, MF, F, FF, FFF, // "!ppp!" "!pp!" "!p!" "!mp!" "!mf!" "!f!" "!ff!" "!fff!"
}
