/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): the members that
 * the chat screen calls. The app's layouts declare the ids that the holders look up by name
 * (messageText, messageTime, bubble, image).
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The message list: newest at the bottom; scrolled up to its oldest message it asks its adapter
 * for the next page.
 */
public class MessagesList extends RecyclerView {
    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(MessagesListAdapter<?> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            private int page;
            private int askedAt = -1;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int count = adapter.getItemCount();
                if (count > askedAt && layoutManager.findLastVisibleItemPosition() >= count - 1) {
                    askedAt = count;
                    adapter.loadMore(++page);
                }
            }
        });
        super.setAdapter(adapter);
    }
}
