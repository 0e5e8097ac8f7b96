package harness

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.SparseArray
import api.BleApi
import api.BluetoothApi
import com.selvitia.dodo.MainActivity
import com.selvitia.dodo.channel.AppEventChannelHandler
import com.selvitia.dodo.channel.BluetoothHandler
import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.PrinterManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Dart side and the printer around MainActivity under Robolectric: calls the channels as
 * MainActivity registers them, collects what the event channels send, and stands on the other end
 * of Robolectric's RFCOMM socket (one per test run, reopened by [ReopeningSocket]), which the app's
 * Bluetooth ports all open, and of the GATT connection to a BLE printer ([blePrinter]).
 */
class DartSide(intent: Intent? = null, grant: Boolean = true) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val adapter: BluetoothAdapter
    /** (channel, event) in the order the event channels sent them. */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val socket: BluetoothSocket
    private val sink = ByteArrayOutputStream()
    @Volatile private var receivedTotal = 0L

    init {
        freshProcess()
        val app = RuntimeEnvironment.getApplication()
        if (grant) shadowOf(app).grantPermissions(*PERMISSIONS)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        socket = adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(SPP)
        val printerInput = shadowOf(socket).outputStreamSink
        Thread {
            val buffer = ByteArray(4096)
            while (true) {
                val n = try {
                    printerInput.read(buffer)
                } catch (e: IOException) {
                    Thread.sleep(20)
                    0
                }
                if (n < 0) break
                receive(buffer, n)
            }
        }.apply { isDaemon = true }.start()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        activity = controller.setup().get()
        for (channel in EVENT_CHANNELS) {
            messenger().listen(channel, null, object : EventChannel.EventSink {
                override fun success(event: Any?) { events.add(channel to event) }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                    events.add(channel to "error $errorCode $errorMessage")
                }
                override fun endOfStream() {}
            })
        }
    }

    /** A new app process: the statics an earlier test left behind are dropped. */
    private fun freshProcess() {
        ReflectionHelpers.setStaticField(BluetoothApi::class.java, "instance", null)
        ReflectionHelpers.setStaticField(BleApi::class.java, "instance", null)
        ReflectionHelpers.getField<SparseArray<CommonPrinter>>(PrinterManager, "mPrinterArray").clear()
        for (port in listOf("jxPrinter", "jxBlePrinter", "jxTcpPrinter")) ReflectionHelpers.setField(PrinterManager, port, null)
        AppEventChannelHandler.isMainPageInit = false
        AppEventChannelHandler.cachedImportFilesBeforeMainPageInit = null
        BluetoothHandler.isScanFilter = true
    }

    private fun messenger() = activity.flutterEngine.dartExecutor.binaryMessenger

    /**
     * Calls [method] on [channel] and waits for the reply, running the main looper meanwhile:
     * the success value, "error CODE MESSAGE", "notImplemented", or NO_REPLY when none came in
     * [timeoutMs] (the printer channel's replies come from its worker thread, some app channel
     * methods send none). With [answer], the printer sends it once it has received the call's
     * request and has been quiet for a moment.
     */
    fun call(
        channel: String, method: String, args: Any? = null, answer: ByteArray? = null,
        timeoutMs: Long = if (channel == PRINTER) 70000 else 1000
    ): Any? {
        var pending = answer
        val seen = receivedTotal
        var reply: Any? = null
        var done = false
        messenger().invokeMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; done = true }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode $errorMessage"; done = true
            }
            override fun notImplemented() { reply = "notImplemented"; done = true }
        })
        val end = System.currentTimeMillis() + timeoutMs
        while (!done && System.currentTimeMillis() < end) {
            val before = receivedTotal
            idle(if (pending == null) 10 else 50)
            if (pending != null && before != seen && receivedTotal == before) {
                answer(pending)
                pending = null
            }
        }
        return if (done) reply else NO_REPLY
    }

    /** Runs what is posted to the main looper, then lets other threads go on for a moment. */
    fun idle(ms: Long = 10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
    }

    private fun receive(bytes: ByteArray, n: Int) {
        synchronized(sink) { sink.write(bytes, 0, n) }
        receivedTotal += n
    }

    /** A printer at [address] named [name], bonded (and able to be forgotten) or not; one that [pairs] bonds when the app asks. */
    fun printer(address: String, name: String = "Printer", bonded: Boolean = true, pairs: Boolean = false): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        shadowOf(device).setCreatedBond(bonded || pairs)
        if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return device
    }

    /** A BLE printer at [address]: what the app writes to its one characteristic counts as received. */
    fun blePrinter(address: String, name: String = "Printer"): BluetoothDevice {
        val writer = object : BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE, PERMISSION_WRITE) {
            override fun setValue(value: ByteArray): Boolean {
                receive(value, value.size)
                return super.setValue(value)
            }
        }
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(writer)
        val device = printer(address, name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(address)
        }
        return device
    }

    /** The bytes the printer has received since the last call, after [settleMs] of quiet. */
    fun received(settleMs: Long = 100): ByteArray {
        var size = -1
        while (true) {
            idle(settleMs)
            val now = synchronized(sink) { sink.size() }
            if (now == size) break
            size = now
        }
        synchronized(sink) {
            val bytes = sink.toByteArray()
            sink.reset()
            return bytes
        }
    }

    /** The printer sends [bytes] back to the app. */
    fun answer(bytes: ByteArray) {
        shadowOf(socket).inputStreamFeeder.apply { write(bytes); flush() }
    }

    /** Answers the file picker, if the app started one, with [file]. */
    fun pick(file: File): Boolean {
        val next = shadowOf(activity).peekNextStartedActivityForResult()
        if (next?.intent?.action != Intent.ACTION_GET_CONTENT) return false
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))
        )
        idle()
        return true
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val EVENT_CHANNELS = listOf("dodoPrint/appEventChannel", "dodoPrint/bluetoothEvent")
        val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        const val PRINTER = "dodoPrint/printer"
        const val NO_REPLY = "no reply"
    }
}
