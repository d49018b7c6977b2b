/*
 * Shows each remote room member's video either in a grid or in a conference view, where one
 * presenter fills a large frame and the other members sit in a horizontal strip of small watcher
 * frames. Adding or removing a member first updates the activity-scoped RoomViewModel's member
 * list, then inflates or removes a host FrameLayout and attaches or detaches a VideoSinkFragment
 * inside it. Both are recorded per member id. Presenter changes and layout switches move the
 * existing frames between containers instead of recreating fragments, finding frames again through
 * their recorded view ids. onActivityCreated must run before any public method, because the
 * lateinit views and viewModel are assigned there.
 */
package com.lanrovik.kaitomm.care.ui.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.RoomMemberModel
import org.webrtc.SurfaceViewRenderer
import timber.log.Timber

class RoomDisplayFragment : Fragment() {

    /**
     * Maps a member id to the generated view id of that member's host FrameLayout. Frames are
     * found again with findViewById through this map, and its key count decides the grid
     * orientation.
     */
    private val frameIds: HashMap<String, Int> = HashMap()
    /**
     * Maps a member id to the VideoSinkFragment attached in that member's frame. Entries are added
     * in addVideoSink and dropped in removeVideoSink, and they give access to each member's header
     * and remoteSurfaceRenderer.
     */
    private val hashVideoRemote: HashMap<String, VideoSinkFragment> = HashMap()

    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity. It holds the members, the current presenter and displayLayout.
     */
    private lateinit var viewModel: RoomViewModel
    private lateinit var presenterLayout: FrameLayout
    private lateinit var watcherListLayout: LinearLayout
    private lateinit var gridLayout: GridLayout
    private lateinit var conferenceLayout: View
    /**
     * Wraps the watcher strip and is shown only while there are two or more members.
     */
    private lateinit var scrollView: HorizontalScrollView

