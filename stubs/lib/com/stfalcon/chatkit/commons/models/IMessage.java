/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): a message of the
 * message list.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
