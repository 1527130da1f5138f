/*
 * Stands in for the Android build, which needs an Android SDK that this machine lacks: it makes a real
 * Gradle project, applies the Android plug-in and this one by their ids, and hands the registered
 * transform its referenced inputs as the Android plug-in would.
 */
package com.teldafen.analysis

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/** A jar or a class folder, named by its file name, as the Android plug-in hands it to a transform. */
class Content(private val file: File) : JarInput, DirectoryInput {
    /**
     * The input's name is the file name, so a jar at any path named lib.jar shows up as the node
     * "lib.jar" in the output.
     */
    override fun getName() = file.name
    override fun getFile() = file
    /**
     * Each input declares that it holds class files only.
     */
    override fun getContentTypes() = TransformManager.CONTENT_CLASS
    /**
     * A folder counts as the project's own classes and a file counts as an external library, so
     * the jar node in the JSON carries the scope text [EXTERNAL_LIBRARIES].
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> =
        mutableSetOf(if (file.isDirectory) QualifiedContent.Scope.PROJECT else QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    /**
     * Every input reports itself as unchanged and gives an empty map of changed files.
     */
    override fun getStatus() = Status.NOTCHANGED
    override fun getChangedFiles() = mutableMapOf<File, Status>()
}

/**
 * The Android plug-in must be applied first, because this plug-in's apply looks up AppExtension
 * and fails without it.
 */
fun androidProject(dir: File): Project = ProjectBuilder.builder().withProjectDir(dir).build().also {
    it.pluginManager.apply("com.android.application")
    it.pluginManager.apply("com.teldafen.analysis")
}

/**
 * single throws unless exactly one PackageAnalysisTransform is registered, so applying the plug-in
 * twice would also fail here.
 */
fun analysisTransform(project: Project) =
    project.extensions.getByType(AppExtension::class.java).transforms.single { it is PackageAnalysisTransform }

/** Runs the transform over the given jars and class folders and returns the classMaps.json it wrote. */
fun analyse(project: Project, files: List<File>): File {
    val input = object : TransformInput {
        // Inputs are sorted with isFile and isDirectory, so a path that does not exist lands in
        // neither list and is dropped without error.
        override fun getJarInputs() = files.filter { it.isFile }.map(::Content)
        override fun getDirectoryInputs() = files.filter { it.isDirectory }.map(::Content)
    }
    // The invocation gets no context and carries the files only as referenced inputs, so it gives
    // no output provider for the transform to write to.
    analysisTransform(project).transform(TransformInvocationBuilder(null).addReferencedInputs(listOf(input)).build())
    // Only the expected path is built here; nothing checks that the transform created the file.
    return File(project.buildDir, "outputs/analysis/classMaps.json")
}

/** Arguments: the project folder, then any number of jars and class folders. */
fun main(args: Array<String>) {
    // Paths are made absolute against the working directory, so relative arguments work.
    val project = androidProject(File(args[0]).absoluteFile)
    // Prints the location of the JSON, not its contents.
    println(analyse(project, args.drop(1).map { File(it).absoluteFile }))
    // Gradle leaves a non-daemon thread running
    exitProcess(0)
}
