/*
 * Holds one global, mutable boolean switch that starts out true.
 */
package app.cache;

public class Flags {
    public static boolean enabled = true;
}
