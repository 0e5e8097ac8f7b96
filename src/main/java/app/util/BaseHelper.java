package app.util;

/**
 * Base of the settings helpers (PrinterSettings.SettingsHelper).
 */
public class BaseHelper {
}
