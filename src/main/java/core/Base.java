/*
 * Root of the project's abstract helper types, with the shared parameter check.
 */
package core;

public abstract class Base {

	// Refuses a null value, naming the parameter.
	public static void checkParameterNotNull(Object value, String paramName) {
		if (value == null) {
			throw new NullPointerException("Parameter is null: " + paramName);
		}
	}
}
