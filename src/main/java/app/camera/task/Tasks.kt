package app.camera.task

import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.PowerManager
import android.service.quicksettings.Tile
import camera.CameraStateError
import camera.CameraStateUnknown
import com.follow.clash.TileService
import flow.FlowSink
import kotlinx.coroutines.flow.MutableStateFlow
import service.ServiceState
import service.TileServiceHolder

class StatePredicate(arity: Int, continuation: Any?, private val kind: Int) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?) = when (kind) {
        // The camera has closed.
        4 -> state is CameraStateError
        // Any settled state.
        else -> state !is CameraStateUnknown
    }
}

class ResultHolder {
    @JvmField
    val results = MutableStateFlow<Any?>(null)
}

// Whether the service runs, as the tile follows it; prepare() makes the flow once.
object ServiceEvents {
    lateinit var events: MutableStateFlow<Any?>

    fun prepare() {
        if (!::events.isInitialized) events = MutableStateFlow(false)
    }
}

object SettingsStore {
    lateinit var preferences: SharedPreferences

    @JvmField
    var values: Map<String, *> = emptyMap<String, Any>()

    fun load() {
        values = HashMap(preferences.all)
    }
}

/** Kind 0 shows on the tile whether the service runs; 1 and 2 keep each value as the target's current one. */
class EventCollector(private val target: Any?, private val kind: Int) : FlowSink {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> (target as TileService).qsTile?.run {
                state = if (value == true) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
                updateTile()
            }

            1 -> (target as TileServiceHolder).current = value
            else -> (target as ServiceState).current = value
        }
    }
}

// onStart: 13 emits whether the screen is on, 14 whether the device charges.
class ServiceBlock(private val target: Any?, continuation: Any?, private val kind: Int) : suspend (FlowSink) -> Unit {
    override suspend fun invoke(sink: FlowSink) = when (kind) {
        13 -> sink.emit((target as TileServiceHolder).service.getSystemService(PowerManager::class.java)!!.isInteractive)
        else -> sink.emit((target as ServiceState).service.getSystemService(BatteryManager::class.java)!!.isCharging)
    }
}
