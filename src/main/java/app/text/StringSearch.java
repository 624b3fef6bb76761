/*
 * Static helper that reports whether a string contains a lowercase y.
 */
package app.text;

public abstract class StringSearch extends BaseText {

	// Search for a string character.
	public static boolean containsY(String text) {
		core.Base.checkParameterNotNull(text, "<this>");
		// indexOf returns -1 when absent, so an empty string gives false and an uppercase Y does
		// not match.
		return text.indexOf("y") >= 0;
	}
}
