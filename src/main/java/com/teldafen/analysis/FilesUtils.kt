/*
 * Provides file helpers for the analysis: recursive delete, saving a jar as a zip, listing the
 * class entries of a zip without unpacking it, and writing text. A jar is already in zip format,
 * so fileToZip only copies it, overwriting any existing target, and never reads its format
 * argument.
 */
package com.teldafen.analysis

import java.io.File
import java.util.zip.ZipFile

object FilesUtils {

    fun deleteFile(file: File) {
        file.deleteRecursively()
    }

    /**
     * 把 sourcePath 的文件存为 zipPath；jar 本身已是 format（zip）格式，复制即可
     */
    fun fileToZip(sourcePath: String, zipPath: String, format: String) {
        File(sourcePath).copyTo(File(zipPath), true)
    }

    /**
     * 不解压，逐个读出 zip 中的 class 条目及其大小
     */
    fun virtualZipToClass(zipPath: String, action: (String, Long) -> Unit) {
        // Each callback gets the entry's path inside the archive and its uncompressed size.
        // Entries such as a manifest are skipped, and the zip is closed even if the callback
        // throws.
        ZipFile(zipPath).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }.forEach { action(it.name, it.size) }
        }
    }

    fun writeFile(file: File, text: String) {
        file.writeText(text)
    }
}
