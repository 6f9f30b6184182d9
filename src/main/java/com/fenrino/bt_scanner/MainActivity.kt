/*
 * Runs a background Bluetooth serial bridge that shares all its state with a local web server
 * through TinyWebServer's fields. A timer task checks TinyWebServer.actionCommand every 10 ms,
 * carries out the requested action (list devices, report status, stop, connect, save settings) and
 * then clears the command. Bluetooth callbacks update BtStatus, play sounds, and broadcast each
 * event or received weight to the action named in the settings. The same timer counts ticks toward
 * an idle disconnect and an app exit, and any command or broadcast resets both counts.
 */
package com.fenrino.bt_scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.akexorcist.bluetotohspp.library.BluetoothSPP

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Timer
import java.util.TimerTask

/**
 * The activity registers itself as the data, connection and state listener, but only in onCreate
 * and only after Bluetooth is found to be available.
 */
open class MainActivity : AppCompatActivity(), BluetoothSPP.OnDataReceivedListener, BluetoothSPP.BluetoothConnectionListener, BluetoothSPP.BluetoothStateListener {

    var bt: BluetoothSPP = BluetoothSPP(this)
    /**
     * Written by the Bluetooth callbacks and read on the timer thread, so it is volatile. It holds
     * one of "started", "connecting", "connected", "disconnected" or "failed", and the Status
     * command returns it as-is.
     */
    @Volatile private var BtStatus : String = "started"
    /**
     * Address of the device last requested by ConnectBT. It is compared with the current selection
     * to decide whether an open link must be dropped first.
     */
    private var LastBtDevice: String =  ""
    private var ControllTimer: Timer? = null
    /**
     * Both counters are measured in timer ticks of about 10 ms. With the default setting of 2000,
     * the limit is reached after roughly 20 s with no command or broadcast.
     */
    var TimeoutCounter: Int = 0
    var ExitCounter: Int = 0
    private var mMediaPlayer: MediaPlayer? = null

    /**
     * Called on every handled command except Status, and on every broadcast, so activity postpones
     * both the timeout and the exit.
     */
    fun ResetCounters(){
        TimeoutCounter  =  0
        ExitCounter     =  0
    }

    /**
     * The task runs on the Timer's own thread, not the UI thread, with a 10 ms start delay and a
     * 10 ms period. Only one command string is shared, so a new command that arrives before the
     * current one is cleared can be overwritten or lost.
     */
    fun StartControllTimer() {
        ControllTimer = Timer()
         ControllTimer!!.schedule(object : TimerTask() {override fun run() {

               //*** Time out
               if (TinyWebServer.sett_Timeout.toInt() > 0) {
                   // A setting of 0 or less disables the timeout, and the else branch then keeps
                   // the counter at zero.
                   TimeoutCounter++
                   if (TimeoutCounter >= TinyWebServer.sett_Timeout.toInt()) {
                       Log.e("devuser", "Timeout")
                       bt.disconnect()
                       // The counter is pushed far below zero so that no further disconnect fires
                       // soon. With a limit of 2000, it takes 52000 more ticks to reach the limit
                       // again unless ResetCounters runs first.
                       TimeoutCounter = -50000
                   }
               } else {
                   TimeoutCounter = 0
               }

               //*** Exit from app
               if (TinyWebServer.sett_exitCounterMax.toInt() > 0) {
                   ExitCounter++
                   if (ExitCounter >= TinyWebServer.sett_exitCounterMax.toInt()) {
                       Log.e("devuser", "Gracefull exit")
                       // The exit limit uses the same tick counting; reaching it ends the whole
                       // process instead of just closing the activity.
                       System.exit(0)
                   }
               } else {
                   ExitCounter = 0
               }

               //***** Process the Commands
               if (TinyWebServer.actionCommand == "ListDevices") {
                   ResetCounters()

                   ListDevices()
                   TinyWebServer.actionCommand = ""
               }

               if (TinyWebServer.actionCommand == "Status") {
                   // Waits 100 ms before reading BtStatus, which gives a pending callback time to
                   // update it. Clearing workStatus then lets the web side see the reply.
                   Thread.sleep(100)
                   TinyWebServer.webServerData = BtStatus
                   TinyWebServer.workStatus = ""
                   TinyWebServer.actionCommand = ""
               }

               if (TinyWebServer.actionCommand == "Stop") {
                   Log.e("devuser", "Stop requested")
                   ResetCounters()
                   bt.disconnect()
                   TinyWebServer.actionCommand = ""
               }

               if (TinyWebServer.actionCommand == "ConnectBT") {
                   Log.e("devuser", TinyWebServer.sett_SelectedDevice)
                   ResetCounters()
                   // An open link is dropped only when a different device is selected. Reselecting
                   // the device that is already connected does nothing.
                   if  ( (LastBtDevice != TinyWebServer.sett_SelectedDevice) && (BtStatus == "connected") ) {
                       bt.disconnect()
                       // Gives the disconnect time to complete before connect is attempted.
                       Thread.sleep(500)
                   }
                   LastBtDevice = TinyWebServer.sett_SelectedDevice
                   // BtStatus is still "connected" here only when the same device was requested
                   // again, so no second connection is started.
                   if (BtStatus != "connected") {
                       bt.connect(TinyWebServer.sett_SelectedDevice)
                   }
                   TinyWebServer.actionCommand = ""
               }

               if (TinyWebServer.actionCommand == "SaveSettings") {
                   ResetCounters()
                   SaveSettings()
                   TinyWebServer.actionCommand = ""
               }
           }}, 10, 10)
           }

