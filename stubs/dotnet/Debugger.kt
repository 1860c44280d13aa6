// Stand-in for the IDE's .NET layer: the mark of a runner of .NET programs.
package com.jetbrains.rider.debugger

interface DotNetRunnerBase
