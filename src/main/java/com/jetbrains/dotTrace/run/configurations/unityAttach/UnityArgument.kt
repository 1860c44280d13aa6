package com.jetbrains.dotTrace.run.configurations.unityAttach

/** A running Unity player or editor to profile. */
data class UnityArgument(val pid: Int, val heuristicPath: String, val arguments: String, val version: String)
