// Stand-in for the IDE's .NET layer: asynchronous runners and proxy states.
package com.jetbrains.rider.run

import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.swing.Swing

interface IProxyProfileState : RunProfileState {
  val originalState: RunProfileState?
}

/** A runner whose work runs in a coroutine; the IDE reports a failure, here on the error stream. */
abstract class RiderAsyncProgramRunner<S : RunnerSettings> : ProgramRunner<S> {
  protected abstract suspend fun executeAsync(environment: ExecutionEnvironment, state: RunProfileState): RunContentDescriptor?

  override fun execute(environment: ExecutionEnvironment) {
    val state = environment.runProfile.getState(environment.executor, environment)
      ?: throw com.intellij.execution.CantRunException("${environment.runProfile.name} has no state for ${environment.executor.id}")
    val run = environment.project.projectLifetime.coroutineScope.async(Dispatchers.Swing, CoroutineStart.LAZY) { executeAsync(environment, state) }
    environment.putUserData(RUN, run)
    run.invokeOnCompletion { if (it != null) System.err.println("Run of ${environment.runProfile.name} ended without a session: $it") }
    run.start()
  }

  companion object {
    /** The run an environment started; it gives the descriptor, or the failure. */
    val RUN = Key.create<Deferred<RunContentDescriptor?>>("run")
  }
}
