/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): the members that
 * the chat screen calls. The app's layouts declare the ids that the holders look up by name
 * (messageText, messageTime, bubble, image).
 */
package com.stfalcon.chatkit.messages;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages, newest first: a long press selects a message in selection mode, and the list asks
 * for older messages when it is scrolled to its end.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder<MESSAGE>> {
    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> messages = new ArrayList<>();
    private final List<MESSAGE> selected = new ArrayList<>();
    private final SparseArray<OnMessageViewClickListener<MESSAGE>> viewClickListeners = new SparseArray<>();
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView.LayoutManager layoutManager;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void registerViewClickListener(int viewId, OnMessageViewClickListener<MESSAGE> listener) {
        viewClickListeners.put(viewId, listener);
    }

    /**
     * No date header rows are put in here, unlike chatkit, which adds one when a message starts a
     * new day; so here getItemCount is exactly the number of messages.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        notifyItemInserted(0);
        if (scroll && layoutManager != null) layoutManager.scrollToPosition(0);
    }

    /** Older messages, newest first unless reverse says they come oldest first. */
    public void addToEnd(List<MESSAGE> older, boolean reverse) {
        List<MESSAGE> list = new ArrayList<>(older);
        if (reverse) Collections.reverse(list);
        int start = messages.size();
        messages.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void clear() {
        messages.clear();
        selected.clear();
        notifyDataSetChanged();
    }

    void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    void loadMore(int page) {
        if (loadMoreListener != null) loadMoreListener.onLoadMore(page, messages.size());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(messages.get(position), senderId);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public ViewHolder<MESSAGE> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return (ViewHolder<MESSAGE>) holders.getHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder<MESSAGE> holder, int position) {
        MESSAGE message = messages.get(position);
        if (holder instanceof MessageHolders.BaseMessageViewHolder) {
            ((MessageHolders.BaseMessageViewHolder<?>) holder).isSelected = selected.contains(message);
            ((MessageHolders.BaseMessageViewHolder<?>) holder).imageLoader = imageLoader;
        }
        holder.itemView.setOnLongClickListener(view -> {
            if (selectionListener == null) return false;
            // Only a long press toggles selection here; chatkit, once a message is selected, also
            // toggles selection on a plain click.
            if (!selected.remove(message)) selected.add(message);
            notifyItemChanged(holder.getAdapterPosition());
            selectionListener.onSelectionChanged(selected.size());
            return true;
        });
        for (int i = 0; i < viewClickListeners.size(); i++) {
            OnMessageViewClickListener<MESSAGE> listener = viewClickListeners.valueAt(i);
            View view = holder.itemView.findViewById(viewClickListeners.keyAt(i));
            if (view != null) view.setOnClickListener(v -> listener.onMessageViewClick(v, message));
        }
        holder.onBind(message);
    }
}
