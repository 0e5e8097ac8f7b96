/*
 * Handles method-channel calls from Flutter by matching the method name against the companion
 * constants, and answers unknown names with notImplemented. Calls that open screens post the work
 * to the activity's UI thread and answer success at once, before anything actually starts.
 * mainPageInit and isShareOpen read and drive the AppEventChannelHandler singleton, which holds
 * the pending shared-file import. The two conversion methods turn a string into Java-serialized
 * bytes and back, and both report failure as an empty value rather than an error.
 */
package com.selvitia.dodo.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager
import android.provider.Settings
import com.selvitia.dodo.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import kotlin.system.exitProcess

class AppMethodChannelHandler(private val context: Context, private val activity: Activity) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            UMInit -> { umInit(context); result.success(null) }
            // The process ends here, so this call never gets an answer.
            ExitProcess -> exitProcess(0)
            MainPageInit -> { AppEventChannelHandler.instance.onMainPageInit(); result.success(null) }
            AppDetails -> { appDetails(context); result.success(null) }
            // A missing argument becomes an empty array, toObject returns null for it, and the
            // caller gets "" under the data key; a stream that fails to read also gives "".
            METHOD_BINARY_2STRING -> {
                val byteArray = call.argument<ByteArray>(PARAM_DATA)
                val text = toObject(byteArray ?: ByteArray(0)) ?: ""
                val hashMap = HashMap<String, Any>()
                hashMap[RESULT_DATA] = text
                result.success(hashMap)
            }

            // A null argument is serialized as the empty string, so the caller still gets a
            // non-empty byte array; only a failure in serialization returns an empty one.
            METHOD_STRING_2BINARY -> {
                val text = call.argument<String>(PARAM_DATA)
                val byteArray = toByteArray(text ?: "")
                val hashMap = HashMap<String, Any>()
                hashMap[RESULT_DATA] = byteArray
                result.success(hashMap)
            }

            // Without a url nothing is launched, but the call still answers success.
            LAUNCH_WEB -> {
                val param = call.argument<String>("url")
                if (null != param) {
                    launchWeb(context, param)
                }
                result.success(null)
            }

            IgnoringBatteryOptimizations -> {
                val hashMap = HashMap<String, Any>()
                hashMap["data"] = isIgnoringBatteryOptimizations
                result.success(hashMap)
            }

            // Below Android 11 manageExternalStorage does nothing, yet success is still returned.
            ManageExternalStorage -> { manageExternalStorage(context); result.success(null) }
            IsShareOpen -> {
                // The code is 0 when a cached import with paths is pending, and 1 otherwise.
                val hashMap = HashMap<String, Any>()
                hashMap["code"] = if (AppEventChannelHandler.instance.hasPendingImport) 0 else 1
                result.success(hashMap)
            }
            PickFile -> { pickFile(context); result.success(null) } // 处理pickFile方法调用
            else -> result.notImplemented()
        }
    }

    fun pickFile(context: Context) {
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            // The chosen file comes back through the activity's onActivityResult under this
            // request code.
            activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_FILE)
        }
    }

    fun umInit(context: Context) {
    }


    fun appDetails(context: Context) {
        activity.runOnUiThread {
            // Opens the system app-details screen for the package named in the URI below.
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", "com.selvitia.mxy", null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }

    }

    private fun launchWeb(context: Context, url: String) {
        activity.runOnUiThread {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Uses Java object serialization, so the bytes hold a stream header and a type marker, not
     * plain text; only toObject or another ObjectInputStream can read them back.
     */
    private fun toByteArray(text: String): ByteArray {
        var objectOutput: ObjectOutputStream? = null
        val byteArrayOutputStream = ByteArrayOutputStream()
        return try {
            objectOutput = ObjectOutputStream(byteArrayOutputStream)
            objectOutput.writeObject(text)
            // The object stream buffers its output, so without this flush the array could be
            // missing the string's bytes.
            objectOutput.flush()
            byteArrayOutputStream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        } finally {
            try {
                byteArrayOutputStream.close()
                objectOutput?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Returns null for empty input before building a stream, because an ObjectInputStream needs a
     * stream header to read.
     */
    private fun toObject(byteArray: ByteArray): String? {
        if (byteArray.isEmpty()) {
            return null
        }
        val byteArrayInputStream = ByteArrayInputStream(byteArray)
        var objectInput: ObjectInputStream? = null
        return try {
            // A plain serialized string is read without any class lookup. Any other object that
            // needs a class resolved is rejected unless that class is String, and every proxy is
            // rejected; the exception is caught below and the result is null.
            objectInput = object : ObjectInputStream(byteArrayInputStream) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name != String::class.java.name) {
                        throw InvalidClassException(desc.name, "Unexpected class")
                    }
                    return super.resolveClass(desc)
                }

                override fun resolveProxyClass(interfaces: Array<out String>): Class<*> {
                    throw InvalidClassException("Unexpected proxy class")
                }
            }
            // A serialized null reads back as null, which the caller turns into "".
            objectInput.readObject() as String?
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        } finally {
            // Errors from closing are only logged and do not change the value already returned.
            try {
                byteArrayInputStream.close()
                objectInput?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    val isIgnoringBatteryOptimizations: Boolean
        get() {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isIgnoringBatteryOptimizations(context.packageName)
        }

    fun manageExternalStorage(context: Context) {
        activity.runOnUiThread {
            if (SDK_INT >= Build.VERSION_CODES.R) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                val uri = Uri.parse("package:com.selvitia.mxy")
                intent.data = uri
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Method names must match exactly the strings the channel caller sends. PARAM_DATA and
     * RESULT_DATA share the key "data", so conversion requests and their replies use the same map
     * key.
     */
    companion object {
        const val CHANNEL_NAME: String = "dodoPrint/appChannel"
        const val UMInit: String = "umInit"
        const val ExitProcess: String = "exitProcess"
        const val MainPageInit: String = "mainPageInit"
        const val METHOD_BINARY_2STRING = "binary2String"
        const val METHOD_STRING_2BINARY = "string2Binary"

        const val PARAM_DATA = "data"
        const val RESULT_DATA = "data"

        const val AppDetails = "AppDetails"
        const val LAUNCH_WEB = "launchWeb"
        const val IgnoringBatteryOptimizations = "IgnoringBatteryOptimizations"
        const val ManageExternalStorage = "ManageExternalStorage"
        const val IsShareOpen = "isShareOpen"
        const val PickFile = "PickFile"
    }
}
