/*
 * Multimap that keeps each key's values in an ArrayList, created on the first put for that key and
 * dropped when remove empties it, so get returns null for an absent key.
 */
package mineno.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * A map from a key to a collection of values.
 */
public class CollectionMap<K, V>
{
	protected final HashMap<K, Collection<V>> map = new HashMap<K, Collection<V>>();

	@SafeVarargs
	public final void put(K key, V... values)
	{
		Collection<V> collection = map.get(key);

		if (null == collection)
		{
			collection = new ArrayList<V>();

			map.put(key, collection);
		}

		// Duplicate values are kept, and remove drops one occurrence at a time; put with no values
		// still creates an empty list.
		collection.addAll(Arrays.asList(values));
	}

	public Collection<V> get(K key)
	{
		return map.get(key);
	}

	public void remove(K key, V value)
	{
		Collection<V> collection = map.get(key);

		if (null != collection && collection.remove(value) && collection.isEmpty())
		{
			map.remove(key);
		}
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}
}
