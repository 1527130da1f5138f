/*
 * Measures the size of every class the Android build references and writes the result as JSON. The
 * transform consumes no inputs and only reads referenced ones. Each jar not excluded by name is
 * copied into a temporary zip whose entries form one ClassMapNode. Class files from all directory
 * inputs go into a single "Project" node appended last, collected through the shared filesList
 * field that transform clears before each walk. Gson writes the nodes to
 * build/outputs/analysis/classMaps.json, and the temporary zip folder is removed afterwards.
 */
package com.teldafen.analysis

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import com.google.gson.Gson
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File

class PackageAnalysisTransform(val project: Project, val extension: PackageAnalysisExtension, androidPlugin: Plugin<Any>?) : Transform() {

    override fun getName(): String {
        return "PackageAnalysisTransform"
    }

    //过滤不处理的jar包
    private val notHandlerJars = mutableListOf<String>()

    init {
        // Entries are matched against jar input names as prefixes in transform; a matching jar is
        // left out of classMaps entirely.
        notHandlerJars.add("out.jar")
    }

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    override fun isIncremental(): Boolean {
        return extension.isIncremental
    }

    /**
     * Empty scopes mean this transform consumes nothing, so it never has to copy inputs to
     * outputs; the full project is only read as referenced input below.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return TransformManager.EMPTY_SCOPES
    }

    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    /**
     * 统计引用输入中各 jar 包与工程目录下 class 文件的大小，输出到 outputs/analysis/classMaps.json
     */
    override fun transform(transformInvocation: TransformInvocation?) {
        BeautyLog.log(getName(), true)
        // Paired with the nanoTime read at the end to log the elapsed milliseconds.
        val start = System.nanoTime()

        super.transform(transformInvocation)
        val buildDir = project.buildDir

        val classMaps = ClassMaps()

        val analysisDir = File(buildDir, "analysis")
        if (analysisDir.exists()) {
            analysisDir.delete()
        }
        analysisDir.mkdirs()

        val zipFile = File(analysisDir, "zip")
        if (zipFile.exists()) {
            FilesUtils.deleteFile(zipFile)
        }
        zipFile.mkdirs()

        // With a null invocation nothing is iterated, and the JSON still holds the empty Project
        // node.
        val inputs = transformInvocation?.referencedInputs

        val projectClassMapNode = ClassMapNode()
        projectClassMapNode.modelName = "Project"

        inputs?.forEach {
            it.jarInputs.forEach { jarInput ->
                val classMapNode = ClassMapNode()
                classMapNode.modelName = jarInput.name
                classMapNode.size = jarInput.file.length()
                classMapNode.scopes = jarInput.scopes.toString()

                var needHandler = true

                // Any matching prefix disables handling, and later non-matches never re-enable it.
                notHandlerJars.forEach {
                    if (jarInput.name.startsWith(it)) {
                        needHandler = false
                    }
                }
                if (needHandler) {

                    // The jar is copied to a temporary .zip under build/analysis/zip so its
                    // entries can be listed with their sizes; the copy is deleted right after.
                    val dest = File(zipFile, jarInput.file.nameWithoutExtension + ".zip")
                    FilesUtils.fileToZip(jarInput.file.absolutePath, dest.absolutePath, "zip")

                    FilesUtils.virtualZipToClass(dest.absolutePath) { name, size ->
                        val classNode = ClassNode()
                        classNode.size = size
                        classNode.className = name
                        classMapNode.classNodeList.add(classNode)
                    }
                    FilesUtils.deleteFile(dest)

                    classMaps.classMapNodes.add(classMapNode)
                }
            }

            it.directoryInputs.forEach { directoryInput ->
                filesList.clear()
                getAllFiles(directoryInput.file)
                // 去掉路径开头的一到两位数字目录，如 "12/"
                val regex = "^\\d{1,2}/".toRegex()

                filesList.forEach { file ->
                    val classNode = ClassNode()
                    classNode.size = file.length()
                    var className: String = file.absolutePath
                    // Keeps the path after the last build-type folder, e.g.
                    // ".../debug/12/com/a/B.class" becomes "12/com/a/B.class"; paths with neither
                    // folder keep their absolute form.
                    when {
                        file.absolutePath.contains("/debug/") -> {
                            className = className.substringAfterLast("/debug/")
                        }
                        file.absolutePath.contains("/release/") -> {
                            className = className.substringAfterLast("/release/")
                        }
                        else -> {
                            print("error: ${file.absolutePath}")
                        }
                    }
                    // Drops a leading one- or two-digit folder, turning "12/com/a/B.class" into
                    // "com/a/B.class"; "123/..." does not match and stays as it is.
                    regex.find(className)?.let {
                        className = className.replaceFirst(it.value, "")
                    }

                    classNode.className = className
                    projectClassMapNode.classNodeList.add(classNode)
                }
            }
        }
        // Added after all inputs, so the Project node is always the last entry.
        classMaps.classMapNodes.add(projectClassMapNode)

        println("classMaps size:" + classMaps.classMapNodes.size)
        val jsonDir = File(buildDir.absolutePath + File.separator + "outputs" + File.separator + "analysis")
        if (!jsonDir.exists()) {
            jsonDir.mkdirs()
        }
        val cJsonFile = File(jsonDir, "classMaps.json")
        val json = Gson().toJson(classMaps)
        FilesUtils.writeFile(cJsonFile, json)
        println("classMaps.json create success")

        if (zipFile.exists()) {
            FilesUtils.deleteFile(zipFile)
        }

        // The nanoTime difference divided by 1E6 gives milliseconds, e.g. 2,500,000 ns logs 2.5
        // ms.
        BeautyLog.log("transform " + name + " 耗时: " + (System.nanoTime() - start) / 1E6f + " ms")
        BeautyLog.log(name, false)
    }

    private val filesList = mutableListOf<File>()

    /**
     * Depth-first walk that adds only regular files; a directory whose listFiles returns null is
     * skipped.
     */
    private fun getAllFiles(file: File) {
        if (file.isFile) {
            filesList.add(file)
        } else {
            file.listFiles()?.forEach {
                getAllFiles(it)
            }
        }
    }

}
