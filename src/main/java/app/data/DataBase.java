/*
 * Declares an empty abstract base type with no members or behavior.
 */
package app.data;

public abstract class DataBase {
}
