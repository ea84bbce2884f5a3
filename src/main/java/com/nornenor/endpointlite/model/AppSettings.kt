/*
 * Holds the app's settings as one mutable object with a default for every field, covering
 * identity, count session, scanning, passwords, licensing, and how results are shared over email,
 * FTP, API, SMB or Bluetooth.
 */
package com.nornenor.endpointlite.model

/**
 * Because every property has a default, AppSettings() yields a complete set. Modes and ports such
 * as scanOrderMode, shareMethod and ftpPort are plain strings, so any text is accepted.
 */
data class AppSettings(
    var terminalNumber: String = "T001",
    var userName: String = "",
    var userId: String = "",
    var countFunctionName: String = "Stock Take",
    var sessionTitle: String = "",
    var sessionField1: String = "",
    var sessionField2: String = "",
    var scanOrderMode: String = "BARCODE_ONLY",
    var recordLocation: Boolean = false,
    var password: String = "1234",
    var adminPassword: String = "9999",
    var licenseKey: String = "",
    var licenseApiUrl: String = "https://licensing.example/api/license",
    var shareMethod: String = "LOCAL",
    var shareEmail: String = "",
    var ftpHost: String = "",
    var ftpPort: String = "21",
    var ftpUser: String = "",
    var ftpPassword: String = "",
    var ftpPath: String = "",
    var apiBaseUrl: String = "",
    var apiKey: String = "",
    var smbPath: String = "",
    var smbUsername: String = "",
    var smbPassword: String = "",
    var bluetoothDevice: String = "",
    var showSplashScreen: Boolean = true
)