    open fun openWebPage() {
        // The address and port match the TinyWebServer.startServer call in onCreate.
        val url = "http://127.0.0.1:9032/setting.html"
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.setPackage("com.android.chrome")
        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // Chrome browser presumably not installed so allow user to choose instead
            i.setPackage(null)
            startActivity(i)
        }
    }

    fun vibratePhone() {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) { // Vibrator availability checking
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Vibrate for 500 milliseconds
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(500)
                }
            }
    }

    /**
     * No intent is sent unless both the action name and the extra key are non-empty. The counters
     * are reset whether or not anything is sent.
     */
    private fun SendTheBroadCast(what: String) {
                Log.e("devuser", "Bc?::" + what )
                ResetCounters()
                if ((TinyWebServer.sett_PackageName != "") && (TinyWebServer.sett_PackageExtr != "")) {
                    val it = Intent()
                    it.action = TinyWebServer.sett_PackageName
                    it.putExtra(TinyWebServer.sett_PackageExtr, what)
                    this.sendBroadcast(it)
                }
    }

    /**
     * Each clip releases its own player on completion; mMediaPlayer holds only the most recent
     * one. MediaPlayer.create can return null, which is why the calls use ?.
     */
    private fun PlaySound(what: String) {
        // "connect" is matched as a whole space-separated word, so a setting of just "disconnect"
        // does not enable this sound. The other three sounds use substring matching.
        if ((what == "connect")    && (TinyWebServer.sett_PlaySound.split(" ").contains("connect"))) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.connect)
            mMediaPlayer?.isLooping = false
            mMediaPlayer?.setOnCompletionListener { it.release() }
            mMediaPlayer?.start()
        }

        if ((what == "disconnect") && (TinyWebServer.sett_PlaySound.contains("disconnect"))) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.disconnect)
            mMediaPlayer?.isLooping = false
            mMediaPlayer?.setOnCompletionListener { it.release() }
            mMediaPlayer?.start()
        }

        if ((what == "err")        && (TinyWebServer.sett_PlaySound.contains("err"))) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.err)
            mMediaPlayer?.isLooping = false
            mMediaPlayer?.setOnCompletionListener { it.release() }
            mMediaPlayer?.start()
        }

        if ((what == "beep")       && (TinyWebServer.sett_PlaySound.contains("beep"))) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.beep)
            mMediaPlayer?.isLooping = false
            mMediaPlayer?.setOnCompletionListener { it.release() }
            mMediaPlayer?.start()
        }

    }

    /**
     * loadSettings runs before anything else and may open the settings page on first run. The
     * listeners, the timer and the web server are all skipped if no adapter exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loadSettings()
        bt.setupService()
        bt.startService(false)

        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(
                this
                , "Bluetooth adapter not available on this device"
                , Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        bt.setOnDataReceivedListener(this)
        bt.setBluetoothConnectionListener(this)
        bt.setBluetoothStateListener(this)

        StartControllTimer()

        // Sends the activity to the background right away, so the app keeps working without a
        // visible screen.
        moveTaskToBack(true)

        TinyWebServer.startServer("127.0.0.1", 9032)

        // Fills the device list and the HTML page before the web server first needs them.
        ListDevices()
        readTextFile()

    }

    /** read out the html page from the resource file htmlpage.txt. Used for startup settings screen. */
    fun readTextFile() {
        // Lines are joined with single spaces, so line breaks are lost. An IOException stops
        // reading and keeps whatever was read so far.
        val stringBuilder = StringBuilder()
        val inputStream = resources.openRawResource(R.raw.htmlpage)
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line: String? = ""
        while (true) {
            try {
                if (bufferedReader.readLine().also { line = it } == null) break
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
            stringBuilder.append(line).append(" ")
        }
        inputStream.close()
        TinyWebServer.htmlSettingsPage = stringBuilder.toString()
    }

    /** Load settings from preferences-store */
    open fun loadSettings() {
        // Every setting is stored and kept as a String; the numeric ones are parsed on each timer
        // tick.
        val sharedPreference = getSharedPreferences("BtScalev21", MODE_PRIVATE)
        TinyWebServer.sett_exitCounterMax   =sharedPreference.getString("Sett_exitCounterMax", "2000").toString()
        TinyWebServer.sett_PlaySound        =sharedPreference.getString("Sett_PlaySound", "connect disconnect err beep").toString()
        TinyWebServer.sett_Timeout          =sharedPreference.getString("Sett_Timeout", "2000").toString()
        TinyWebServer.sett_SelectedDevice   =sharedPreference.getString("Sett_SelectedDevice", "00:04:3E:58:F4:B0").toString()
        TinyWebServer.sett_PackageName      =sharedPreference.getString("Sett_PackageName", "com.agrisyst.pigexpertapp").toString()
        TinyWebServer.sett_PackageExtr      =sharedPreference.getString("Sett_PackageExtr", "ScanDataBlueScale").toString()
        val BeenSaved                       =sharedPreference.getString("BeenSaved", "false").toString()

        // BeenSaved becomes "true" only in SaveSettings, so the settings page opens on every start
        // until settings are saved once.
        if (BeenSaved == "false") {
            openWebPage()
        }

        Log.e("devuser", "Settings loaded")
    }

    /** Save settings to preferences-store */
    open fun SaveSettings() {
        val sharedPreference = getSharedPreferences("BtScalev21", MODE_PRIVATE)
        var editor = sharedPreference.edit()
        editor.putString("Sett_exitCounterMax",     TinyWebServer.sett_exitCounterMax)
        editor.putString("Sett_PlaySound",          TinyWebServer.sett_PlaySound)
        editor.putString("Sett_Timeout",            TinyWebServer.sett_Timeout)
        editor.putString("Sett_SelectedDevice",     TinyWebServer.sett_SelectedDevice)
        editor.putString("Sett_PackageName",        TinyWebServer.sett_PackageName)
        editor.putString("Sett_PackageExtr",        TinyWebServer.sett_PackageExtr)
        editor.putString("BeenSaved",               "true")
        Log.e("devuser", "Sett_SelectedDevice: "    + TinyWebServer.sett_SelectedDevice )
        // commit writes synchronously on the timer thread. ListDevices then rebuilds the option
        // list so that the saved device is marked selected.
        editor.commit()
        ListDevices()
    }

    public override fun onBackPressed() {
        // Keeps the activity alive in the background instead of finishing it, so the timer and
        // server keep running.
        moveTaskToBack(true);
    }

    override fun onStart() {
        super.onStart()
        if (!bt.isBluetoothEnabled()) {
            bt.enable()
        }
    }

   override  fun onStop() {
        super.onStop()
        // Stops the serial service whenever the activity stops; onStart only enables the adapter
        // and does not restart the service.
        bt.stopService()
   }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer ends command polling, timeouts and the exit countdown.
        ControllTimer?.cancel()
    }

    /** list all paired Bluetooth devices in the variables 'connectedDevicesHtml' and 'connectedDevicesJson' */
    fun ListDevices(){
        // Both lists are rebuilt from scratch on each call. workStatus is set to "Done" at the end
        // to tell the web side the lists are ready.
        TinyWebServer.connectedDevicesHtml  =""
        TinyWebServer.connectedDevicesJson  =""
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices: Set<BluetoothDevice> = mBluetoothAdapter.bondedDevices
        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                    // Names are HTML-encoded but addresses are not. A null name becomes the text
                    // "null" when concatenated.
                    val deviceName = device.name?.let { TextUtils.htmlEncode(it) }
                    val deviceHardwareAddress = device.address // MAC address
                    var SelectedDevice=""
                    if (deviceHardwareAddress == TinyWebServer.sett_SelectedDevice) {
                        SelectedDevice=" selected"
                    }
                    TinyWebServer.connectedDevicesHtml = TinyWebServer.connectedDevicesHtml + " <option value='" + deviceHardwareAddress  + "' " + SelectedDevice + ">"  + deviceName + " ("+ deviceHardwareAddress + ")</option>"
                    // Despite the field's name, each device is added as a
                    // <device><mac>…</mac><name>…</name></device> element.
                    TinyWebServer.connectedDevicesJson = TinyWebServer.connectedDevicesJson + "<device><mac>" + deviceHardwareAddress + "</mac><name>"+ deviceName + "</name></device>"
            }
        }
        Log.e("devuser", TinyWebServer.connectedDevicesJson)
        TinyWebServer.workStatus = "Done"

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 384 && resultCode == RESULT_OK) {
             if (data != null) {
                 // Reads the address from the "device_address" extra of a successful result and
                 // connects to it directly, without touching BtStatus or LastBtDevice.
                 val mac = data.getStringExtra("device_address")
                 if (mac != null) {
                    bt.connect(mac)
                   }
              }
          }
    }

    override fun onDataReceived(data: ByteArray, message: String) {

            val xmessage = message.lowercase()
            // A message is handled only while keepSending is true and its lowercased text contains
            // "st" and a space. For example, "ST 12.5" becomes "st 12.5", and the last
            // space-separated token "12.5" is broadcast.
            if ((TinyWebServer.keepSending == true) && ( (xmessage.contains("st")) && (xmessage.contains(" ")))) {
                val strs = xmessage.split(" ")
                var WeightKg = strs.last()
                SendTheBroadCast(WeightKg)
                // In single-scan mode the first reading clears keepSending and drops the link, so
                // later messages are ignored.
                if (TinyWebServer.scanMultiple == false) {
                    Log.e("devuser", "End single scan")
                    TinyWebServer.keepSending = false
                    bt.disconnect()
                }
                PlaySound("beep")
                }

    }

    fun onDataReceivedOthrt(data: ByteArray, message: String) {

            // The first three characters pick the message type. "er:" broadcasts "failed", while
            // "ok:", "cs:" and "me:" are dropped silently.
            val s = message.substring(0, 3)
            val testString = s.lowercase()

            when (testString) {
                "er:" -> {
                    SendTheBroadCast("failed")
                    return
                }
                "ok:" -> {
                    return
                }
                "cs:" -> {
                    return
                }
                "me:" -> {
                    return
                }
            }
            var xmessage = message.lowercase()
            if (testString == "ep:") {
                // The "ep:" prefix is removed and the rest is trimmed; for example, "EP: AB12 "
                // becomes "ab12". Any other message is kept whole, in lowercase.
                val s1 = message.substring(3, message.length)
                xmessage = s1.lowercase().trim()
            }
            PlaySound("beep")
            // Readings are collected in scanData, separated by ";".
            if (TinyWebServer.scanData != "") {
                TinyWebServer.scanData += ";"
            }
            TinyWebServer.scanData +=  xmessage

            SendTheBroadCast(xmessage)
            if (TinyWebServer.scanMultiple == false) {
                Log.e("devuser", "End single scan")
                bt.disconnect()
            }
    }

    override fun onDeviceConnected(name: String?, address: String?) {
        // Each connection callback sets BtStatus, which is what the Status command reports.
        BtStatus                        = "connected"
        PlaySound("connect")
        SendTheBroadCast("connected")
    }

    override fun onDeviceDisconnected() {
            BtStatus                    = "disconnected"
            vibratePhone()
            PlaySound("disconnect")
            SendTheBroadCast("disconnected")
    }

    override  fun onDeviceConnectionFailed() {
            BtStatus                    = "failed"
            SendTheBroadCast("failed")
    }

    override fun onServiceStateChanged(state: Int) {
            // 2: connecting
            if (state == 2) {
                BtStatus                    = "connecting"
                vibratePhone()
            }
    }
}
