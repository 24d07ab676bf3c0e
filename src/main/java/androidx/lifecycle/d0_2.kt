package androidx.lifecycle

import processing.OutputSurface

class d0_2(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() = (target as OutputSurface).close()
}
