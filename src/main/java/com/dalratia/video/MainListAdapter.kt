/*
 * Shows video entries as rows with a thumbnail, a title and a status icon, and opens VideoActivity
 * when a row is tapped. onCreateViewHolder inflates a row and sizes its text from the list's
 * height. onBindViewHolder fills each row from itemsData and the shared watched list, and
 * updateAtPosition adds to that list and redraws one row. Rows after index 2 are locked by
 * subscription: binding checks the isSubscribed constructor value, while tapping checks
 * SharedPrefs. Taps also need a network connection, checked through the hosting MainActivity.
 */
package com.dalratia.video

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.dalratia.video.gson.VideoItems

class MainListAdapter(
    val itemsData: VideoItems,
    val watched: ArrayList<Int>,
    val isSubscribed: Int,
    val activity: MainActivity) : RecyclerView.Adapter<MainListAdapter.ViewHolder>(){

    /**
     * Run when a tap lands on a locked row; if it is null, that tap does nothing.
     */
    var notSubsribedAction :(()->Unit)? = null
    /**
     * Holds the first parent seen by onCreateViewHolder, so every row's text size comes from that
     * parent's height.
     */
    var parentView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.main_list_layout, parent, false)
        if (parentView==null) parentView = parent
        // Example: a list 1000 pixels tall gives text size 30 (0.03 × 1000); a parent not yet laid
        // out has height 0, which gives size 0.
        val vh = ViewHolder(view, this)
        // text size scales with the height of the list
        vh.textView.textSize = (0.03 * parentView!!.height).toFloat()
        return vh
    }

    override fun getItemCount(): Int {
        return itemsData.items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemsData.items[position]
        // The title is the English name, with "*" added when the item's id is in watched.
        holder.textView.text = "${item.en}${if (watched.contains(itemsData.items[position].id)) "*" else "" }"
        val crossFadeFactory = DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build()
        // Positions 0 to 2 are always open. From position 3 on, a lock shows unless isSubscribed
        // is exactly 1; otherwise a filled or empty star shows whether the item was watched.
        if (position>2 && isSubscribed!=1) holder.statusImage.setImageResource(R.drawable.icon_lock)
        else {
            val id = itemsData.items[position].id
            if (watched.contains(id)) holder.statusImage.setImageResource(R.drawable.icon_star)
                    else holder.statusImage.setImageResource(R.drawable.icon_star_disabled)
        }
        // The URL is imgPrefix joined directly to img. The placeholder shows while loading, and
        // the broken-image icon shows on an error or a null model.
        Glide.with(holder.imageView)
            .load("${itemsData.imgPrefix}${item.img}")
            .transform(RoundedCorners(20))
            .placeholder(R.drawable.ic_image_place_holder)
            .error(R.drawable.ic_broken_image)
            .fallback(R.drawable.ic_broken_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
            .into(holder.imageView)
    }

    /**
     * Adding an id that is already present stores it twice, which contains() treats the same as
     * once.
     */
    fun updateAtPosition(pos : Int){
        watched.add(itemsData.items[pos].id)
        notifyItemChanged(pos)
    }

    class ViewHolder(itemView: View, val adapter: MainListAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        val imageView: ImageView = itemView.findViewById(R.id.mainListImageView)
        val textView: TextView = itemView.findViewById(R.id.mainListTextView)
        val statusImage: ImageView = itemView.findViewById(R.id.mainListStatusImage)
        init {
            itemView.setOnClickListener(this)
        }
        override fun onClick(v: View) {
            // The alert shows only while the activity's internetConnectionAlert flag is false, and
            // the flag is then set; the tap is dropped either way.
            if(!adapter.activity.internetHelper.isConnectedToNetwork()) {
                if (!adapter.activity.internetConnectionAlert) {
                    adapter.activity.internetConnectionAlert = true
                    adapter.activity.showInternetConnectionAlert()
                }
                return
            }
            // Example: tapping position 3 with 0 stored calls notSubsribedAction and opens
            // nothing.
            if(adapterPosition>2 && SharedPrefs.getInstance(v.context).isSubscribed==0) {
                System.out.println("MainListAdapter -> SHOW PURCHASE POPUP")
                adapter.notSubsribedAction?.invoke()
                return
            }
            val context = v.context
            val intent = Intent(context, VideoActivity::class.java)
            // VideoActivity receives only the row index, under the key "position".
            intent.putExtra("position", adapterPosition)
            context.startActivity(intent)
            // The slide animation is applied only on API 21 and above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) adapter.activity.overridePendingTransition(R.anim.slide_down, R.anim.slide_up)
        }

    }
}