    companion object {
        fun newInstance(
        ): RoomDisplayFragment {
            return RoomDisplayFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_room_display, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(RoomViewModel::class.java)

        // If view were null here, none of the lateinit views would be set, and any later use of
        // them throws UninitializedPropertyAccessException.
        view?.let { view ->
            presenterLayout = view.findViewById(R.id.layout_presenter)
            watcherListLayout = view.findViewById(R.id.layout_member_list)
            scrollView = view.findViewById(R.id.layout_scroll_view)
            gridLayout = view.findViewById(R.id.layout_display_grid)
            conferenceLayout = view.findViewById(R.id.layout_display_conference)
        }
    }

    /**
     * The member is registered in the view model before its view is built, because
     * updateWatcherList and updateGridOrientation read viewModel.members when setting headers and
     * visibility.
     */
    fun addMemberVideo(member: RoomMemberModel) {
        Timber.i("[RoomDisplay] add new member, id: ${member.id}, robotId: ${member.robotId}")
        viewModel.addRoomMember(member)
        Timber.i("[RoomDisplay] member size: ${viewModel.members.size}")
        addVideoRemote(member)
    }

    /**
     * The view model is updated first so that, when the presenter leaves, assignNewPresenter
     * chooses among the remaining members only.
     */
    fun removeMemberVideo(member: RoomMemberModel) {
        Timber.i("[RoomDisplay] remove member, id: ${member.id}, robotId: ${member.robotId}")
        viewModel.removeRoomMember(member)
        Timber.i("[RoomDisplay] member remain: ${viewModel.members.size}")
        removeVideoRemote(member)


    }

    /**
     * Orientation follows the number of recorded frames. For example, 3 frames give HORIZONTAL and
     * 2 give VERTICAL. Members without a fragment are skipped by the safe call.
     */
    private fun updateGridOrientation() {
        val members = frameIds.keys
        if (members.size > 2) {
            gridLayout.orientation = GridLayout.HORIZONTAL
        } else {
            gridLayout.orientation = GridLayout.VERTICAL
        }

        for (member in viewModel.members) {
            hashVideoRemote[member.id]?.showHeader(DisplayType.GRID)
        }
    }

    /**
     * For a member id "a1" this gives "videoRemote[a1]".
     */
    private fun getVideoRemoteTag(member: RoomMemberModel): String {
        return "videoRemote[${member.id}]"
    }

    /**
     * robotId and videoId are forced non-null, so a member missing either one throws
     * NullPointerException. displayType stays null for grid items.
     */
    private fun addVideoSink(placement: View, member: RoomMemberModel, displayType: String? = null) {
        val remoteRtcClient = member.robotId!!
        val remoteVideoTrack = member.videoId!!

        val videoRemoteTag = getVideoRemoteTag(member)

        val fragment = VideoSinkFragment.newInstance(
            remoteRtcClient,
            remoteVideoTrack,
            member.name,
            member.roleId,
            displayType
        )
        // The fragment goes into the container whose id is placement.id, so callers attach the
        // frame and set its id before calling. commitAllowingStateLoss lets the commit run even
        // after the activity state is saved.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(placement.id, fragment, videoRemoteTag)
            .commitAllowingStateLoss()

        hashVideoRemote[member.id] = fragment

    }

    /**
     * For an unknown id this only performs the harmless map removal.
     */
    private fun removeVideoSink(member: RoomMemberModel) {

        hashVideoRemote[member.id]?.let {
            requireActivity().supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }

        hashVideoRemote.remove(member.id)
    }

    /**
     * When displayLayout is null or any other value, nothing is inflated and no frame id is
     * recorded.
     */
    private fun addVideoRemote(member: RoomMemberModel) {
        when (viewModel.displayLayout.value) {
            DisplayLayout.GRID -> {
                val inflater = LayoutInflater.from(requireActivity())
                val gridItem = inflater.inflate(
                    R.layout.video_grid_item_frame,
                    this.gridLayout, false
                ) as FrameLayout

                // The generated id serves both as the fragment container id and as the key stored
                // in frameIds for later lookup.
                gridItem.id = View.generateViewId()
                gridLayout.addView(gridItem)
                addVideoSink(gridItem, member)
                frameIds[member.id] = gridItem.id
                updateGridOrientation()
            }

            DisplayLayout.CONFERENCE -> {
                val inflater = LayoutInflater.from(requireActivity())
                // Inflated without a parent, so the XML root's layout params are not applied.
                // Watchers get explicit 80dp params, and the presenter frame gets
                // presenterLayout's defaults.
                val frameItem = inflater.inflate(
                    R.layout.video_grid_item_frame,
                    null
                ) as FrameLayout

                frameItem.id = View.generateViewId()

                frameItem.setOnClickListener { switchPresenter(member) }

                // In conference mode, the first member to arrive while no presenter is set becomes
                // the presenter.
                if (viewModel.presenter == null) {
                    presenterLayout.addView(frameItem)
                    viewModel.presenter = member
                    addVideoSink(frameItem, member, "presenter")

                } else {
                    watcherListLayout.addView(
                        frameItem,
                        ViewGroup.LayoutParams(calDp(80), calDp(80))
                    )

                    addVideoSink(frameItem, member, "watcher")
                }

                frameIds[member.id] = frameItem.id
                // Refreshes the strip's visibility and every member's header after the new frame
                // is placed.
                updateWatcherList()
            }

            else -> {}
        }
    }

    /**
     * Both guards return early. By then the member has already been removed from the view model,
     * but its fragment stays attached.
     */
    private fun removeVideoRemote(member: RoomMemberModel) {
        val frameId = frameIds[member.id]
        if (frameId == null) {
            Timber.i("[RoomDisplay] remove member at frame: ${frameId}, not found frameId")
            return
        }

        val removeFrame = view?.findViewById<FrameLayout>(frameId)
        if (removeFrame == null) {
            Timber.i("[RoomDisplay] remove member at frame: ${frameId}, not found frameLayout")
            return
        }

        // Grid removal only detaches views. Conference removal must also decide whether a new
        // presenter is needed.
        when (viewModel.displayLayout.value) {
            DisplayLayout.GRID -> {
                removeVideoSink(member)
                gridLayout.removeView(removeFrame)
                frameIds.remove(member.id)
                updateGridOrientation()
            }

            DisplayLayout.CONFERENCE -> {
                removeVideoSink(member)
                if (viewModel.presenter?.id == member.id) {
                    Timber.i("[RoomDisplay] remove member id:${member.id} is presenter")
                    presenterLayout.removeView(removeFrame)
                    viewModel.presenter = null
                    // assignNewPresenter calls updateWatcherList itself, so this branch does not.
                    assignNewPresenter()
                } else {
                    Timber.i("[RoomDisplay] remove member id:${member.id} is watcher")
                    watcherListLayout.removeView(removeFrame)
                    updateWatcherList()
                }
                frameIds.remove(member.id)
            }

            else -> {}
        }


    }

    /**
     * Returns null if no frame id is recorded or the id is not found under this fragment's view.
     */
    private fun getFrameLayoutByMember(member: RoomMemberModel): FrameLayout? {
        val frameId = frameIds[member.id] ?: return null
        return view?.findViewById(frameId)
    }

    /**
     * Width and height of 0 with FILL alignment and weight 1 on both axes make the cells share the
     * grid's space evenly. UNDEFINED lets GridLayout place each cell in order.
     */
    private fun getGridLayoutParams(): ViewGroup.LayoutParams {
        val params: GridLayout.LayoutParams = GridLayout.LayoutParams(
            GridLayout.spec(
                GridLayout.UNDEFINED,
                GridLayout.FILL,
                1f
            ),
            GridLayout.spec(
                GridLayout.UNDEFINED,
                GridLayout.FILL,
                1f
            )
        )
        params.height = 0
        params.width = 0

        return params
    }

    /**
     * The new presenter is the first remaining member. Because the caller has already cleared
     * viewModel.presenter, updateConferenceLayout treats every frame as a watcher when detaching.
     */
    private fun assignNewPresenter() {
        if (viewModel.members.isEmpty()) {
            Timber.i("[RoomDisplay] members is empty")
            return
        }

        val nextPresenterInfo = viewModel.members.first()

        Timber.i("[RoomDisplay] next presenter >>>  id: ${nextPresenterInfo.id}, robotId: ${nextPresenterInfo.robotId}")
        updateConferenceLayout(nextPresenterInfo)
        updateWatcherList()

    }


    /**
     * Does nothing unless a presenter exists, which is the case while the conference view is in
     * use.
     */
    private fun switchPresenter(newPresenter: RoomMemberModel) {
        if (viewModel.presenter == null) {
            Timber.i("[RoomDisplay] presenter is empty")
            return
        }

        Timber.i("[RoomDisplay] switch presenter (old) id: ${viewModel.presenter!!.id} >>> (new) id: ${newPresenter.id}")

        updateConferenceLayout(newPresenter)
        updateWatcherList()

    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, 80dp becomes 220px.
     */
    private fun calDp(dp: Int): Int {
        return (dp * requireContext().resources.displayMetrics.density).toInt()
    }

    /**
     * Runs in passes: collect frames and renderers, detach every frame, hide renderers, reattach,
     * then restore z-order and visibility. All frames are detached first because a view that still
     * has a parent cannot be added to another container.
     */
    private fun updateConferenceLayout(newPresenter: RoomMemberModel) {
        val oldPresenter = viewModel.presenter
        val members = viewModel.members

        val memberInfos = HashMap<String, FrameLayout?>()
        val renderers = HashMap<String, SurfaceViewRenderer?>()
        // save
        members.forEach { member ->
            memberInfos[member.id] = getFrameLayoutByMember(member)

            // Renderer taps switch the presenter to the tapped member, except when the tapped
            // member is the one becoming presenter.
            renderers[member.id] = hashVideoRemote[member.id]?.remoteSurfaceRenderer
            renderers[member.id]?.setOnClickListener {
                if (member.id != newPresenter.id) {
                    switchPresenter(member)
                }
            }
        }

        // clear
        members.forEach { member ->
            // remove frame layout
            val frame = memberInfos[member.id]
            // The container for each frame is chosen from the old presenter id. removeView on a
            // view that is not a child leaves the layout unchanged.
            if (member.id == oldPresenter?.id) {
                presenterLayout.removeView(frame)
            } else {
                watcherListLayout.removeView(frame)
            }
        }

        // assign presenter
        viewModel.presenter = newPresenter
        // Renderers are hidden while their frames move and are made visible again only after the
        // z-order is set.
        renderers.forEach { (_, renderer) ->
            if (renderer == null) return@forEach

            renderer.visibility = View.GONE
        }

        // draw again
        memberInfos.forEach { (k, frame) ->
            if (frame == null) return@forEach

            // The new presenter fills presenterLayout, and every other frame becomes an 80dp
            // watcher tile.
            if (k == newPresenter.id) {
                // set new presenter
                presenterLayout.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            } else {
                watcherListLayout.addView(frame, ViewGroup.LayoutParams(calDp(80), calDp(80)))
            }
        }

        // set zOrderMediaOverlay
        renderers.forEach { (k, renderer) ->
            if (k == newPresenter.id) {
                // set new presenter
                renderer?.setZOrderMediaOverlay(false)
                // The presenter's surface is not a media overlay, so it draws beneath the watcher
                // surfaces.
                renderer?.requestLayout()
                renderer?.visibility = View.VISIBLE
            } else {
                // Watcher surfaces are media overlays, so the small tiles draw above the
                // presenter's large SurfaceView instead of being hidden by it.
                renderer?.setZOrderMediaOverlay(true)
                renderer?.requestLayout()
                renderer?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * With fewer than two members there is no watcher to list. INVISIBLE hides the strip but keeps
     * its space in the layout.
     */
    private fun updateWatcherList() {
        if (viewModel.members.size >= 2) {
            Timber.i("[RoomDisplay] members: ${viewModel.members.size} >= 2, show scrollView")
            scrollView.setBackgroundColor(resources.getColor(R.color.black_10, requireActivity().theme))
            scrollView.visibility = View.VISIBLE
            scrollView.requestLayout()

        } else {
            Timber.i("[RoomDisplay] members ${viewModel.members.size} < 2, hide scrollView")
            scrollView.visibility = View.INVISIBLE
            scrollView.requestLayout()
        }

        // The presenter gets the PRESENTER header and everyone else gets WATCHER. Members without
        // a fragment are skipped.
        for (member in viewModel.members) {
            if (member.id == viewModel.presenter?.id) {
                //presenter
                hashVideoRemote[member.id]?.showHeader(DisplayType.PRESENTER)
            } else {
                hashVideoRemote[member.id]?.showHeader(DisplayType.WATCHER)
            }
        }
    }


    /**
     * Toggles between conference and grid by moving the existing frames. The view model's layout
     * is switched only at the end, so displayLayout still names the old layout while frames move.
     */
    fun switchLayout() {
        when (viewModel.displayLayout.value) {
            DisplayLayout.CONFERENCE -> {
                // move from conference
                val memberInfos = HashMap<String, FrameLayout?>()
                val renderers = HashMap<String, SurfaceViewRenderer?>()

                // save
                viewModel.members.forEach { member ->
                    memberInfos[member.id] = getFrameLayoutByMember(member)

                    renderers[member.id] = hashVideoRemote[member.id]?.remoteSurfaceRenderer
                    // Renderer taps are replaced with an empty listener, so tapping a grid cell's
                    // video does nothing.
                    renderers[member.id]?.setOnClickListener { }
                }

                // clear
                viewModel.members.forEach { member ->
                    val frame = memberInfos[member.id]

                    // Each frame is detached from the presenter frame or the watcher strip,
                    // according to the current presenter id.
                    if (member.id == viewModel.presenter?.id) {
                        presenterLayout.removeView(frame)
                    } else {
                        watcherListLayout.removeView(frame)
                    }
                }

                // draw new grid
                memberInfos.forEach { (_, frame) ->
                    gridLayout.addView(frame, getGridLayoutParams())
                }
                gridLayout.requestLayout()
                gridLayout.visibility = View.VISIBLE
                conferenceLayout.visibility = View.INVISIBLE
                updateGridOrientation()

                // Updated last, after all views have been moved.
                viewModel.displayGridLayout()
            }

            // The first member becomes presenter before the listeners below are created. An empty
            // room leaves presenter null.
            DisplayLayout.GRID -> {
                // move from grid layout
                viewModel.presenter =
                    if (viewModel.members.isNotEmpty()) viewModel.members.first() else null

                val memberInfos = HashMap<String, FrameLayout?>()
                val renderers = HashMap<String, SurfaceViewRenderer?>()
                // save
                viewModel.members.forEach { member ->
                    memberInfos[member.id] = getFrameLayoutByMember(member)

                    renderers[member.id] = hashVideoRemote[member.id]?.remoteSurfaceRenderer
                    renderers[member.id]?.setOnClickListener {
                        // The presenter is read when the tap happens, so a tap on whoever is
                        // presenter at that moment is ignored.
                        if (member.id != viewModel.presenter?.id) {
                            switchPresenter(member)
                        }
                    }
                }

                // clear
                viewModel.members.forEach { member ->
                    val frame = getFrameLayoutByMember(member)
                    // Frames are looked up again by recorded id and detached from the grid.
                    gridLayout.removeView(frame)
                }
                // Renderers are hidden while their frames move into the conference containers.
                renderers.forEach { (_, renderer) ->
                    if (renderer == null) return@forEach

                    renderer.visibility = View.GONE
                }

                // draw again
                memberInfos.forEach { (k, frame) ->
                    if (k == viewModel.presenter?.id) {
                        // set new presenter
                        presenterLayout.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    } else {
                        // Non-presenters become 80dp square tiles in the strip.
                        watcherListLayout.addView(
                            frame,
                            ViewGroup.LayoutParams(calDp(80), calDp(80))
                        )
                    }
                }

                // setZOrderMediaOverlay
                renderers.forEach { (k, renderer) ->
                    if (k == viewModel.presenter?.id) {
                        // set new presenter
                        renderer?.setZOrderMediaOverlay(false)
                        renderer?.requestLayout()
                        renderer?.visibility = View.VISIBLE
                    } else {
                        // Watchers overlay the presenter surface so the thumbnails stay visible
                        // above it.
                        renderer?.setZOrderMediaOverlay(true)
                        renderer?.requestLayout()
                        renderer?.visibility = View.VISIBLE
                    }
                }
                // The grid is hidden and the conference container shown, after which headers and
                // the strip are refreshed.
                gridLayout.visibility = View.INVISIBLE
                conferenceLayout.visibility = View.VISIBLE
                updateWatcherList()
                // Records the new layout, so later adds and removals use the conference branch.
                viewModel.displayConferenceLayout()
            }

            else -> {}
        }

    }
}
