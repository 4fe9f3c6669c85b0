/*
 * Lists other apps, each as a circle-cropped icon with its English title, and opens the app's
 * store page when a row is tapped. Each ViewHolder keeps its adapter, so onClick can read the
 * tapped item's url field by adapterPosition. That url is used as the package id in a market:
 * link, and a web store link is the fallback.
 */
package com.dalratia.video

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.dalratia.video.gson.VideoItems

class OtherAppsListAdapter(val itemsData: VideoItems) : RecyclerView.Adapter<OtherAppsListAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.other_apps_list_layout, parent, false)
        return ViewHolder(view, this)
    }

    override fun getItemCount(): Int {
        return itemsData.items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemsData.items[position]
        holder.textView.text = item.en
        val crossFadeFactory = DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build()
        // The orange oval shows while loading and when the model is null; the broken-image icon
        // shows only on a load error. Both the source and the cropped result are cached on disk.
        Glide.with(holder.imageView)
            .load("${itemsData.imgPrefix}${item.img}")
            .circleCrop()
            .placeholder(R.drawable.oval_orange_80dp)
            .error(R.drawable.ic_broken_image)
            .fallback(R.drawable.oval_orange_80dp)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
            .into(holder.imageView)
    }

    class ViewHolder(itemView: View, val adapter: OtherAppsListAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        val imageView: ImageView = itemView.findViewById(R.id.appsListImageView)
        val textView: TextView = itemView.findViewById(R.id.appsListTextView)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Shows the title and row index in a short toast before leaving the app.
            val toast = Toast.makeText(v.context, textView.text.toString() + " tapped, adapterPosition= $adapterPosition", Toast.LENGTH_SHORT)
            toast.show()
            val url = adapter.itemsData.items[adapterPosition].url
            val context = v.context
            // The market: scheme is tried first. If starting it throws any exception, for example
            // because no app handles it, the web store page opens with the same id.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$url")))
            } catch (anfe: Exception) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$url")))
            }
        }

    }
}
