/*
 * Combines a key predicate and a value predicate into one predicate over map entries, true only
 * when both accept.
 */
package com.norlarix.utils;

import com.google.common.base.Predicate;

import java.util.Map;

public class PredicateUtils
{
   public static <K, V> Predicate<Map.Entry<K, V>> and(final Predicate<K> keyPredicate, final Predicate<V> valuePredicate)
   {
      return new Predicate<Map.Entry<K, V>>()
      {
         @Override
         public boolean apply(Map.Entry<K, V> entry)
         {
            // A null entry is rejected, and the value predicate is skipped when the key fails.
            return entry != null && keyPredicate.apply(entry.getKey()) && valuePredicate.apply(entry.getValue());
         }
      };
   }
}
