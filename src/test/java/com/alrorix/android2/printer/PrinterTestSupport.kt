package com.alrorix.android2.printer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** A LAN printer on 127.0.0.1: keeps the bytes of each connection once it closes; answers no status query (EOF). */
class FakePrinter : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port = server.localPort
    val received = CopyOnWriteArrayList<ByteArray>()
    val acceptedAt = CopyOnWriteArrayList<Long>()
    val closedAt = CopyOnWriteArrayList<Long>()

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (e: IOException) { break }
                acceptedAt += System.currentTimeMillis()
                thread(isDaemon = true) { s.use { it.shutdownOutput(); received += it.getInputStream().readBytes(); closedAt += System.currentTimeMillis() } }
            }
        }
    }

    override fun close() = server.close()

    companion object {
        /** A port nothing listens on: connecting is refused. */
        fun refusedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    }
}

/** A LAN printer on 127.0.0.1 that answers each DLE EOT n with replies[n], or not at all, and keeps the connection open. */
class StatusPrinter(private val replies: Map<Int, Int>) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) {
                    s.use {
                        val input = it.getInputStream().buffered()
                        var last = 0
                        while (true) {
                            val b = input.read().takeIf { b -> b >= 0 } ?: break
                            if (last == 0x1004) replies[b]?.let { reply -> it.getOutputStream().write(reply) }
                            last = (last shl 8 or b) and 0xFFFF
                        }
                    }
                }
            }
        }
    }

    override fun close() = server.close()
}

/** A black w x h PNG as Base64, as the producers upload images (TYPE_INT_ARGB: a transparent one). */
fun png(w: Int, h: Int, type: Int = BufferedImage.TYPE_INT_RGB): String = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, type), "png", it) }
    .let { Base64.getEncoder().encodeToString(it.toByteArray()) }

fun ByteArray.find(vararg pattern: Int, from: Int = 0): Int =
    (from..size - pattern.size).firstOrNull { i -> pattern.indices.all { this[i + it] == pattern[it].toByte() } } ?: -1

fun ByteArray.has(vararg pattern: Int) = find(*pattern) >= 0

/** Width in bytes and height in dots of the first ESC/POS raster (GS v 0) in the bytes. */
fun ByteArray.raster(from: Int = 0): Pair<Int, Int>? {
    val i = find(0x1D, 0x76, 0x30, 0x00, from = from).takeIf { it >= 0 } ?: return null
    val u = { k: Int -> this[i + k].toInt() and 0xFF }
    return (u(4) or (u(5) shl 8)) to (u(6) or (u(7) shl 8))
}

fun ByteArray.text() = String(this, Charsets.ISO_8859_1)
