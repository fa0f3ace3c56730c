/*
 * Settings check result; states may be null, and the flags tell whether GPS and network location
 * are usable.
 */
package settings

class SettingsResponse(val settingsResult: SettingsResult)

class SettingsResult(val states: SettingsStates?)

class SettingsStates(val gpsUsable: Boolean, val networkUsable: Boolean)
