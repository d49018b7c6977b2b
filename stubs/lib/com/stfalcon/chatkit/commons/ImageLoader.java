/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): the members that
 * the chat screen calls. The app's layouts declare the ids that the holders look up by name
 * (messageText, messageTime, bubble, image).
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/** Loads a message's or avatar's image into a view. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
