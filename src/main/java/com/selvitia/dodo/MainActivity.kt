package com.selvitia.dodo

import com.selvitia.dodo.channel.AppEventChannelHandler
import com.selvitia.dodo.channel.AppMethodChannelHandler
import com.selvitia.dodo.channel.BluetoothEventReceiver
import com.selvitia.dodo.channel.BluetoothHandler
import com.selvitia.dodo.channel.PrinterHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter activity: registers the app, Bluetooth and printer channels on the engine's messenger.
 */
class MainActivity : FlutterActivity() {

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
}
