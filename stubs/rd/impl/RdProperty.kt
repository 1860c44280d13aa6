// Stand-in for the IDE's reactive library: a protocol property.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.reactive.Property

class RdProperty<T>(initial: T) : Property<T>(initial)
