/*
 * Holds the report written to classMaps.json, with one node per jar or for the project's classes,
 * each listing its classes and their byte sizes.
 */
package com.teldafen.analysis

class ClassMaps {
    val classMapNodes = mutableListOf<ClassMapNode>()
}

class ClassMapNode {
    var modelName: String? = null
    var size = 0L
    var scopes: String? = null
    val classNodeList = mutableListOf<ClassNode>()
}

class ClassNode {
    var className: String? = null
    var size = 0L
}
