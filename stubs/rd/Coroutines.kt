// Stand-in for the IDE's reactive library: launching coroutines on a lifetime and a scheduler.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun Lifetime.launch(scheduler: IScheduler, block: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = scheduler.queue { block.run() }
  }, block = block)
