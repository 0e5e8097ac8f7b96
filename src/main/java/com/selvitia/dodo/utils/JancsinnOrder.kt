package com.selvitia.dodo.utils

/**
 * Command encoders for the printer languages the drivers speak: TSPL, CPCL, ESC/POS and PPLB after
 * their published syntax, and the JX page and two-colour protocols after the byte formats of
 * app.printer (RasterPrinter, PrinterSettings, PrinterStatus2).
 */
object JancsinnOrder {

    // TSPL, CPCL, ESC/POS, PPLB

    // JX page protocol and two-colour
}
