/*
 * Holds the packageAnalysis settings; isIncremental starts as false.
 */
package com.teldafen.analysis

open class PackageAnalysisExtension {
    var isIncremental = false
}
