/*
 * Copies a klib zip archive into a new one while dropping compiler IR entries and native object
 * payloads, and computes hex file digests. The copy walks every source entry, asks
 * shouldDropFromMetadataOnlySibling whether to skip it, and rewrites kept entries with only their
 * name and timestamp. That filter normalizes backslashes to slashes, then checks the IR subtree
 * first and native archive or object suffixes second. The digest helpers stream a file through
 * MessageDigest and hex-encode the result.
 */
package org.jetbrains.compose.ohos

import java.io.BufferedOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Copies [sourceKlib] to [destinationKlib], leaving out IR and native payload entries. */
fun stripSkikoKlibToMetadataOnlySibling(sourceKlib: File, destinationKlib: File) {
    // Throws IllegalArgumentException for a missing source or a directory, before the destination
    // is touched.
    require(sourceKlib.isFile) { "Source klib does not exist: $sourceKlib" }
    destinationKlib.parentFile?.mkdirs()
    if (destinationKlib.exists()) destinationKlib.delete()

    ZipFile(sourceKlib).use { zip ->
        ZipOutputStream(BufferedOutputStream(destinationKlib.outputStream(), DEFAULT_BUFFER_SIZE)).use { out ->
            for (entry in zip.entries()) {
                if (shouldDropFromMetadataOnlySibling(entry.name)) continue
                // Only name and timestamp are carried over, so ZipOutputStream recomputes size,
                // CRC and compressed size for the re-deflated data instead of using the source's
                // values.
                val newEntry = ZipEntry(entry.name).apply { time = entry.time }
                out.putNextEntry(newEntry)
                // Directory entries are written with no data.
                if (!entry.isDirectory) {
                    zip.getInputStream(entry).use { input -> input.copyTo(out) }
                }
                out.closeEntry()
            }
        }
    }
}

/** Alias of [stripSkikoKlibToMetadataOnlySibling]. */
fun stripSkikoKlibNativeLibs(sourceKlib: File, destinationKlib: File) =
    stripSkikoKlibToMetadataOnlySibling(sourceKlib, destinationKlib)

fun shouldDropFromMetadataOnlySibling(entryName: String): Boolean {
    // Backslash paths are normalized, so "default\ir\bodies.knb" becomes "default/ir/bodies.knb"
    // and is dropped.
    val normalized = entryName.replace('\\', '/')
    if (isIrPayloadEntry(normalized)) return true
    return shouldDropNativePayload(normalized)
}

fun isIrPayloadEntry(entryName: String): Boolean {
    val normalized = entryName.replace('\\', '/')
    // Matches the IR directory entry with or without its trailing slash, plus everything under it;
    // "default/irx" is kept because the prefix check needs the slash.
    return normalized == "default/ir" ||
        normalized == "default/ir/" ||
        normalized.startsWith("default/ir/")
}

fun shouldDropNativePayload(entryName: String): Boolean {
    val normalized = entryName.replace('\\', '/')
    // Directory entries are always kept here, so only the files inside matching folders are
    // removed.
    if (normalized.endsWith("/")) return false
    // Example: "default/included/libfoo.a" is dropped, while "default/included/foo.h" is kept.
    if (normalized.contains("/included/") &&
        (normalized.endsWith(".a") || normalized.endsWith(".o") || normalized.endsWith(".bc"))
    ) {
        return true
    }
    // Both segments must appear anywhere in the path, in any order:
    // "default/targets/ohos_arm64/native/skiko.bc" is dropped.
    if (normalized.contains("/targets/") &&
        normalized.contains("/native/") &&
        (normalized.endsWith(".o") || normalized.endsWith(".bc") || normalized.endsWith(".a"))
    ) {
        return true
    }
    return false
}

fun File.sha256Hex(): String = digestHex(this, "SHA-256")

fun File.sha1Hex(): String = digestHex(this, "SHA-1")

fun File.md5Hex(): String = digestHex(this, "MD5")

fun File.sha512Hex(): String = digestHex(this, "SHA-512")

private fun digestHex(file: File, algorithm: String): String {
    // An unknown algorithm name makes getInstance throw NoSuchAlgorithmException.
    val digest = MessageDigest.getInstance(algorithm)
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, so SHA-256 yields 64 characters and MD5 yields
    // 32.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}
