package com.pelsavik.botsdk

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.pelsavik.botsdk.ui.models.UserMessage
import com.pelsavik.botsdk.util.hideView
import com.pelsavik.botsdk.util.showView

/**
 * Adapter pieces for bot messages; the audio tap starts nothing through a null context, since
 * startActivity is only called via context?.
 */
class MessageAdapter(
  private val context: Context?,
) {
  /**
   * Read at tap time, not at bind time, so toggling it also affects rows that are already bound.
   */
  var isClickEnabled = true

  inner class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bindView(url: String) {
      itemView.setOnClickListener {
        if (isClickEnabled) {
          // The player activity receives the clip address under the "url" extra key.
          val intent = Intent(context, PlayAudioActivity::class.java)
          intent.putExtra("url", url)
          context?.startActivity(intent)
        }
      }
    }
  }

  inner class SnapCarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * -1 means no position, the same value RecyclerView.NO_POSITION has, which the layout manager
     * returns when no card qualifies.
     */
    var firstVisiblePosition = -1
    var lastVisiblePosition = -1
    var snapPosition = -1
    var itemCount = 0
    var snapHelper: SnapHelper? = null

    fun bindView(
      message: UserMessage,
      recyclerView: RecyclerView,
      layoutManager: GridLayoutManager,
    ) {
      // Keeps the arrow visibility in step with the scroll position
      recyclerView.addOnScrollListener(
        object : RecyclerView.OnScrollListener() {
          override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int,
          ) {
            itemCount = layoutManager.itemCount
            // Reset before each read so a lookup that finds nothing leaves -1 instead of a stale
            // position.
            firstVisiblePosition = -1
            lastVisiblePosition = -1
            snapPosition = -1
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
            // snapHelper is only read in this class; while it is null, snapPosition stays -1.
            if (snapHelper != null) {
              val snapView = snapHelper?.findSnapView(layoutManager)
              if (snapView != null) {
                snapPosition = layoutManager.getPosition(snapView)
              }
            }
            // If no card is fully visible, for example one wider than the list, both arrows keep
            // their last state.
            if (firstVisiblePosition != -1) {
              // The right arrow goes away only when exactly two adjacent cards are fully visible,
              // e.g. 3 and 4.
              if (firstVisiblePosition == lastVisiblePosition - 1) {
                itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).visibility = View.GONE
              } else {
                itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).showView()
              }
              if (firstVisiblePosition != 0) {
                itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).showView()
              } else {
                itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).hideView()
              }
            }
            super.onScrolled(recyclerView, dx, dy)
          }
        },
      )

      // Moves to the card after the snapped one
      itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).setOnClickListener {
        val carouselRecyclerView = itemView.findViewById<RecyclerView>(R.id.bot_response_carousel_recycler_view)
        // The arrows act only while a fling listener, such as an attached SnapHelper, is set on
        // the carousel list.
        if (carouselRecyclerView.onFlingListener != null) {
          val snapView = snapHelper?.findSnapView(layoutManager)
          if (snapView != null) {
            // The step is taken from the snapped card, not from the first visible one, so the move
            // is relative to where the carousel settles.
            var position = layoutManager.getPosition(snapView)
            if (position != message.carouselData.carousalCardModel.size) {
              position++
              recyclerView.smoothScrollToPosition(position)
            }
          }
        }
      }

      // Moves to the card before the snapped one
      itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).setOnClickListener {
        val carouselRecyclerView = itemView.findViewById<RecyclerView>(R.id.bot_response_carousel_recycler_view)
        if (carouselRecyclerView.onFlingListener != null) {
          val snapView = snapHelper?.findSnapView(layoutManager)
          if (snapView != null) {
            var position = layoutManager.getPosition(snapView)
            // Card 0 is the lower bound, so there is nothing to step back to.
            if (position != 0) {
              position--
              recyclerView.smoothScrollToPosition(position)
            }
          }
        }
      }
    }
  }

  inner class CarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var firstVisiblePosition = -1
    var lastVisiblePosition = -1
    var itemCount = 0

    fun bindView(
      message: UserMessage,
      recyclerView: RecyclerView,
      layoutManager: GridLayoutManager,
    ) {
      // Keeps the arrow visibility in step with the visible cards
      recyclerView.addOnScrollListener(
        object : RecyclerView.OnScrollListener() {
          override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int,
          ) {
            itemCount = layoutManager.itemCount
            firstVisiblePosition = -1
            lastVisiblePosition = -1
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
            // Both ends must be known, so a -1 from either one skips the update.
            if (lastVisiblePosition != -1 && firstVisiblePosition != -1) {
              // e.g. with 5 cards, the right arrow hides once card 4 is fully visible.
              if (lastVisiblePosition == itemCount - 1) {
                itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).hideView()
              } else {
                itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).showView()
              }
              if (firstVisiblePosition != 0) {
                itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).showView()
              } else {
                itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).hideView()
              }
            }
            super.onScrolled(recyclerView, dx, dy)
          }
        },
      )

      // Moves to the card after the last fully visible one
      itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).setOnClickListener {
        // Positions are read fresh on each tap instead of reusing values from the last scroll.
        firstVisiblePosition = -1
        lastVisiblePosition = -1
        itemCount = layoutManager.itemCount
        lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        if (lastVisiblePosition != -1) {
          if (lastVisiblePosition != message.carouselData.carousalCardModel.size) {
            // e.g. if cards 0 and 1 are fully visible, this brings card 2 in.
            recyclerView.smoothScrollToPosition(lastVisiblePosition + 1)
          }
        }
      }

      // Moves to the card before the first fully visible one
      itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).setOnClickListener {
        firstVisiblePosition = -1
        lastVisiblePosition = -1
        itemCount = layoutManager.itemCount
        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        // Nothing to do when card 0 already shows fully or no card is fully visible.
        if (firstVisiblePosition != -1 && firstVisiblePosition != 0) {
          recyclerView.smoothScrollToPosition(firstVisiblePosition - 1)
        }
      }
    }
  }
}
