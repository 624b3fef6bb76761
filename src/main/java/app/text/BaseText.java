/*
 * Empty abstract type in app.text that adds nothing beyond core.Base.
 */
package app.text;

public abstract class BaseText extends core.Base {
}
