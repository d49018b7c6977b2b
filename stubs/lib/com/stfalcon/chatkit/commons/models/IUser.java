/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): the author of a
 * message, as the message list shows it.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
