/*
 * Runs SyncManager's upload and downloadLookup against local servers for each share method. It
 * then feeds in bad settings to check the message each failure returns. Each helper replaces
 * GlobalState.config with a fresh AppSettings carrying one method's fields, so tests switch
 * methods mid-test without old values leaking. SMB relies on a Samba share on loopback whose
 * folder is SHARE_DIR, so files sent over SMB are read straight from disk. FTP uses an embedded
 * server stopped in @After, the API uses MockWebServer, and Bluetooth uses shadow sockets whose
 * replies are fed in and whose output is parsed.
 */
package com.nornenor.endpointlite

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.common.SyncManager
import com.nornenor.endpointlite.model.AppSettings
import java.io.DataInputStream
import java.io.File
import java.util.UUID
import java.util.zip.CRC32
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.apache.ftpserver.FtpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Uploads and lookup downloads against real servers on this machine: the Samba server that
 * .ci/samba.sh starts (share \\127.0.0.1\stock at SHARE_DIR), an embedded FTP server and MockWebServer.
 * Robolectric's Bluetooth shadows stand in for the paired PC.
 */
@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private var ftp: FtpServer? = null

    @After fun stopFtp() { ftp?.stop() }

    /**
     * Replaces the whole config, so fields set by an earlier helper fall back to AppSettings
     * defaults.
     */
    private fun config(block: AppSettings.() -> Unit) { GlobalState.config = AppSettings().apply(block) }

    /**
     * nanoTime keeps names unique, because SMB uploads land in one shared folder that outlives
     * each test.
     */
    private fun session(name: String = "T001_${System.nanoTime()}.csv") =
        tmp.newFile(name).apply { writeText("\"Barcode\",\"Quantity\"\n\"A1\",2\n") }

    /**
     * Only the password varies, so the misconfiguration test can reuse the rest with a wrong one.
     */
    private fun smb(password: String = "epl-pass") = config {
        shareMethod = "SMB"; smbPath = "\\\\127.0.0.1\\stock"; smbUsername = "epl"; smbPassword = password
    }

    /** Points the settings at an FTP server on loopback serving [root]. */
    private fun ftp(root: File, password: String = "ftp-pass") {
        val (server, port) = startFtpServer(root)
        ftp = server
        config {
            shareMethod = "FTP"; ftpHost = "127.0.0.1"; ftpPort = port.toString()
            ftpUser = "ftp"; ftpPassword = password; ftpPath = "/data"
        }
    }

    /** A paired, enabled PC named "PC-1"; returns the socket that upload will connect. */
    private fun pairedPc(enabled: Boolean = true): BluetoothSocket {
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Also called with false to leave the device paired while the adapter is off.
        shadowOf(adapter).setEnabled(enabled)
        val pc = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(pc).setName("PC-1")
        shadowOf(adapter).setBondedDevices(setOf(pc))
        config { shareMethod = "BLUETOOTH"; bluetoothDevice = "PC-1" }
        return pc.createRfcommSocketToServiceRecord(UUID.randomUUID())
    }

    @Test
    fun uploadSendsTheSessionFileBySmbFtpApiAndBluetooth() {
        val file = session()
        smb()
        assertEquals(true, SyncManager.upload(ctx, file).success)
        // An SMB upload lands in StockTake under the share root.
        assertEquals(file.readText(), File("$SHARE_DIR/StockTake/${file.name}").readText())

        val root = tmp.newFolder("ftp")
        File(root, "data").mkdir()
        ftp(root)
        // FTP puts the file in StockTake under the configured /data.
        assertEquals("Uploaded via FTP to /data/StockTake/${file.name}", SyncManager.upload(ctx, file).message)
        assertEquals(file.readText(), File(root, "data/StockTake/${file.name}").readText())

        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            config { shareMethod = "API"; apiBaseUrl = server.url("/v1/").toString(); apiKey = "key-1" }
            assertEquals(true, SyncManager.upload(ctx, file).success)
            val request = server.takeRequest()
            // The base /v1/ plus upload gives /v1/upload. The lookup test below uses /v1 with no
            // trailing slash and still reaches /v1/lookup.
            assertEquals("/v1/upload", request.path)
            assertEquals("key-1", request.getHeader("X-API-Key"))
            val body = request.body.readUtf8()
            // Sent as multipart, with a part named file that carries the file name and its
            // content.
            assert(body.contains("name=\"file\"; filename=\"${file.name}\"") && body.contains(file.readText()))
        }

        val socket = pairedPc()
        // A 0x06 byte queued as the PC's reply makes the upload report success; the Bluetooth
        // failure test uses 0x15 for the error path.
        shadowOf(socket).inputStreamFeeder.write(0x06)
        assertEquals("Transferred to PC via Bluetooth: ${file.name}", SyncManager.upload(ctx, file).message)
        // Read with DataInputStream, so the lengths and the checksum are big-endian ints.
        val packet = DataInputStream(shadowOf(socket).outputStreamSink)
        assertEquals(file.name, String(ByteArray(packet.readInt()).also { packet.readFully(it) }))
        val data = ByteArray(packet.readInt()).also { packet.readFully(it) }
        assertArrayEquals(file.readBytes(), data)
        // The frame is the name length, the name bytes, the data length and the data bytes,
        // followed by the CRC32 of the data cut to an int.
        assertEquals(CRC32().apply { update(data) }.value.toInt(), packet.readInt())
    }

    @Test
    fun downloadLookupFetchesLookupfileBySmbFtpAndApi() {
        File("$SHARE_DIR/Lookup").mkdirs()
        File("$SHARE_DIR/Lookup/Lookupfile.csv").writeText("SMB,1\n")
        // The in folder does not exist yet, so success here also shows that downloadLookup creates
        // parent folders.
        val dest = File(tmp.root, "in/Lookupfile.csv")
        smb()
        assertEquals(true, SyncManager.downloadLookup(ctx, dest).success)
        assertEquals("SMB,1\n", dest.readText())

        val root = tmp.newFolder("ftp")
        File(root, "data/Lookup").mkdirs()
        File(root, "data/Lookup/Lookupfile.csv").writeText("FTP,2\n")
        ftp(root)
        assertEquals("Lookup file downloaded via FTP", SyncManager.downloadLookup(ctx, dest).message)
        // The same dest is overwritten by each method in turn.
        assertEquals("FTP,2\n", dest.readText())

        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("API,3\n"))
            config { shareMethod = "API"; apiBaseUrl = server.url("/v1").toString() }
            assertEquals(true, SyncManager.downloadLookup(ctx, dest).success)
            assertEquals("/v1/lookup", server.takeRequest().path)
            assertEquals("API,3\n", dest.readText())
        }
    }

    @Test
    fun smbPathWithASubFolderUploadsAndDownloadsInIt() {
        // setWritable(true, false) opens the new folder to all users, not only its owner, so the
        // share can write into it.
        val site = File("$SHARE_DIR/Site7").apply { File(this, "Lookup").mkdirs(); setWritable(true, false) }
        File(site, "Lookup/Lookupfile.csv").writeText("SITE,7\n")
        smb()
        // A subfolder after the share name moves both StockTake and Lookup under it.
        GlobalState.config.smbPath = "\\\\127.0.0.1\\stock\\Site7"
        val file = session()
        assertEquals(true, SyncManager.upload(ctx, file).success)
        assertEquals(file.readText(), File(site, "StockTake/${file.name}").readText())
        val dest = File(tmp.root, "Lookupfile.csv")
        assertEquals(true, SyncManager.downloadLookup(ctx, dest).success)
        assertEquals("SITE,7\n", dest.readText())
    }

    @Test
    fun smbMisconfigurationsGiveTheirMessages() {
        val file = session()
        smb(password = "wrong")
        // Each later step breaks one more setting, so the messages show the check order: empty
        // path, then empty username, then path format, then login.
        assertEquals("Login failed — wrong username or password for the network share.", SyncManager.upload(ctx, file).message)
        smb()
        File("$SHARE_DIR/Lookup/Lookupfile.csv").delete()
        // The SMB message names the missing folder with a trailing backslash.
        assert(SyncManager.downloadLookup(ctx, File(tmp.root, "x.csv")).message.startsWith("Lookupfile.csv not found in Lookup\\ folder"))
        GlobalState.config.smbPath = "127.0.0.1"
        assertEquals("Invalid network path. Use \\\\server\\share", SyncManager.upload(ctx, file).message)
        GlobalState.config.smbUsername = ""
        assertEquals("SMB username is not configured", SyncManager.upload(ctx, file).message)
        GlobalState.config.smbPath = ""
        assertEquals("Network path is not configured", SyncManager.downloadLookup(ctx, file).message)
    }

    @Test
    fun ftpMisconfigurationsGiveTheirMessages() {
        val file = session()
        ftp(tmp.newFolder("ftp"), password = "wrong")
        assertEquals("FTP login failed — check username and password", SyncManager.upload(ctx, file).message)
        GlobalState.config.ftpPassword = "ftp-pass"
        val kept = tmp.newFile("Lookupfile.csv").apply { writeText("OLD,1\n") }
        // A missing remote file leaves the existing local file as it was.
        assertEquals("Lookupfile.csv not found at /data/Lookup/Lookupfile.csv", SyncManager.downloadLookup(ctx, kept).message)
        assertEquals("OLD,1\n", kept.readText())
        GlobalState.config.ftpUser = ""
        assertEquals("FTP username is not configured", SyncManager.upload(ctx, file).message)
        GlobalState.config.ftpHost = ""
        // Both host and username are empty here, and the host message wins, so the host is checked
        // first.
        assertEquals("FTP host is not configured", SyncManager.downloadLookup(ctx, file).message)
    }

    @Test
    fun apiErrorsGiveTheirMessages() {
        val file = session()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setResponseCode(404))
            config { shareMethod = "API"; apiBaseUrl = server.url("/").toString() }
            assertEquals("API error 500: Server Error", SyncManager.upload(ctx, file).message)
            assertEquals("API error 404: Client Error", SyncManager.downloadLookup(ctx, File(tmp.root, "x.csv")).message)
        }
        GlobalState.config.apiBaseUrl = ""
        assertEquals("API URL is not configured", SyncManager.upload(ctx, file).message)
    }

    @Test
    fun bluetoothFailuresGiveTheirMessages() {
        val file = session()
        val socket = pairedPc()
        shadowOf(socket).inputStreamFeeder.write(0x15)
        // A NAK reply gives an error message instead of success.
        assert(SyncManager.upload(ctx, file).message.startsWith("PC receiver returned an error (NAK)."))
        GlobalState.config.bluetoothDevice = "Other PC"
        assertEquals("Bluetooth device \"Other PC\" is not paired. Pair via Android Settings → Bluetooth first.",
            SyncManager.upload(ctx, file).message)
        GlobalState.config.bluetoothDevice = ""
        assert(SyncManager.upload(ctx, file).message.startsWith("No Bluetooth device configured"))
        // pairedPc sets device PC-1 again, so only the adapter being off differs.
        pairedPc(enabled = false)
        assertEquals("Bluetooth is turned off — enable it in Android Settings.", SyncManager.upload(ctx, file).message)
    }

    @Test
    fun methodsWithoutUploadAndMissingFilesGiveTheirMessages() {
        config { shareMethod = "EMAIL" }
        assertEquals("Use Android share for LOCAL / EMAIL methods", SyncManager.upload(ctx, session()).message)
        assertEquals("Lookup download not supported for EMAIL", SyncManager.downloadLookup(ctx, File(tmp.root, "x.csv")).message)
        // EMAIL is still set, yet the missing file is reported, so the file check comes before the
        // method check.
        assertEquals("File not found: gone.csv", SyncManager.upload(ctx, File(tmp.root, "gone.csv")).message)
    }

    private companion object {
        /** The folder behind the Samba share, as .ci/samba.sh sets it up. */
        const val SHARE_DIR = "/srv/epl-share"
    }
}
