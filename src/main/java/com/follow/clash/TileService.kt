/*
 * A quick settings tile service that runs a coroutine on the main thread while the tile is
 * listening, and cancels it when listening stops.
 */
package com.follow.clash

import app.camera.task.SuspendFunction2
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class TileService : android.service.quicksettings.TileService() {
    private var job: Job? = null

    override fun onStartListening() {
        // Only the most recently started job is kept for onStopListening to cancel.
        job = MainScope().launch { SuspendFunction2(1, this@TileService).invoke(null) }
    }

    override fun onStopListening() {
        job?.cancel()
    }
}
