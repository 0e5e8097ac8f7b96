/*
 * Sends shared-file imports and import failures to a Flutter event stream as maps. The sink is set
 * by onListen and cleared by destroy, and every send is dropped while it is null. An import that
 * arrives before onMainPageInit is held in one static slot and replayed when that call comes; if
 * no listener is attached at that moment, the slot is kept, so hasPendingImport stays true and a
 * later onMainPageInit can replay it.
 */
package com.selvitia.dodo.channel

import app.printer.Logger
import io.flutter.plugin.common.EventChannel

class AppEventChannelHandler private constructor() : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    private var mTag = "AppEventChannelHandler"

    fun destroy() {
        eventSink = null
    }

    override fun onCancel(arguments: Any?) {
        Logger.debug(mTag, "onCancel")
    }

    /**
     * Before the main page is ready, only one file is kept: a second early import replaces the
     * first, and nothing is sent.
     */
    fun onImportFile(file: SharedFile) {
        if (!isMainPageInit) {
            cachedImportFilesBeforeMainPageInit = file
            return
        }

        eventSink?.apply {
            val result = HashMap<String, Any>()
            result["code"] = 0
            result["type"] = file.type
            result["paths"] = file.paths
            success(result)
        }
    }

    /**
     * Failure events carry only the code, with no type or paths, and they are never cached, so a
     * failure with no listener is lost.
     */
    fun onImportFileFail(code: Int) {
        eventSink?.apply {
            val result = HashMap<String, Any>()
            result["code"] = code
            success(result)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    fun onMainPageInit() {
        // The flag is set before the replay so that the nested onImportFile sends the file instead
        // of caching it again. The cache is cleared once a listener takes it, so a later call
        // replays nothing.
        isMainPageInit = true
        cachedImportFilesBeforeMainPageInit?.apply {
            if (eventSink != null) cachedImportFilesBeforeMainPageInit = null
            onImportFile(this)
        }
    }

    /**
     * False when nothing is cached or when the cached file has an empty path list.
     */
    val hasPendingImport: Boolean
        get() = cachedImportFilesBeforeMainPageInit?.paths?.isNotEmpty() ?: false

    companion object {
        const val CHANNEL_NAME = "dodoPrint/appEventChannel"
        var isMainPageInit = false
        var cachedImportFilesBeforeMainPageInit: SharedFile? = null

        val instance: AppEventChannelHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AppEventChannelHandler() }
    }
}
