/*
 * States of the line parser, from file header through tune header and body to end of input.
 */
package abc.parser;

public enum EState {
	FILE_HEADER,

	TUNE_HEADER,

	TUNE_HEADER_LAST,

	TUNE_BODY,

	EOF,
}
