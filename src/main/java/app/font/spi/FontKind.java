/*
 * Declares an empty marker interface with no methods.
 */
package app.font.spi;

public interface FontKind {
}
