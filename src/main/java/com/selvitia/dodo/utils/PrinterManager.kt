/*
 * Keeps one CommonPrinter per numeric type code, building and initialising it on first request,
 * and lazily creates three JxPrinter instances over Bluetooth, BLE and TCP transports. All of
 * these, and bondDeviceIfNecessary, read mContext, so init must be called first or the lateinit
 * access throws.
 */
package com.selvitia.dodo.utils

import api.BleApi
import api.BluetoothApi
import connection.TcpApi

import app.printer.JxPrinter

import android.content.Context
import android.util.SparseArray

import com.selvitia.dodo.printer.EleprtM235Printer
import com.selvitia.dodo.printer.EleprtM243Printer
import com.selvitia.dodo.printer.jb.JBCpclPrinter
import com.selvitia.dodo.printer.jb.JBEscPrinter
import com.selvitia.dodo.printer.jb.JBPrinter
import com.selvitia.dodo.printer.jb.JBTsplPrinter

object PrinterManager {

    /**
     * Cache keyed by the type code passed to getPrinter, so each code maps to exactly one instance
     * for the life of the process.
     */
    private val mPrinterArray = SparseArray<com.selvitia.dodo.printer.CommonPrinter>()

    private lateinit var jxPrinter: JxPrinter
    private lateinit var jxBlePrinter: JxPrinter

    private lateinit var jxTcpPrinter: JxPrinter

    lateinit var mContext: Context

    /**
     * 根据地址配对蓝牙设备
     */
    fun bondDeviceIfNecessary(address: String): Boolean {
        // Returns whatever BluetoothApi.bondDevice reports for this address, using the stored
        // context.
        return BluetoothApi.getInstance(mContext).bondDevice(address)
    }

    /**
     * Returns the cached instance when present, so getPrinter(3) twice yields the same object.
     * Codes 1, 3 and 4 each get their own JancsinnPrinter because the key is the code, not the
     * class. An unknown code such as 500 gets an EQPrint that is cached under 500.
     */
    fun getPrinter(type: Int): com.selvitia.dodo.printer.CommonPrinter {
        //有异物缓存，取之，否则新建
        val printer: com.selvitia.dodo.printer.CommonPrinter? = mPrinterArray.get(type)
        if (printer != null) {
            return printer
        }

        val p: com.selvitia.dodo.printer.CommonPrinter = when (type) {
            1, 3, 4 -> com.selvitia.dodo.printer.JancsinnPrinter()        //坚思
            2 -> com.selvitia.dodo.printer.ESC1Print()
            5 -> com.selvitia.dodo.printer.JancsinnX35Printer()        //坚思
            6 -> com.selvitia.dodo.printer.JancsinnTE40Printer()        //坚思
            7 -> com.selvitia.dodo.printer.RedBlackPrinter()        //坚思红黑
            8 -> com.selvitia.dodo.printer.EQPrint()
            101 -> com.selvitia.dodo.printer.JQPrinter()
            102 -> com.selvitia.dodo.printer.HPRTPrinter()
            103 -> com.selvitia.dodo.printer.ZKPrinter()
            104 -> com.selvitia.dodo.printer.JCPrinter()
            105 -> com.selvitia.dodo.printer.FSTPrinter()
            106 -> JBPrinter()
            107 -> com.selvitia.dodo.printer.ESC1Print()
            108 -> com.selvitia.dodo.printer.TSPLPrint()
            109 -> com.selvitia.dodo.printer.CpclPrinter()
            110 -> com.selvitia.dodo.printer.ESC2Print()
            111 -> EleprtM235Printer()  //沃迪
            112 -> EleprtM243Printer()  //沃迪
            99 -> com.selvitia.dodo.printer.EleprtM243Printer()  //沃迪
            211 -> com.selvitia.dodo.printer.SoonMarkPrint()
            212 -> com.selvitia.dodo.printer.JK4Print()
            215 -> com.selvitia.dodo.printer.PplbPrinter()
            216 -> com.selvitia.dodo.printer.printer.AYPrinter()
            219 -> JBEscPrinter()
            220 -> JBTsplPrinter()
            221 -> JBCpclPrinter()
            223 -> com.selvitia.dodo.printer.printer.AYEscPrinter()
            else -> com.selvitia.dodo.printer.EQPrint()
        }
        // The printer is initialised before it is cached, so if init throws nothing is stored and
        // the next call builds it again.
        p.init(mContext)
        mPrinterArray.put(type, p)
        return p
    }

    val JXPrinter: JxPrinter
        get() {
            // Created on first access and reused afterwards; the other two getters follow the same
            // pattern with BLE and TCP transports.
            if (!this::jxPrinter.isInitialized) {
                jxPrinter = JxPrinter(BluetoothApi.getInstance(mContext))
            }
            return jxPrinter
        }

    val JXBlePrinter: JxPrinter
        get() {
            if (!this::jxBlePrinter.isInitialized) {
                jxBlePrinter = JxPrinter(BleApi.getInstance(mContext))
            }
            return jxBlePrinter
        }

    val JXTcpPrinter: JxPrinter
        get() {
            if (!this::jxTcpPrinter.isInitialized) {
                jxTcpPrinter = JxPrinter(TcpApi.getInstance(mContext))
            }
            return jxTcpPrinter
        }

    /**
     * Must run before any other member that touches mContext.
     */
    fun init(context: Context) {
        mContext = context
    }

}
