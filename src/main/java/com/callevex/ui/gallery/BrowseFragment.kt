/*
 * Lists media folders in a RecyclerView, as a grid or a list, and passes clicked folders to the
 * host activity through MainView. onViewCreated creates the settings and the adapter and applies
 * the saved layout mode. When the arguments ask for it, onViewCreated also starts a scan.
 * loadFolders first shows the folders that folderSorter returns for the chosen sort id. It then
 * runs GalleryScanner on the io scheduler, adds each folder it finds to the adapter, and reloads
 * the list when the scan completes. isRefreshing and the host's loading indicator mark a running
 * scan, so a pull to refresh cannot start a second one; scan subscriptions are held in a
 * CompositeDisposable that is disposed together with the view.
 */
package com.callevex.ui.gallery

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lime.video.player.R
import com.callevex.data.GalleryScanner
import com.callevex.data.VideoRepository
import com.callevex.gallery.GalleryFolderAdapter
import com.callevex.ui.activity.MainView
import com.callevex.util.CastUtils
import com.callevex.util.FileUtils
import java.io.File
import tv.danmaku.ijk.Settings

/**
 * 文件夹浏览页面
 */
class BrowseFragment : Fragment() {

    /**
     * Set in onAttach from the host context and cleared in onDetach, so every use goes through ?.
     * or a null check.
     */
    var listener: MainView? = null
        private set
    /**
     * onViewCreated replaces this with a new instance because onDestroyView disposes it, and a
     * disposed CompositeDisposable immediately disposes anything added to it later.
     */
    private var disposables = CompositeDisposable()
    lateinit var folderAdapter: GalleryFolderAdapter
    lateinit var galleryLayoutManager: RecyclerView.LayoutManager
    lateinit var itemDecoration: RecyclerView.ItemDecoration
    val folderSorter = VideoRepository()
    lateinit var settings: Settings
    /**
     * 列表显示还是网格(封面)
     */
    private var gridMode: Boolean = true
    /**
     * 正在刷新
     */
    var isRefreshing: Boolean = false


    /**
     * Only acts when the current layout manager is a grid: it uses 4 columns in landscape and 3
     * otherwise, so turning the device from portrait to landscape goes from 3 to 4 columns. In
     * list mode it does nothing.
     */
    fun setSpanCount(orientation: Int) {
        if (galleryLayoutManager is GridLayoutManager) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                (galleryLayoutManager as GridLayoutManager).spanCount = 4
            } else {
                (galleryLayoutManager as GridLayoutManager).spanCount = 3
            }
            requireView().findViewById<RecyclerView>(R.id.galleryView).layoutManager =
                    galleryLayoutManager
        }
    }


    /**
     * Builds a fresh layout manager for the mode, binds the adapter and installs the
     * pull-to-refresh listener. It needs the view to exist, because requireView throws otherwise,
     * and it needs folderAdapter to be initialized first.
     */
    fun setGalleryMode(listMode: Boolean) {
        gridMode = !listMode
        if (gridMode) {
            // The initial span of 2 is replaced at once by setSpanCount, which sets 3 or 4 from
            // the current orientation.
            galleryLayoutManager = GridLayoutManager(activity, 2)
            val res = activity!!.resources

            setSpanCount(res.configuration.orientation)
        } else {
            galleryLayoutManager = LinearLayoutManager(activity)
        }
        requireView().findViewById<RecyclerView>(R.id.galleryView).layoutManager =
                galleryLayoutManager
        folderAdapter.setGridMode(!listMode)
        requireView().findViewById<RecyclerView>(R.id.galleryView).adapter =
                folderAdapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
            .setOnRefreshListener {
                // The swipe spinner is dismissed at once; progress is shown through the host's
                // setLoading instead.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
                    .isRefreshing = false
                // A pull while a scan is running is ignored instead of starting a second, parallel
                // scan.
                if (!isRefreshing) {
                    loadFolders(true)
                }
            }
    }

    /**
     * 刷新文件夹列表
     */
    fun loadFolders(refreshDb: Boolean) {
        // Shows the stored folder list right away; when refreshDb is false, this is all that
        // happens.
        folderAdapter.setFolders(folderSorter.getGalleryDirs(settings.foldersSortId))
        if (refreshDb) {
            isRefreshing = true
            listener?.setLoading(true)
            val scanner = GalleryScanner()
            // Scanning runs on the io scheduler and results arrive on the main thread, so adapter
            // updates happen on the UI thread. The subscription is added to disposables, so
            // onDestroyView cancels it.
            disposables.add(scanner.scan(
                    settings.ignoreNoMedia, Environment.getExternalStorageDirectory(), File(FileUtils.getStoragePath(activity, true)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                // a failed scan ends the refresh too, so the next one can start
                .doOnError { isRefreshing = false; listener?.setLoading(false) }
                .subscribe({ dir -> folderAdapter.addFolder(dir) }, StackTraceConsumer) {
                    isRefreshing = false
                    listener?.setLoading(false)
                    // The folders added one by one during the scan are replaced by a fresh read
                    // from folderSorter in the chosen sort order.
                    folderAdapter.setFolders(folderSorter.getGalleryDirs(settings.foldersSortId))
                    listener?.onLoadFinished()
                })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement MainView.
        listener = context as MainView
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the column count on rotation without recreating the fragment; in list mode
        // nothing changes.
        setSpanCount(newConfig.orientation)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_foldergrid, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a running scan so that its callbacks do not touch views that no longer exist.
        disposables.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settings = Settings(activity)
        isRefreshing = false
        // A galleryListMode of 0 means grid; any other value means list.
        gridMode = settings.galleryListMode == 0
        disposables = CompositeDisposable()
        folderAdapter = GalleryFolderAdapter(requireActivity())
        itemDecoration = SpaceItemDecoration(CastUtils.dpToPx(activity, 20))
        // Order matters here: folderAdapter must exist before setGalleryMode, which sets its mode
        // and binds it.
        setGalleryMode(!gridMode)
        folderAdapter.listener = GalleryFolderAdapter.OnFolderClickListener { folder ->
            if (listener != null) {
                listener!!.onFolderSelected(folder.folderFilePath, folder.title)
            }
        }

        val args = arguments
        if (args != null) {
            // Rescans storage only when the fragment was created with newInstance(true); without
            // arguments, no folders are loaded at all.
            loadFolders(args.getBoolean(argNeedScanKey))
        }

        val act = activity
        if (act != null && listener != null) {
            val title = act.getString(R.string.local_files)
            listener!!.setToolbarTitle(false, title)
        }
    }

    /**
     * 文件夹分割线样式
     */
    class SpaceItemDecoration(private val topSpacing: Int) : RecyclerView.ItemDecoration() {

        /**
         * Adds topSpacing pixels above every item, the first one included; the other sides stay as
         * the base call leaves them.
         */
        override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.top = topSpacing
        }
    }

    companion object {

        private val argNeedScanKey = "ARG_NEED_SCAN"


        fun getNeedScanKey(): String {
            return argNeedScanKey
        }

        /**
         * onViewCreated reads this flag back to decide whether loadFolders rescans storage.
         */
        fun newInstance(needScan: Boolean): BrowseFragment {

            val args = Bundle()
            args.putBoolean(getNeedScanKey(), needScan)
            val fragment = BrowseFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Prints scan errors; loadFolders ends the refresh before this runs.
     */
    private object StackTraceConsumer : Consumer<Throwable> {
        /**
         * Passing an error consumer to subscribe keeps a failed scan from raising RxJava's
         * OnErrorNotImplementedException.
         */
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
