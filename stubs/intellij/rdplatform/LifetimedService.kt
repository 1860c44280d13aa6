// Stand-in for the IDE: a service that lives as long as its project.
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService {
  protected val serviceLifetime = LifetimeDefinition()
}
