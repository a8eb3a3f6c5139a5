/*
 * Serializes every access to a plain mutable map through one dedicated thread. Reads and removals
 * block the caller until that thread hands back the result, while writes are queued and return at
 * once.
 */
package io.evbenor.core

import java.util.NoSuchElementException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking

class ThreadSafeMap<Key, Value> {
  @PublishedApi
  internal val map = mutableMapOf<Key, Value>()

  @OptIn(DelicateCoroutinesApi::class)
  val serialScope = CoroutineScope(newSingleThreadContext("synchronizationPool"))
  operator fun get(key: Key): Value? = runBlocking {
    serialScope.async { map[key] }.await()
  }

  operator fun set(key: Key, value: Value) {
    serialScope.launch { map[key] = value }
  }

  /**
   * A key stored with a null value counts as absent both here and in getValue.
   */
  inline fun getOrElse(key: Key, execute: () -> Value) =
    get(key) ?: execute()

  fun remove(key: Key): Value? = runBlocking {
    serialScope.async { map.remove(key) }.await()
  }

  fun getValue(key: Key): Value {
    return get(key) ?: throw NoSuchElementException()
  }
}
