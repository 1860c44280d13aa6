package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {
    class MyRunManagerListener : RunManagerListener {
        companion object {
            // Links call site 64 on first use and builds the IllegalStateException through it
            private fun illegalStateFromCell64(source: Any?, first: Long, second: Long): IllegalStateException {
                var linked = cells[64]
                // A null cell means not yet linked; concurrent first calls may both link, and keep
                // picks one result.
                if (linked == null) {
                    linked = try {
                        CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", stateErrorType()), null)
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(64, null, error)
                    }
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(source, first, second) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass<Throwable>(thrown)
                }
            }

            // Links call site 65 on first use and builds the IllegalStateException through it
            private fun illegalStateFromCell65(source: Any?, first: Long, second: Long): IllegalStateException {
                var linked = cells[65]
                if (linked == null) {
                    linked = try {
                        CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", stateErrorType()), null)
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(65, null, error)
                    }
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(source, first, second) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass<Throwable>(thrown)
                }
            }
        }
    }

    private companion object {
        /**
         * Each slot holds one lazily linked site; only 64 and 65 are read here.
         */
        private val cells = AtomicReferenceArray<CallSiteLinkage>(73)


        // Result of linking a call site once: either the linked value or the linkage error
        class CallSiteLinkage(
            private val value: Any?,
            private val error: LinkageError?,
        ) {
            // A stored linkage error is rethrown on every call, so a failed link is never retried.
            fun get(): Any? = error?.let { throw it }
                ?: value

            companion object {
                fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                    // Only the first result stored in a cell is kept; a losing racer gets the
                    // winner's result, so all callers share one linked site or one error.
                    cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                    return cells[cell]!!
                }

                fun site(
                    bootstrap: MethodHandle,
                    vararg arguments: Any?,
                ): Any? {
                    return try {
                        when (val made = bootstrap.invokeWithArguments(*arguments)) {
                            !is CallSite -> throw ClassCastException()
                            else ->
                                if (made.target.type() != arguments[2]) {
                                    throw WrongMethodTypeException()
                                } else {
                                    made
                                }
                        }
                    } catch (error: Error) {
                        throw error
                    } catch (thrown: Throwable) {
                        throw BootstrapMethodError(thrown)
                    }
                }

                fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                    return try {
                        // The bootstrap must take at least two parameters, the first being a
                        // Lookup.
                        if (bootstrap.type()
                                .parameterCount() < 2 || bootstrap.type().parameterType(
                                0
                            ) != MethodHandles.Lookup::class.java
                        ) {
                            throw BootstrapMethodError()
                        }
                        // The identity handle casts the bootstrap result to the requested class.
                        MethodHandles.identity(arguments[2] as Class<*>)
                            .invoke(bootstrap.invokeWithArguments(*arguments))
                    } catch (error: Error) {
                        throw error
                    } catch (thrown: Throwable) {
                        throw BootstrapMethodError(thrown)
                    }
                }

                fun failure(thrown: ReflectiveOperationException): LinkageError {
                    // An existing LinkageError cause is returned as is; otherwise the exception is
                    // mapped to the matching LinkageError, defaulting to
                    // IncompatibleClassChangeError.
                    if (thrown.cause is LinkageError) {
                        return thrown.cause as LinkageError
                    }
                    var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                    if (thrown is IllegalAccessException) { error = IllegalAccessError(thrown.message) }
                    if (thrown is NoSuchMethodException) { error = NoSuchMethodError(thrown.message) }
                    if (thrown is NoSuchFieldException) { error = NoSuchFieldError(thrown.message) }
                    error.initCause(thrown.cause ?: thrown)
                    return error
                }

                @Suppress("UNCHECKED_CAST")
                fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
            }
        }
    }
}
