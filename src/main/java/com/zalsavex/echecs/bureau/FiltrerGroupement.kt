package com.zalsavex.echecs.bureau

import kotlin.collections.Grouping

/**
 * Groupe des chaînes par elles-mêmes : chaque élément est sa propre clé.
 */
class FiltrerGroupement(private val source: Iterable<String>) : Grouping<String, String> {
  /**
   * Each string is its own key, so eachCount() gives how often each distinct string occurs.
   */
  override fun sourceIterator(): Iterator<String> = source.iterator()
  override fun keyOf(element: String): String = element
}
