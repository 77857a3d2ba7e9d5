/*
 * Extracts every entry of the zip at path plus zipname into targetDir. The paths are joined by
 * plain string concatenation, so both path and targetDir need a trailing separator unless empty.
 * Any entry whose canonical path falls outside targetDir aborts the whole extraction. Files
 * already written stay on disk. The method returns true only after all entries are processed; any
 * IOException yields false.
 */
package app.telecom

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipExtractor {
    fun unzip(path: String, zipname: String, targetDir: String): Boolean {
        var zin: ZipInputStream? = null
        try {
            val fin = FileInputStream(path + zipname)
            zin = ZipInputStream(BufferedInputStream(fin))
            var ze: ZipEntry?
            val buffer = ByteArray(1024)
            var count: Int
            while (zin.nextEntry.also { ze = it } != null) {
                // A missing name becomes "", which resolves to targetDir itself and passes the
                // check.
                val fileName = ze?.name ?: ""
                if (!isInsideTarget(targetDir, fileName)) {
                    throw IOException("Entry is outside of the target dir: $fileName")
                }
                if (ze?.isDirectory == true) {
                    File(targetDir + fileName).mkdirs()
                } else {
                    // Parent directories are created because an archive may list a file without a
                    // separate directory entry.
                    File(targetDir + fileName).parentFile?.mkdirs()
                    FileOutputStream(targetDir + fileName).use { fout ->
                        while (zin.read(buffer).also { count = it } != -1) {
                            fout.write(buffer, 0, count)
                        }
                    }
                    zin.closeEntry()
                }
            }
            return true;
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closing the ZipInputStream also closes the buffered and file streams it wraps.
            zin?.close()
        }
        return false
    }

    /**
     * Canonical paths resolve ".." and links. With targetDir "/data/x/" an entry "../y" becomes
     * "/data/y" and is rejected. The appended separator stops "/data/xy" from matching the base
     * "/data/x". An empty targetDir is measured against the current directory.
     */
    private fun isInsideTarget(targetDir: String, fileName: String): Boolean {
        val base = File(targetDir.ifEmpty { "." }).canonicalPath
        val dest = File(targetDir + fileName).canonicalPath
        return dest == base || dest.startsWith(base + File.separator)
    }
}
