/*
 * Three sort states, saved by name in SettingsStore's JSON map.
 */
package app.speech;

public enum SortOrder {
    UNKNOWN,
    ASCENDING,
    DESCENDING;
}
