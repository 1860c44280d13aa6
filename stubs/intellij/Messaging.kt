// Stand-in for the IDE: topics and the project's message bus.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

data class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = HashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
    synchronized(subscribers) { subscribers.getOrPut(topic) { CopyOnWriteArrayList() } += listener }
  }

  /** A listener that hands every call on to each subscriber of the topic. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      synchronized(subscribers) { subscribers[topic]?.toList().orEmpty() }.forEach { method.invoke(it, *(args ?: emptyArray())) }
      null
    })
}
