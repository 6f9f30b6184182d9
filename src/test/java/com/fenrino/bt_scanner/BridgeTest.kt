package com.fenrino.bt_scanner

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val mac = "00:04:3E:58:F4:B0"
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val sounds = mutableListOf<MediaPlayer>()
    /**
     * Kept so that stop can destroy the running activity after each test and before a new start.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun pairScale() {
        // Every sound reports a 200 ms duration and no preparation delay, so idling the looper for
        // a second lets each player finish.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // Records each created player in order, so tests can check which raw resources played.
        ShadowMediaPlayer.setCreateListener { player, _ -> sounds += player }
        val scale = adapter.getRemoteDevice(mac)
        // The "<" in the name checks that the page and the device list escape device names.
        shadowOf(scale).setName("Scale <1>")
        shadowOf(adapter).setBondedDevices(setOf(scale, adapter.getRemoteDevice("00:11:22:33:44:55")))
        // Each test starts with these two preferences at "0"; timeoutDisconnectsScale overrides
        // Sett_Timeout to see a disconnect without data.
        save("Sett_exitCounterMax" to "0", "Sett_Timeout" to "0")
    }

    @After
    fun stop() {
        activity?.destroy()
        activity = null
    }

    private fun save(vararg settings: Pair<String, String>) =
        app.getSharedPreferences("BtScalev21", 0).edit().apply { settings.forEach { putString(it.first, it.second) } }.commit()

    private fun start(): MainActivity {
        stop()
        // setup runs the activity through its start lifecycle; stop comes first so two activities
        // never serve commands at once.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()
    }

    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:9032$path").openConnection() as HttpURLConnection
        val code = c.responseCode
        // HttpURLConnection throws on inputStream for error codes, so codes of 400 and above read
        // errorStream.
        return code to (if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling runs callbacks posted to the main looper, such as the Bluetooth listeners,
            // between checks; fails after 5 s.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun events() = shadowOf(app).broadcastIntents
        .filter { it.action == "com.agrisyst.pigexpertapp" }.map { it.getStringExtra("ScanDataBlueScale") }

    /** Robolectric hands out one RFCOMM socket: the app's, whose input the scale feeds. */
    private fun scale() = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())

    /**
     * BluetoothSPP splits on CR or LF and skips empty lines, so "\r\n" yields exactly one message.
     */
    private fun weigh(line: String) = shadowOf(scale()).inputStreamFeeder.write("$line\r\n".toByteArray())

    @Test
    fun startServesSettingsPageAndOpensBrowserOnFirstStart() {
        val started = shadowOf(start()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://127.0.0.1:9032/setting.html", started.dataString)
        val page = get("/setting.html").second
        assertTrue(page, page.contains("<form action=\"/SaveSettings\""))
        // The option text is escaped, including ">", which the server's placeholder escaping does
        // not touch, so this comes from the device list text.
        assertTrue(page, page.contains("<option value='$mac'  selected>Scale &lt;1&gt; ($mac)</option>"))
        stop()
        // After the activity is destroyed, a command put in the slot stays unconsumed. It is
        // cleared so later requests do not find it pending.
        TinyWebServer.actionCommand = "Status"
        Thread.sleep(200)
        assertEquals("Status", TinyWebServer.actionCommand)
        TinyWebServer.actionCommand = ""
    }

    @Test
    fun withoutBluetoothAdapterToastsAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // Only create runs; without an adapter the activity finishes right away.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).create().get().isFinishing)
        assertEquals("Bluetooth adapter not available on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedSettingsShowOnPageAndSurviveRestart() {
        start()
        // "%3A" decodes to ":" and "+" to a space; the response is the settings page rendered with
        // the saved values.
        val saved = get("/SaveSettings?sett_SelectedDevice=00%3A11%3A22%3A33%3A44%3A55&sett_exitCounterMax=0" +
            "&sett_Timeout=0&sett_PlaySound=beep+err&sett_PackageName=com.example.scale&sett_PackageExtr=Weight").second
        assertTrue(saved, saved.contains("value=\"beep err\""))
        assertEquals("com.example.scale", app.getSharedPreferences("BtScalev21", 0).getString("Sett_PackageName", ""))
        // Clears the browser intent from the first start, so the check below sees only what the
        // restart opens.
        shadowOf(app).clearNextStartedActivities()
        start()
        assertNull(shadowOf(app).nextStartedActivity)
        val page = get("/setting.html").second
        assertTrue(page, page.contains("<option value='00:11:22:33:44:55'  selected>") && page.contains("value=\"Weight\""))
    }

    @Test
    fun listDevicesAnswersPairedDevicesAndUnknownPathIsNotFound() {
        start()
        val devices = get("/ListDevices").second
        assertTrue(devices, devices.contains("<mac>$mac</mac><name>Scale &lt;1&gt;</name>") && devices.contains("<mac>00:11:22:33:44:55</mac>"))
        assertEquals(404, get("/Nothing").first)
    }

    @Test
    fun singleScanSendsOneWeightThenDisconnects() {
        start()
        assertEquals("OK", get("/ConnectBT?multiple=false").second)
        await { events() == listOf("connected") }
        assertEquals("connected", get("/Status").second)
        weigh("ST,GS,+  12.50kg")
        // Three events: connected, the first weight and the disconnect that follows it in single
        // mode.
        await { events().size == 3 }
        weigh("ST,GS,+  13.00kg")
        // The second weight arrives after the disconnect; the wait and idle give it a chance to be
        // broadcast, and the assert shows it was not.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("connected", "12.50kg", "disconnected"), events())
        assertEquals(listOf(R.raw.connect, R.raw.beep, R.raw.disconnect), sounds.map { shadowOf(it).sourceResId })
        // One simulated second lets each 200 ms sound complete, and every player must end up
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(sounds.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun multipleScanSendsEachWeightUntilStop() {
        start()
        get("/ConnectBT?multiple=true")
        await { events() == listOf("connected") }
        weigh("ST,GS,+  1.00kg")
        weigh("ST,GS,+  2.00kg")
        // In multiple mode the connection stays open after each weight until /Stop.
        await { events().size == 3 }
        get("/Stop")
        await { events().size == 4 }
        assertEquals(listOf("connected", "1.00kg", "2.00kg", "disconnected"), events())
    }

    @Test
    fun failedConnectReportsFailed() {
        // Closing the one socket the scale hands out makes the app's connect throw, which the app
        // reports as "failed".
        scale().close()
        start()
        get("/ConnectBT")
        await { events() == listOf("failed") }
        assertEquals("failed", get("/Status").second)
    }

    @Test
    fun timeoutDisconnectsScale() {
        // A timeout of 50, with no weight sent, ends the connection by itself.
        save("Sett_Timeout" to "50")
        start()
        get("/ConnectBT?multiple=true")
        await { events() == listOf("connected", "disconnected") }
    }

    @Test
    fun startEnablesBluetoothAndPickedDeviceConnects() {
        val activity = start()
        assertTrue(adapter.isEnabled)
        val pick = Intent("pick")
        activity.startActivityForResult(pick, 384)
        // The result is delivered for the request started with code 384; the test expects the
        // activity to connect to the returned address.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("device_address", mac))
        await { events() == listOf("connected") }
    }

    @Test
    fun connectSoundPlaysOnlyWhenItsWordIsSaved() {
        // Only the saved word "disconnect" is present, so connecting plays no sound.
        save("Sett_PlaySound" to "disconnect")
        start()
        get("/ConnectBT")
        await { events() == listOf("connected") }
        assertTrue(sounds.isEmpty())
    }
}
