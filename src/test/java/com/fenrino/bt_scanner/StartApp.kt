package com.fenrino.bt_scanner

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.io.File
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer

/** The start, not a test: Robolectric hosts the app, and a paired stand-in scale sends the lines appended to a file. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val scale = adapter.getRemoteDevice(System.getProperty("scale.address", "00:04:3E:58:F4:B0"))
        shadowOf(scale).setName(System.getProperty("scale.name", "Scale"))
        shadowOf(adapter).setBondedDevices(setOf(scale))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // Emptied at start, so lines left from an earlier run are not sent.
        val input = File(System.getProperty("scale.input", "target/scale.txt")).apply { writeText("") }
        // With the default of 3600 seconds, the loop ends 3,600,000 ms after this point.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("run.seconds", "3600").toLong()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Started. The scale sends each line appended to ${input.path}")
        var lines = 0
        var broadcasts = 0
        var connected = false
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Takes pending started activities until none is left, printing each once.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Activity started: ${it.action} ${it.dataString}") }
            // broadcasts counts the ones already printed, so each pass prints only new ones.
            shadowOf(app).broadcastIntents.drop(broadcasts).forEach { b ->
                println("Broadcast: ${b.action} ${b.extras?.let { e -> e.keySet().joinToString { "$it=${e.getString(it)}" } }}")
                broadcasts++
            }
            val socket = scale.createRfcommSocketToServiceRecord(UUID.randomUUID())
            // A connection seen on the last pass but not now means the app disconnected.
            if (connected && !socket.isConnected) ShadowBluetoothDevice.reset() // the scale is ready for a new connection
            connected = socket.isConnected
            // Appended lines are counted even when dropped, so lines that arrive without a
            // connection are never sent later.
            input.readLines().drop(lines).forEach {
                println("Scale ${if (connected) "sends" else "is not connected, drops"}: $it")
                if (connected) shadowOf(socket).inputStreamFeeder.write("$it\r\n".toByteArray())
                lines++
            }
            Thread.sleep(10)
        }
    }
}
