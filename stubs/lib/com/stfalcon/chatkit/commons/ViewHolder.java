/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): the members that
 * the chat screen calls. The app's layouts declare the ids that the holders look up by name
 * (messageText, messageTime, bubble, image).
 */
package com.stfalcon.chatkit.commons;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row of the message list, bound to its data. */
public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);
}
