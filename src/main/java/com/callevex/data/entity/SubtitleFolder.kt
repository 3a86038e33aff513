/*
 * Plain holder of a subtitle folder path and its subtitle count.
 */
package com.callevex.data.entity

public open class SubtitleFolder {

    var folderPath: String = ""

    var subtitleCount: Int = 1
}
