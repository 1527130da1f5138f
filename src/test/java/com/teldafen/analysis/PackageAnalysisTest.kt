/*
 * Checks the plug-in end to end on a real Gradle project. It confirms that applying the plug-in by
 * id registers a transform that follows the extension. It also checks the JSON the transform
 * writes for two jars and two class folders.
 */
package com.teldafen.analysis

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PackageAnalysisTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun appliedByIdRegistersTransformWithExtension() {
        val project = androidProject(File(dir, "app"))
        // The flag is set after the transform is registered, so the assertion holds only if the
        // transform reads the extension when asked.
        project.extensions.getByType(PackageAnalysisExtension::class.java).isIncremental = true
        assertEquals(true, analysisTransform(project).isIncremental)
    }

    @Test
    fun transformWritesJarsThenProjectNode() {
        val jar = File(dir, "lib.jar")
        ZipOutputStream(jar.outputStream()).use {
            it.putNextEntry(ZipEntry("com/demo/A.class"))
            it.write(ByteArray(7))
            // A non-class entry, which the expected output leaves out.
            it.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
        }
        // An identical copy passed as a second jar, although the expected JSON still holds only
        // one node, lib.jar.
        val outJar = jar.copyTo(File(dir, "out.jar"))
        // The expected class name drops the leading debug/12 folders but keeps the deeper v12 one,
        // giving com/demo/v12/Util.class.
        val classes = File(dir, "classes/debug/12/com/demo/v12")
        classes.mkdirs()
        File(classes, "Util.class").writeBytes(ByteArray(5))
        // Only the folder 3 lies between release and the class, and the expected name comes out as
        // just B.class.
        File(dir, "release/3/B.class").apply { parentFile.mkdirs() }.writeBytes(ByteArray(2))

        val json = analyse(androidProject(File(dir, "app")), listOf(jar, outJar, File(dir, "classes"), File(dir, "release")))
        val nodes = JsonParser.parseString(json.readText()).asJsonObject["classMapNodes"].asJsonArray

        // The jar node's size is the jar file's length, not the sum of its class sizes. The
        // Project node comes last, with size 0 and no scopes field.
        assertEquals(
            """[{"modelName":"lib.jar","size":${jar.length()},"scopes":"[EXTERNAL_LIBRARIES]","classNodeList":[{"className":"com/demo/A.class","size":7}]},""" +
                """{"modelName":"Project","size":0,"classNodeList":[{"className":"com/demo/v12/Util.class","size":5},{"className":"B.class","size":2}]}]""",
            nodes.toString()
        )
    }
}
