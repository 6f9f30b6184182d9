package com.fenrino.bt_scanner

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val mac = "00:04:3E:58:F4:B0"
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val sounds = mutableListOf<String>()
    private var activity: MainActivity? = null

    @Before
    fun pairScale() {
        ShadowMediaPlayer.setMediaInfoProvider { sounds += it.toString(); ShadowMediaPlayer.MediaInfo(200, 0) }
        val scale = adapter.getRemoteDevice(mac)
        shadowOf(scale).setName("Scale <1>")
        shadowOf(adapter).setBondedDevices(setOf(scale, adapter.getRemoteDevice("00:11:22:33:44:55")))
        save("Sett_exitCounterMax" to "0", "Sett_Timeout" to "0")
    }

    /** The activity's control timer never stops by itself: stop it so that it takes no later test's command. */
    @After
    fun stopTimer() {
        activity?.let { a ->
            (MainActivity::class.java.getDeclaredField("ControllTimer").also { it.isAccessible = true }.get(a) as Timer).cancel()
        }
    }

    private fun save(vararg settings: Pair<String, String>) =
        app.getSharedPreferences("BtScalev21", 0).edit().apply { settings.forEach { putString(it.first, it.second) } }.commit()

    private fun start(): MainActivity {
        stopTimer()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }
    }

    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:9032$path").openConnection() as HttpURLConnection
        val code = c.responseCode
        return code to (if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun events() = shadowOf(app).broadcastIntents
        .filter { it.action == "com.agrisyst.pigexpertapp" }.map { it.getStringExtra("ScanDataBlueScale") }

    private fun scale() = shadowOf(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID()))

    private fun weigh(line: String) = scale().inputStreamFeeder.write("$line\r\n".toByteArray())

    @Test
    fun startServesSettingsPageAndOpensBrowserOnFirstStart() {
        val started = shadowOf(start()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://127.0.0.1:9032/setting.html", started.dataString)
        val (code, page) = get("/setting.html")
        assertEquals(200, code)
        assertTrue(page, page.contains("<form action=\"/SaveSettings\""))
        assertTrue(page, page.contains("<option value='$mac'  selected>Scale &lt;1&gt; ($mac)</option>"))
    }
}
