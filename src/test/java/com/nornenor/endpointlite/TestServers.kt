package com.nornenor.endpointlite

import androidx.core.content.FileProvider
import java.io.File
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

/** Starts an FTP server on 127.0.0.1 with user ftp/ftp-pass at [root]; returns it and its port. */
fun startFtpServer(root: File): Pair<FtpServer, Int> {
    val listener = ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener()
    val users = PropertiesUserManagerFactory().createUserManager()
    users.save(BaseUser().apply {
        name = "ftp"; password = "ftp-pass"; homeDirectory = root.path; authorities = listOf(WritePermission())
    })
    val server = FtpServerFactory().apply { addListener("default", listener); userManager = users }.createServer()
    server.start()
    return server to listener.port
}

/** FileProvider caches each authority's roots statically, across tests whose files dirs differ. */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
