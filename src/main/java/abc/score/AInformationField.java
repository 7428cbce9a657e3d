/*
 * Base type for information fields, each requiring its own typed clone.
 */
package abc.score;

public abstract class AInformationField {
	public abstract AInformationField clone();
}
