/*
 * Moves stock-take files between the device and a remote target, choosing SMB, FTP, an HTTP API or
 * Bluetooth from GlobalState.config.shareMethod. The two public entry points read the config on
 * each call and pass the relevant settings to one private routine per transport. downloadLookup
 * fetches Lookup/Lookupfile.csv into a local file, and upload sends a local file into a StockTake
 * folder or to a paired Bluetooth receiver. Each transport routine reports its outcome as a
 * SyncResult and turns exceptions caught in its try block into that result's message. The only
 * state kept across calls is the lazily built OkHttpClient shared by the API routines.
 */
package com.nornenor.endpointlite.common

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

object SyncManager {

    // Standard Serial Port Profile UUID — fixed for all SPP devices
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Built on first use by either API routine and reused for every later request; the 60-second
     * write limit gives file uploads more time than the 30-second connect and read limits.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Outcome of one sync call: success says whether the transfer completed, and message is
     * user-facing text in both cases.
     */
    data class SyncResult(val success: Boolean, val message: String)

    // ── Public entry points ───────────────────────────────────────────────

    fun downloadLookup(ctx: Context, destFile: File): SyncResult {
        /**
         * Config is read afresh on each call, so changed settings apply to the next download.
         * shareMethod must match exactly in upper case, and any other value, BLUETOOTH included,
         * gets the unsupported result. A port that is not an integer, such as "" or "abc", falls
         * back to FTP.DEFAULT_PORT.
         */
        val cfg = GlobalState.config
        return when (cfg.shareMethod) {
            "SMB" -> downloadLookupSmb(destFile, cfg.smbPath, cfg.smbUsername, cfg.smbPassword)
            "FTP" -> downloadLookupFtp(destFile, cfg.ftpHost, cfg.ftpPort.toIntOrNull() ?: FTP.DEFAULT_PORT, cfg.ftpUser,
                                       cfg.ftpPassword, cfg.ftpPath)
            "API" -> downloadLookupApi(destFile, cfg.apiBaseUrl, cfg.apiKey)
            else  -> SyncResult(false, "Lookup download not supported for ${cfg.shareMethod}")
        }
    }

    fun upload(ctx: Context, file: File): SyncResult {
        val cfg = GlobalState.config
        // A missing local file is rejected before any transport is chosen, so no connection is
        // opened for it.
        if (!file.exists()) return SyncResult(false, "File not found: ${file.name}")
        // Any shareMethod other than these four, including LOCAL and EMAIL, returns a failure that
        // points the user to Android sharing.
        return when (cfg.shareMethod) {
            "SMB"       -> uploadSmb(file, cfg.smbPath, cfg.smbUsername, cfg.smbPassword)
            "FTP"       -> uploadFtp(file, cfg.ftpHost, cfg.ftpPort.toIntOrNull() ?: FTP.DEFAULT_PORT, cfg.ftpUser,
                                     cfg.ftpPassword, cfg.ftpPath)
            "API"       -> uploadApi(file, cfg.apiBaseUrl, cfg.apiKey)
            "BLUETOOTH" -> uploadBluetooth(file, cfg.bluetoothDevice)
            else        -> SyncResult(false, "Use Android share for LOCAL / EMAIL methods")
        }
    }

    // ── SMB ───────────────────────────────────────────────────────────────

