package kotlin.streams.jdk8

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

// Outlined API calls kept out of line so older runtimes can still load the callers.
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m(o: `ClassValueCtorCache$cache$1`, c: Class<*>): Any? {
    // Result, including null, is returned as is; nothing is cached here.
    return o.get(c)
  }

  // Intentionally empty.
  @JvmStatic
  fun m() {}
}
