/*
 * Shows the videos of one folder in a RecyclerView that switches between a grid and a
 * single-column list. newInstance packs the folder path, a from-player flag and a title into
 * arguments. onViewCreated reads them back, reads the stored list mode and sort id from Settings,
 * builds the adapter and applies the layout mode. It then loads the folder's videos through
 * VideoRepository and sets the host toolbar title. Clicking a video opens PlayerActivity on that
 * file, the grid's column count follows orientation and device class, and the adapter's
 * disposables are released when the view is destroyed.
 */
package com.callevex.ui.gallery

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lime.video.player.R
import com.callevex.data.VideoRepository
import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import com.callevex.gallery.GalleryVideoAdapter
import com.callevex.ui.activity.MainView
import com.callevex.ui.activity.PlayerActivity
import com.callevex.util.CastUtils
import java.io.File
import tv.danmaku.ijk.Settings

class VideoGridFragment : Fragment() {

    lateinit var settings: Settings
    private var listener: MainView? = null
    private val folderLoader = VideoRepository()

    lateinit var videoAdapter: GalleryVideoAdapter
    lateinit var layoutManager: RecyclerView.LayoutManager
    lateinit var itemDecoration: RecyclerView.ItemDecoration
    private var gridMode= true
    /**
     * Picks columns by device class and orientation: phones get 2 in portrait and 3 in landscape,
     * other devices get 3 and 4, and with no activity the count stays 2. The count is applied only
     * while the current manager is a GridLayoutManager, so list mode ignores it.
     */
    fun updateSpanCount(orientation: Int) {
        var spanCount = 2
        if(activity!=null){
            if (resources.getBoolean(R.bool.isPhone)) {
                spanCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    3
                } else {
                    2
                }
            } else {
                spanCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    4
                } else {
                    3
                }
            }
        }
        if (layoutManager is GridLayoutManager) {
            (layoutManager as GridLayoutManager).spanCount = spanCount
            requireView().findViewById<RecyclerView>(R.id.galleryView)
                .layoutManager = layoutManager
        }
    }

    fun setListMode(mode: Boolean) {
        // The parameter means list mode, so it is inverted. setListMode(true) leaves gridMode
        // false and installs a LinearLayoutManager, while false builds a 2-column grid that
        // updateSpanCount then corrects.
        gridMode = mode == false
        if(gridMode){
            layoutManager = GridLayoutManager(activity, 2)
            updateSpanCount(activity!!.resources.configuration.orientation)
        }else{
            layoutManager = LinearLayoutManager(activity)
        }
        requireView().findViewById<RecyclerView>(R.id.galleryView).layoutManager =
            layoutManager

        // The adapter is told the same mode and set again so its items are bound anew for the new
        // layout.
        videoAdapter.setGridMode(mode == false)
        requireView().findViewById<RecyclerView>(R.id.galleryView).adapter =
            videoAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement MainView, or this cast throws.
        listener = context as MainView
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the column count matched to the new orientation when the activity is not
        // recreated.
        updateSpanCount(newConfig.orientation)
    }

    /** The system calls this to get the fragment's layout. */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout so we can initialize the UI.
        return inflater.inflate(R.layout.fragment_videogrid, null)
    }

    /** The system calls this when the fragment's view is being destroyed. */
    override fun onDestroyView() {
        super.onDestroyView()
        videoAdapter.releaseDisposables()
    }

    /** The system calls this when the fragment is being detached. */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /** The system calls this when the fragment's view has been created. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settings = Settings(activity)
        // A stored value of 0 means grid, so 0 gives gridMode true and then setListMode(false).
        gridMode =  settings.getGalleryListMode()==0
        videoAdapter = GalleryVideoAdapter(requireActivity())
        itemDecoration = GridSpacingDecoration(CastUtils.dpToPx(activity, 20))
        setListMode(gridMode == false)

        videoAdapter.listener = object : GalleryVideoAdapter.OnVideoClickListener {
            /** The user clicked on a video item. */
            override fun onVideoClick(item: GalleryVideoItem, anchor: View) {
                // The from-player flag from newInstance is forwarded to the player along with a
                // file Uri built from the item's path.
                val fromPlayer = arguments?.getBoolean(fromPlayerKey)
                PlayerActivity.launch(
                    activity,
                    Uri.fromFile(File(item.uri)),
                    fromPlayer!!
                )
            }
        }
        // Videos load only when arguments exist, using the folder path from them and the sort id
        // from settings.
        arguments?.let {
            val dir = GalleryDir()
            dir.folderFilePath = it.getString(pathKey)
            videoAdapter.setVideos(
                folderLoader.getGalleryVideos(
                    settings.getFoldersSortId(),
                    dir
                )
            )
        }
        if (activity != null) {
            listener?.setToolbarTitle(true,  arguments?.getString(titleKey) ?: "")
        }
    }

    companion object {
        private val pathKey = "ARG_PATH"
        private val fromPlayerKey = "ARG_FROM_PLAYER"
        private val titleKey = "ARG_TITLE"

        /** Creates a fragment listing the videos of the given folder. */
        fun newInstance(folderPath: String, fromPlayer: Boolean, title: String?): VideoGridFragment {
            val f = VideoGridFragment()
            val args = Bundle()
            args.putString(pathKey, folderPath)
            args.putBoolean(fromPlayerKey, fromPlayer)
            args.putString(titleKey, title)
            f.arguments = args
            return f
        }
    }

    /** Adds vertical spacing above each item. */
    class GridSpacingDecoration(
        /** Vertical spacing in pixels. */
        private val spacing: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Each item gets the same top inset, and the other sides keep whatever the base class
            // set.
            outRect.top = spacing
        }
    }
}