    private fun downloadLookupSmb(
        destFile: File,
        path: String,
        username: String,
        password: String,
    ): SyncResult {
        // Unlike uploadSmb, a blank username is accepted here and passed to authenticate as it is.
        if (path.isBlank()) return SyncResult(false, "Network path is not configured")
        return try {
            // This return leaves the whole function before any connection is made.
            val parsed = parseSmbPath(path)
                ?: return SyncResult(false, "Invalid network path. Use \\\\server\\share")
            val (host, shareName, subDir) = parsed
            // dir is either empty or the subdirectory plus a trailing backslash, so prefixing it
            // gives Lookup\Lookupfile.csv at the share root, or Data\Lookup\Lookupfile.csv when
            // subDir is "Data".
            val dir = if (subDir.isEmpty()) "" else "$subDir\\"
            // The nested use blocks close share, connection and client in reverse order; use is
            // inline, so a return inside them leaves the function and still runs each close.
            SMBClient().use { client ->
                client.connect(host).use { conn ->
                    val session = conn.authenticate(AuthenticationContext(username, password.toCharArray(), ""))
                    (session.connectShare(shareName) as DiskShare).use { share ->
                        if (!share.fileExists("${dir}Lookup\\Lookupfile.csv"))
                            // Checking first gives the user setup instructions, and destFile has
                            // not been touched yet.
                            return SyncResult(
                                false,
                                "Lookupfile.csv not found in Lookup\\ folder on the share. Create the Lookup\\ sub-folder and place Lookupfile.csv inside it.",
                            )
                        // Opened read-only with FILE_OPEN, which fails rather than creates when
                        // the file is absent; read and write sharing lets other clients keep the
                        // file open.
                        share.openFile(
                            "${dir}Lookup\\Lookupfile.csv",
                            EnumSet.of(AccessMask.GENERIC_READ),
                            EnumSet.noneOf(FileAttributes::class.java),
                            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                            SMB2CreateDisposition.FILE_OPEN,
                            EnumSet.noneOf(SMB2CreateOptions::class.java),
                        ).use { smbFile ->
                            destFile.parentFile?.mkdirs()
                            // FileOutputStream replaces any previous content of destFile with the
                            // remote bytes.
                            FileOutputStream(destFile).use { out ->
                                smbFile.inputStream.use { it.copyTo(out) }
                            }
                        }
                    }
                }
            }
            SyncResult(true, "Lookup file downloaded from network share")
        } catch (e: Exception) {
            // Connection, login and I/O failures inside the try all become a user message through
            // smbErrorMessage.
            SyncResult(false, smbErrorMessage(e))
        }
    }

