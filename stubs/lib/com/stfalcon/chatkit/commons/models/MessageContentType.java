/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): marks a message
 * with content of its own; an image message gives its URL, or null when it has none.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
