package app.ui;

/**
 * Predicate used by ViewFinder to accept a view during tree search.
 */
public abstract interface Filter<T>
{
	public abstract boolean matches(T object);
}