    private fun uploadSmb(file: File, path: String, username: String, password: String): SyncResult {
        if (path.isBlank()) return SyncResult(false, "Network path is not configured")
        // Upload needs a username, while downloadLookupSmb accepts a blank one.
        if (username.isBlank()) return SyncResult(false, "SMB username is not configured")
        return try {
            val parsed = parseSmbPath(path)
                ?: return SyncResult(false, "Invalid network path. Use \\\\server\\share")
            val (host, shareName, subDir) = parsed
            val dir = if (subDir.isEmpty()) "" else "$subDir\\"
            SMBClient().use { client ->
                client.connect(host).use { conn ->
                    val session = conn.authenticate(AuthenticationContext(username, password.toCharArray(), ""))
                    (session.connectShare(shareName) as DiskShare).use { share ->
                        // Create the StockTake folder — any error (e.g. it already exists) is ignored
                        try { share.mkdir("${dir}StockTake") } catch (_: Exception) {}

                        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so
                        // uploading the same name again replaces the earlier copy in StockTake.
                        val smbFile = share.openFile(
                            "${dir}StockTake\\${file.name}",
                            EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE),
                            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE),
                            SMB2CreateDisposition.FILE_OVERWRITE_IF,
                            EnumSet.noneOf(SMB2CreateOptions::class.java),
                        )
                        smbFile.use { remote ->
                            remote.outputStream.use { out ->
                                file.inputStream().use { it.copyTo(out) }
                            }
                        }
                    }
                }
            }
            // The message repeats the configured path string, not the parsed host and share, so
            // forward slashes in the setting appear here unchanged.
            SyncResult(true, "Uploaded to network share: $path\\StockTake\\${file.name}")
        } catch (e: Exception) {
            SyncResult(false, smbErrorMessage(e))
        }
    }

    /**
     * Parse a UNC path like \\SERVER\Share\SubDir
     * Returns Triple(host, shareName, subDir) or null on bad input.
     */
    private fun parseSmbPath(path: String): Triple<String, String, String>? {
        // Surrounding whitespace is trimmed, forward slashes become backslashes, leading
        // separators are stripped and blank segments are dropped. For example "
        // //SERVER/Share\Stock//Sub" becomes [SERVER, Share, Stock, Sub] and yields ("SERVER",
        // "Share", "Stock\Sub"), while "\\SERVER" has only one segment and returns null.
        val normalised = path.trim().replace('/', '\\')
        val stripped = normalised.trimStart('\\').split('\\').filter { it.isNotBlank() }
        if (stripped.size < 2) return null
        val host = stripped[0]
        val share = stripped[1]
        val subDir = if (stripped.size > 2) stripped.subList(2, stripped.size).joinToString("\\") else ""
        return Triple(host, share, subDir)
    }

    private fun smbErrorMessage(e: Exception): String {
        // Uses the exception class name when there is no message, so the matching below always has
        // text to test.
        val msg = e.message ?: e.javaClass.simpleName
        // Branches are tested from top to bottom and the first match wins, so a message containing
        // several of these phrases gets the earliest one; anything unrecognised is shown raw after
        // "SMB error:".
        return when {
            msg.contains("Collection is empty", ignoreCase = true) ->
                "SMB connection error: server returned an unexpected response (SMBJ #531). Check that the share path, username, and password are correct. Raw error: $msg"
            msg.contains("Access denied", ignoreCase = true) ||
            msg.contains("STATUS_ACCESS_DENIED", ignoreCase = true) ->
                "Access denied — check the Windows/NAS user account has read/write permission on the shared folder."
            msg.contains("STATUS_LOGON_FAILURE", ignoreCase = true) ||
            msg.contains("logon failure", ignoreCase = true) ->
                "Login failed — wrong username or password for the network share."
            msg.contains("STATUS_BAD_NETWORK_NAME", ignoreCase = true) ||
            msg.contains("bad network name", ignoreCase = true) ->
                "Share not found — check the share name in the network path is correct."
            msg.contains("Connection refused", ignoreCase = true) ||
            msg.contains("connect timed out", ignoreCase = true) ->
                "Cannot reach the server — check Wi-Fi is connected and the IP address is correct."
            else -> "SMB error: $msg"
        }
    }

    // ── FTP ───────────────────────────────────────────────────────────────

    private fun downloadLookupFtp(
        destFile: File,
        host: String,
        port: Int,
        user: String,
        password: String,
        path: String,
    ): SyncResult {
        // Only the host is required; user and password go to login as they are, even when blank.
        if (host.isBlank()) return SyncResult(false, "FTP host is not configured")
        // Created outside the try so that the finally block can disconnect it on every path, early
        // returns included.
        val client = FTPClient()
        return try {
            client.connect(host, port)
            // login reports rejected credentials by returning false rather than throwing; this
            // return still runs the finally block.
            if (!client.login(user, password))
                return SyncResult(false, "FTP login failed — check username and password")
            // Passive mode and binary type are set after login and before any transfer, so the CSV
            // bytes arrive without line-ending conversion.
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
            val basePath = path.trimEnd('/')
            // A trailing slash is dropped first, so "/data/" and "/data" both give
            // "/data/Lookup/Lookupfile.csv", and a blank path or "/" gives
            // "/Lookup/Lookupfile.csv".
            val remotePath = if (basePath.isBlank()) "/Lookup/Lookupfile.csv" else "$basePath/Lookup/Lookupfile.csv"
            destFile.parentFile?.mkdirs()
            // Read in full first, so a missing file or a failed transfer leaves the local copy as it was.
            val out = ByteArrayOutputStream()
            // A false result from retrieveFile is reported to the user as a missing file at
            // remotePath.
            if (!client.retrieveFile(remotePath, out))
                return SyncResult(false, "Lookupfile.csv not found at $remotePath")
            destFile.writeBytes(out.toByteArray())
            // logout runs only after a successful write; the finally block disconnects in every
            // case and swallows errors so they cannot replace the result.
            client.logout()
            SyncResult(true, "Lookup file downloaded via FTP")
        } catch (e: Exception) {
            SyncResult(false, "FTP error: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            if (client.isConnected) try { client.disconnect() } catch (_: Exception) {}
        }
    }

    private fun uploadFtp(
        file: File,
        host: String,
        port: Int,
        user: String,
        password: String,
        path: String,
    ): SyncResult {
        if (host.isBlank())     return SyncResult(false, "FTP host is not configured")
        // Upload, unlike download, needs a username.
        if (user.isBlank())     return SyncResult(false, "FTP username is not configured")
        val client = FTPClient()
        return try {
            client.connect(host, port)
            if (!client.login(user, password))
                return SyncResult(false, "FTP login failed — check username and password")

            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)

            // Create sub-directory if needed
            val basePath = path.trimEnd('/')
            // For example, "/upload/" gives "/upload/StockTake" and a blank path gives
            // "/StockTake".
            val remotePath = if (basePath.isBlank()) "/StockTake" else "$basePath/StockTake"
            // The result of makeDirectory is ignored because it is also false when the folder
            // already exists; changeWorkingDirectory decides whether the folder can be used, and
            // on failure the server's last reply is shown.
            client.makeDirectory(remotePath)
            if (!client.changeWorkingDirectory(remotePath))
                return SyncResult(false, "FTP upload failed: ${client.replyString.trim()}")

            // storeFile is given only the local file name, so the file lands in the working
            // directory entered above.
            file.inputStream().use { fis ->
                if (!client.storeFile(file.name, fis))
                    return SyncResult(false, "FTP upload failed: ${client.replyString.trim()}")
            }
            client.logout()
            SyncResult(true, "Uploaded via FTP to $remotePath/${file.name}")
        } catch (e: Exception) {
            SyncResult(false, "FTP error: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            if (client.isConnected) try { client.disconnect() } catch (_: Exception) {}
        }
    }

    // ── API ───────────────────────────────────────────────────────────────

    private fun downloadLookupApi(destFile: File, baseUrl: String, apiKey: String): SyncResult {
        if (baseUrl.isBlank()) return SyncResult(false, "API URL is not configured")
        // A trailing slash on the base URL is dropped, so bases with and without one reach the
        // same /lookup endpoint.
        val url = "${baseUrl.trimEnd('/')}/lookup"
        return try {
            val req = Request.Builder()
                .url(url)
                .get()
                .apply { if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey) }
                .build()
            // execute blocks the calling thread, and use closes the response on every return path.
            httpClient.newCall(req).execute().use { response ->
                if (!response.isSuccessful)
                    // A non-2xx status returns before destFile is opened, so an earlier local copy
                    // is kept.
                    return SyncResult(false, "API error ${response.code}: ${response.message}")
                // Response body is written to destFile as-is
                destFile.parentFile?.mkdirs()
                // Body bytes are streamed straight to disk with no check of their format.
                FileOutputStream(destFile).use { out ->
                    response.body?.byteStream()?.copyTo(out)
                        ?: return SyncResult(false, "Empty response from server")
                }
                SyncResult(true, "Lookup file downloaded via REST API")
            }
        } catch (e: Exception) {
            SyncResult(false, "API error: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun uploadApi(file: File, baseUrl: String, apiKey: String): SyncResult {
        if (baseUrl.isBlank()) return SyncResult(false, "API URL is not configured")
        // Sends a POST to <base>/upload as multipart form data, with one part named "file" that
        // carries the local file name and a text/csv type.
        val url = "${baseUrl.trimEnd('/')}/upload"
        return try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    file.name,
                    file.asRequestBody("text/csv".toMediaType()),
                )
                .build()
            val req = Request.Builder()
                .url(url)
                .post(body)
                .apply { if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey) }
                .build()
            // Success depends only on the status code; the response body is never read.
            httpClient.newCall(req).execute().use { response ->
                if (response.isSuccessful) SyncResult(true, "Uploaded via REST API to $url")
                else SyncResult(false, "API error ${response.code}: ${response.message}")
            }
        } catch (e: Exception) {
            SyncResult(false, "API error: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // ── Bluetooth ─────────────────────────────────────────────────────────

    /**
     * Send [file] to a paired PC over Bluetooth SPP.
     * Protocol:
     *   [4 bytes] filename length  (big-endian int32)
     *   [N bytes] filename         (UTF-8)
     *   [4 bytes] file size        (big-endian int32)
     *   [M bytes] file data
     *   [4 bytes] CRC32 checksum   (big-endian)
     *   ← [1 byte]  ack            (0x06 = success, anything else = error)
     */
    @SuppressLint("MissingPermission")
    private fun uploadBluetooth(file: File, targetName: String): SyncResult {
        if (targetName.isBlank())
            return SyncResult(false, "No Bluetooth device configured — select your paired PC in Settings.")

        // getDefaultAdapter returns null on hardware without Bluetooth.
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return SyncResult(false, "This device does not support Bluetooth")

        if (!adapter.isEnabled)
            return SyncResult(false, "Bluetooth is turned off — enable it in Android Settings.")

        // Find paired device by name or MAC address
        val device: BluetoothDevice? = adapter.bondedDevices?.firstOrNull { d ->
            d.name == targetName || d.address == targetName
        }
        // targetName may be either a display name or a MAC address, and the first bonded device
        // matching either one is used; null means nothing matched or bondedDevices was null.
        if (device == null)
            return SyncResult(false, "Bluetooth device \"$targetName\" is not paired. Pair via Android Settings → Bluetooth first.")

        // Declared outside the try so that finally can close it even when connect or a write
        // throws.
        var socket: BluetoothSocket? = null
        return try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Discovery is cancelled before connect(), because a running scan slows the
            // connection.
            adapter.cancelDiscovery()
            socket.connect()

            // The whole file is read into memory because its size and CRC32 must be sent around
            // the data.
            val data     = file.readBytes()
            val nameBytes = file.name.toByteArray(Charsets.UTF_8)
            // CRC32.value is an unsigned 32-bit number held in a Long; toInt below keeps its low
            // 32 bits, so 0xFFFFFFFF goes out as FF FF FF FF.
            val crc      = CRC32().also { it.update(data) }.value
            val out      = socket.outputStream
            val inp      = socket.inputStream

            // Write packet
            out.write(intToBytes(nameBytes.size))
            // The length prefix counts UTF-8 bytes, not characters: "a.csv" is sent as 00 00 00 05
            // followed by five bytes.
            out.write(nameBytes)
            out.write(intToBytes(data.size))
            out.write(data)
            out.write(intToBytes(crc.toInt()))
            // flush pushes the whole packet out before the code blocks waiting for the reply.
            out.flush()

            // Read 1-byte ack (0x06 = ACK, anything else = NAK)
            val ack = inp.read()
            // read() blocks until the receiver answers; end of stream returns -1, which counts as
            // failure like any byte other than 0x06.
            if (ack == 0x06) {
                SyncResult(true, "Transferred to PC via Bluetooth: ${file.name}")
            } else {
                SyncResult(false, "PC receiver returned an error (NAK). Check the receiver application is running and up to date.")
            }
        } catch (e: Exception) {
            SyncResult(false, "Bluetooth error: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Errors from closing are swallowed so they cannot replace the result from try or
            // catch.
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    // Big-endian byte helpers
    private fun intToBytes(v: Int): ByteArray = byteArrayOf(
        (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()
    )
    /**
     * Uses the same pattern over eight bytes, most significant first; each toByte keeps the low 8
     * bits of the shifted value, so 0x0102L becomes six zero bytes followed by 01 02.
     */
    private fun longToBytes(v: Long): ByteArray = byteArrayOf(
        (v shr 56).toByte(), (v shr 48).toByte(), (v shr 40).toByte(), (v shr 32).toByte(),
        (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(),  v.toByte()
    )
}
