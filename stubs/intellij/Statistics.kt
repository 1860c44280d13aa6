// Stand-in for the IDE's usage statistics: it keeps the events that it is given.
package com.intellij.internal.statistic

class FeatureUsageEvent(val group: String, val event: String, val data: Map<String, String>)

object FeatureUsageLogger {
  val events = java.util.concurrent.CopyOnWriteArrayList<FeatureUsageEvent>()
  fun log(group: String, event: String, data: Map<String, String>) { events += FeatureUsageEvent(group, event, data) }
}
