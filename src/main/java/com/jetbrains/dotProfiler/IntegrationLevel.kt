package com.jetbrains.dotProfiler

/** How far the IDE integrates the profilers: fully, or only as standalone applications. */
enum class IntegrationLevel { Full, Standalone }
