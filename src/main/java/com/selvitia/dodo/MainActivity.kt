package com.selvitia.dodo

import com.selvitia.dodo.channel.AppEventChannelHandler
import com.selvitia.dodo.channel.AppMethodChannelHandler
import com.selvitia.dodo.channel.BluetoothEventReceiver
import com.selvitia.dodo.channel.BluetoothHandler
import com.selvitia.dodo.channel.PrinterHandler
import com.selvitia.dodo.channel.SharedFile

import app.printer.Logger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import fileio.FileAccessException
import fileio.StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter activity: registers the app, Bluetooth and printer channels on the engine's messenger,
 * and imports the files shared into the app or picked with PickFile.
 */
class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.init(this)
        super.onCreate(savedInstanceState)
        // A recreated activity (savedInstanceState set) has imported its launch intent already.
        if (savedInstanceState == null) {
            importShared(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        importShared(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is AppMethodChannelHandler.pickFile's; a cancelled pick imports nothing.
        val uri = data?.data
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && uri != null) {
            importFiles(listOf(uri), data.type)
        }
    }

    /** The file(s) of a SEND, SEND_MULTIPLE or VIEW intent; any other intent carries none. */
    @Suppress("DEPRECATION")
    private fun importShared(intent: Intent?) {
        val uris: List<Uri> = when (intent?.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterNotNull() ?: emptyList()
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            else -> emptyList()
        }
        if (uris.isNotEmpty()) {
            importFiles(uris, intent?.type)
        }
    }

    /**
     * Copies each file into app storage (files/import) and hands their paths to the app event
     * channel; the type is IMAGE or FONT when every file is one, else FILE. A file that cannot be
     * read sends IMPORT_READ_FAIL, one whose copy fails IMPORT_COPY_FAIL, and nothing else.
     */
    private fun importFiles(uris: List<Uri>, mimeType: String?) {
        val dir = File(filesDir, IMPORT_DIR)
        val paths = ArrayList<String>()
        val types = HashSet<Int>()
        try {
            dir.mkdirs()
            for (uri in uris) {
                val name = displayName(uri)
                val target = File(dir, name)
                val input = try {
                    contentResolver.openInputStream(uri)
                } catch (e: Exception) {
                    null
                } ?: throw FileAccessException(File(uri.toString()), target, "cannot read")
                input.use { FileOutputStream(target).use { out -> StreamUtils.copyStream(input, out) } }
                paths.add(target.absolutePath)
                types.add(fileType(contentResolver.getType(uri) ?: mimeType, name))
            }
        } catch (e: FileAccessException) {
            AppEventChannelHandler.instance.onImportFileFail(IMPORT_READ_FAIL)
            return
        } catch (e: IOException) {
            AppEventChannelHandler.instance.onImportFileFail(IMPORT_COPY_FAIL)
            return
        }
        val type = if (types.size == 1) types.first() else SharedFile.TYPE_FILE
        AppEventChannelHandler.instance.onImportFile(SharedFile(type, paths))
    }

    /** The name the sender gives the file, else the last segment of its uri. */
    private fun displayName(uri: Uri): String {
        var name: String? = null
        if (uri.scheme == "content") {
            try {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) name = it.getString(0)
                }
            } catch (e: Exception) {
                // no provider that answers: fall back to the uri
            }
        }
        name = (name ?: uri.lastPathSegment)?.substringAfterLast('/')
        val safe = name
        return if (safe.isNullOrEmpty() || safe == "." || safe == "..") "import" else safe
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, AppMethodChannelHandler.CHANNEL_NAME)
            .setMethodCallHandler(AppMethodChannelHandler(this, this))
        EventChannel(messenger, AppEventChannelHandler.CHANNEL_NAME)
            .setStreamHandler(AppEventChannelHandler.instance)
        MethodChannel(messenger, BluetoothHandler.CHANNEL_NAME).setMethodCallHandler(BluetoothHandler(this))
        val receiver = BluetoothEventReceiver.instance
        receiver.context = this
        registerReceiver(receiver, receiver.filter)
        EventChannel(messenger, BluetoothEventReceiver.CHANNEL_NAME).setStreamHandler(receiver)
        MethodChannel(messenger, PrinterHandler.CHANNEL_NAME).setMethodCallHandler(PrinterHandler(this))
    }

    override fun onDestroy() {
        unregisterReceiver(BluetoothEventReceiver.instance)
        BluetoothEventReceiver.instance.destroy()
        AppEventChannelHandler.instance.destroy()
        super.onDestroy()
    }

    companion object {
        const val REQUEST_PICK_FILE = 1
        const val IMPORT_DIR = "import"
        const val IMPORT_READ_FAIL = 1
        const val IMPORT_COPY_FAIL = 2
        private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "bmp", "gif", "webp", "heic")

        /** IMAGE for an image MIME type or extension, FONT for a ttf/otf font, else FILE. */
        fun fileType(mimeType: String?, name: String): Int {
            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            val mime = mimeType?.lowercase(Locale.ROOT) ?: ""
            return when {
                mime.startsWith("image/") || ext in IMAGE_EXTENSIONS -> SharedFile.TYPE_IMAGE
                mime.contains("font") || ext == "ttf" || ext == "otf" -> SharedFile.TYPE_FONT
                else -> SharedFile.TYPE_FILE
            }
        }
    }
}
