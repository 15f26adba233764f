/*
 * Single-method predicate that lets callers choose which objects a search accepts.
 */
package app.ui;

public interface Filter<T>
{
	boolean matches(T object);
}
