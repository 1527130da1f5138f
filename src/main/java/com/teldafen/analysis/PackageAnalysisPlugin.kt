/*
 * Registers the analysis as an Android build transform and gives it the project, the
 * packageAnalysis extension and the Android application plug-in, or null if that plug-in is
 * missing. Apply it after com.android.application, because getByType fails when there is no
 * AppExtension.
 */
package com.teldafen.analysis

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class PackageAnalysisPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("packageAnalysis", PackageAnalysisExtension::class.java)
        @Suppress("UNCHECKED_CAST")
        val androidPlugin = project.plugins.findPlugin("com.android.application") as Plugin<Any>?
        project.extensions.getByType(AppExtension::class.java)
            .registerTransform(PackageAnalysisTransform(project, extension, androidPlugin))
    }
}
