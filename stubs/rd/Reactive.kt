// Stand-in for the IDE's reactive library: sources, properties, maps, signals and calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = ArrayList<(T) -> Unit>()
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    synchronized(handlers) { handlers += handler }
    lifetime.onTermination { synchronized(handlers) { handlers -= handler } }
  }
  override fun fire(value: T) = synchronized(handlers) { handlers.toList() }.forEach { it(value) }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>

  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: LifetimeDefinition? = null
    lifetime.onTermination { current?.terminate() }
    advise(lifetime) { v ->
      current?.terminate()
      val next = lifetime.createNested()
      current = next
      handler(next, v)
    }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    handler(value)
  }
}

/** A property that may have no value yet: its handlers see only set values. */
open class OptProperty<T : Any>(initial: T? = null) : ISource<T> {
  internal val inner = Property(initial)
  val valueOrNull: T? get() = inner.value
  val change: ISource<T> = object : ISource<T> {
    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = inner.change.advise(lifetime) { if (it != null) handler(it) }
  }
  fun set(value: T?) { inner.value = value }
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = inner.advise(lifetime) { if (it != null) handler(it) }
}

fun <T : Any> OptProperty<T>.asNullable(): IPropertyView<T?> = inner

val IPropertyView<Boolean?>.hasTrueValue: Boolean get() = value == true

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  advise(once) { once.terminate(); handler(it) }
}

fun <T1, T2, R> IPropertyView<T1>.compose(other: IPropertyView<T2>, composer: (T1, T2) -> R): IPropertyView<R> {
  val result = Property(composer(value, other.value))
  // Listens on the eternal lifetime, so the composed property follows both sources for good; rd's
  // own compose takes a lifetime that ends the subscription.
  change.advise(Lifetime.Eternal) { result.value = composer(it, other.value) }
  other.change.advise(Lifetime.Eternal) { result.value = composer(value, it) }
  return result
}

interface IViewableMap<K : Any, V : Any> : ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    abstract val newValueOpt: V?
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key) { override val newValueOpt: V? get() = newValue }
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key) { override val newValueOpt: V? get() = newValue }
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key) { override val newValueOpt: V? get() = null }
  }
  operator fun get(key: K): V?
}

class ViewableMap<K : Any, V : Any> : IViewableMap<K, V> {
  private val map = LinkedHashMap<K, V>()
  private val events = Signal<IViewableMap.Event<K, V>>()
  val keys: Set<K> get() = synchronized(map) { map.keys.toSet() }
  override operator fun get(key: K): V? = synchronized(map) { map[key] }
  operator fun set(key: K, value: V) {
    val old = synchronized(map) { map.put(key, value) }
    if (old == value) return
    events.fire(if (old == null) IViewableMap.Event.Add(key, value) else IViewableMap.Event.Update(key, old, value))
  }
  fun remove(key: K) { synchronized(map) { map.remove(key) }?.let { events.fire(IViewableMap.Event.Remove(key, it)) } }
  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    events.advise(lifetime, handler)
    synchronized(map) { map.toMap() }.forEach { (k, v) -> handler(IViewableMap.Event.Add(k, v)) }
  }
}

class RdFault(val reasonMessage: String) : Exception(reasonMessage)

interface IRdCall<in TReq, out TRes> {
  suspend fun startSuspending(request: TReq): TRes
  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes
}

/** A call answered by the handler that the other side sets. */
class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
  private var handler: (suspend (Lifetime, TReq) -> TRes)? = null
  fun set(handler: suspend (Lifetime, TReq) -> TRes) { this.handler = handler }
  override suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)
  override suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    // With no handler set, this stub throws at once, and it runs the handler in-process; in rd the
    // request goes over the protocol to the other side.
    val answer = handler ?: throw RdFault("No handler for the call")
    return try { answer(lifetime, request) } catch (e: RdFault) { throw e } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { throw RdFault(e.message ?: e.toString()) }
  }
}

/**
 * Only queue is declared here; rd's scheduler also has members such as isActive and flush.
 */
interface IScheduler {
  fun queue(action: () -> Unit)
}
