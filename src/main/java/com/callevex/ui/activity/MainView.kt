/*
 * Callbacks the host activity supplies for folder picks, the loading state, load completion and
 * the toolbar title.
 */
package com.callevex.ui.activity

interface MainView {
    fun onFolderSelected(path: String?, navTitle: String?)

    fun setLoading(progress: Boolean)

    fun onLoadFinished()

    fun setToolbarTitle(needRoot: Boolean, title: String?)
}
