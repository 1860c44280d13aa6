package com.jetbrains.dotProfiler.license

import com.intellij.internal.statistic.FeatureUsageLogger

/** Where a licence activation was asked for. */
enum class CollectorProfilerActivationType { ToolWindow }

/** The profiler that asked for a licence. */
enum class CollectorProfilerType { Performance }

/** Records licence activations for the usage statistics. */
object DotProfilerLicenseActivationCollector {
  fun collect(activationType: CollectorProfilerActivationType, profilerType: CollectorProfilerType) =
    FeatureUsageLogger.log("dotprofiler.license", "activation.requested", mapOf("activation_type" to activationType.name, "profiler" to profilerType.name))
}
