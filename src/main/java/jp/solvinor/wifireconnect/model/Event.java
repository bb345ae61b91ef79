/*
 * Enumerates event kinds: log, restart, Wi-Fi changes, button clicks, boot, screen, alarm, execute
 * and check.
 */
package jp.solvinor.wifireconnect.model;

public enum Event {
    LOG,

    RESTART,

    WIFI_CONNECTED,
    WIFI_DISCONNECTED,
    START_BUTTON_CLICKED,
    STOP_BUTTON_CLICKED,
    BOOT_COMPLETED,
    SCREEN_ON,
    SCREEN_OFF,
    ALARM,
    EXECUTE,
    CHECK,
}
