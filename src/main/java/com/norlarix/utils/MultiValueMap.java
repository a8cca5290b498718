/*
 * Groups values under keys, keeping every added value, duplicates included, and remembering the
 * order in which keys first appeared. getAllValues flattens the values in that key order.
 */
package com.norlarix.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiValueMap<K, V>
{
   private HashMap<K, List<V>> valuesByKey = new HashMap<K, List<V>>();

   private List<K> keys = new ArrayList<K>();

   /**
    * Counts every value across all keys, not the number of keys.
    */
   private int size;

   /**
    * Returns the key's live value list, typed as Object.
    */
   public Object add(K key, V value)
   {
      List<V> items;
      if (valuesByKey.containsKey(key))
      {
         items = valuesByKey.get(key);
         items.add(value);
      }
      else
      {
         items = new ArrayList<V>();
         items.add(value);
         valuesByKey.put(key, items);
         keys.add(key);
      }
      ++size;
      return items;
   }

   public List<K> getKeys()
   {
      // This is the internal list itself, so changes made through it affect the map.
      return keys;
   }

   public List<V> get(K key)
   {
      return valuesByKey.get(key);
   }

   public List<V> getAllValues()
   {
      List<V> values = new ArrayList<V>(getSize());
      for(K key : keys)
      {
         values.addAll(this.get(key));
      }
      return values;
   }

   public int getSize()
   {
      return size;
   }
}
