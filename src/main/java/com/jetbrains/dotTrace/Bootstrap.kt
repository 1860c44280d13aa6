/*
 * Bootstrap for invokedynamic call sites. a returns a mutable site whose first call links it.
 * linkAndCall strips the two trailing keys and asks findTarget for a method that matches the
 * return type and the remaining arguments. It then rebinds the site to that method, with the keys
 * ignored, and calls it, so later calls skip the search.
 */
package com.jetbrains.dotTrace

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.MutableCallSite
import java.lang.reflect.Modifier

/**
 * Links the call sites of this plug-in. A site is linked by its type and the arguments of its first
 * call; its two trailing `long` keys are not read.
 */
object Bootstrap {
  /**
   * The last two arguments of every site are keys and never take part in matching.
   */
  private const val KEY_COUNT = 2

  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val site = MutableCallSite(type)
    // Until the site is linked, its target collects all arguments into one array and hands them,
    // together with the caller's lookup and the site itself, to linkAndCall.
    val linkOnFirstCall = MethodHandles.lookup()
      .findStatic(Bootstrap::class.java, "linkAndCall", MethodType.methodType(Any::class.java, MethodHandles.Lookup::class.java, MutableCallSite::class.java, Array<Any?>::class.java))
      .bindTo(lookup).bindTo(site)
      .asCollector(Array<Any?>::class.java, type.parameterCount())
    // asType adapts the Object-returning collector to the site's exact type.
    site.target = linkOnFirstCall.asType(type)
    return site
  }

  @JvmStatic
  private fun linkAndCall(lookup: MethodHandles.Lookup, site: MutableCallSite, arguments: Array<Any?>): Any? {
    val type = site.type()
    // copyOf cuts off the keys; for example, a site with four parameters matches on its first two
    // arguments.
    val target = findTarget(lookup, type, arguments.copyOf(arguments.size - KEY_COUNT))
      ?: throw IncompatibleClassChangeError("No target for a call site of type $type")
    // dropArguments appends the unmatched parameters, keys included, so the linked handle takes
    // the full site signature and ignores them.
    val linked = MethodHandles.dropArguments(target, target.type().parameterCount(), type.parameterList().drop(target.type().parameterCount())).asType(type)
    // The site is relinked before the call, so only this first call pays for the search.
    site.target = linked
    return linked.invokeWithArguments(*arguments)
  }

  private fun findTarget(lookup: MethodHandles.Lookup, type: MethodType, arguments: Array<Any?>): MethodHandle? {
    val returnType = type.returnType()
    if (arguments.isNotEmpty()) {
      // First choice is a static method of the calling class with the same return type whose
      // parameters accept the arguments. The first match wins, and declaredMethods comes in no
      // fixed order.
      lookup.lookupClass().declaredMethods
        .firstOrNull { Modifier.isStatic(it.modifiers) && it.returnType == returnType && accepts(it.parameterTypes, arguments) }
        ?.let { return lookup.unreflect(it).asType(type.dropParameterTypes(arguments.size, type.parameterCount())) }
      // Otherwise the first argument is the receiver; a null receiver gives no target.
      val receiver = arguments[0] ?: return null
      val rest = arguments.copyOfRange(1, arguments.size)
      // Only public instance methods declared on the receiver's own class are searched, not
      // inherited ones. The match must be unique, so two candidates give null.
      return receiver.javaClass.declaredMethods
        .filter { Modifier.isPublic(it.modifiers) && !Modifier.isStatic(it.modifiers) && it.returnType == returnType && accepts(it.parameterTypes, rest) }
        .singleOrNull()
        ?.let { MethodHandles.publicLookup().unreflect(it).asType(type.dropParameterTypes(arguments.size, type.parameterCount())) }
    }
    // Reached only with no arguments, since the branch above always returns. The site then yields
    // a constant: an object's INSTANCE field, or an enum's single constant.
    val instance = runCatching { returnType.getField("INSTANCE").get(null) }.getOrNull()
      ?: returnType.enumConstants?.singleOrNull()
    // If neither exists, a reference return type yields a constant null. A primitive one yields no
    // target, and linkAndCall throws IncompatibleClassChangeError.
    return if (instance != null || !returnType.isPrimitive) MethodHandles.constant(returnType, instance) else null
  }

  /**
   * The counts must match. A non-null argument must be an instance of its parameter type, and a
   * null only fits a non-primitive parameter. A boxed value never fits a primitive parameter,
   * because isInstance is false for primitive classes.
   */
  private fun accepts(parameterTypes: Array<Class<*>>, arguments: Array<Any?>): Boolean =
    parameterTypes.size == arguments.size && parameterTypes.indices.all { i ->
      arguments[i]?.let { parameterTypes[i].isInstance(it) } ?: !parameterTypes[i].isPrimitive
    }
}
