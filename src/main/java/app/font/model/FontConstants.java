/*
 * Declares an empty final class with no constants or methods.
 */
package app.font.model;

public final class FontConstants {
}
