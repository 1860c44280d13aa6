// Stand-in for the IDE's reactive library: lifetimes.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime {
  private val terminationActions = ArrayList<() -> Unit>()
  internal var alive = true

  val coroutineScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } } }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  fun onTermination(action: () -> Unit) {
    synchronized(this) { if (alive) { terminationActions += action; return } }
    action()
  }

  protected fun terminateAll() {
    val actions = synchronized(this) {
      if (!alive) return
      alive = false
      terminationActions.reversed().also { terminationActions.clear() }
    }
    actions.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  /**
   * Returns nothing here, while rd's terminate returns a Boolean that tells whether it ended the
   * lifetime.
   */
  fun terminate() = terminateAll()
}

val Lifetime.isAlive: Boolean get() = alive
