/*
 * Declares an empty public class with no fields or methods.
 */
package app.file.sync;

public class Placeholder {
}
