/*
 * Stand-in for chatkit (com.github.stfalcon:chatkit, which no registry serves): the members that
 * the chat screen calls. The app's layouts declare the ids that the holders look up by name
 * (messageText, messageTime, bubble, image).
 */
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which holder and layout show which message: text or image, incoming or outgoing, and the content
 * types registered with a checker that tells whether a message has that content.
 */
public class MessageHolders {
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static final int TEXT = 1;
    private static final int IMAGE = 2;
    private static final int CONTENT = 100;

    private static class HolderConfig {
        final Class<?> holder;
        final int layout;
        final Object payload;

        HolderConfig(Class<?> holder, int layout, Object payload) {
            this.holder = holder;
            this.layout = layout;
            this.payload = payload;
        }
    }

    private static class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
        }
    }

    private HolderConfig incomingText;
    private HolderConfig outcomingText;
    private HolderConfig incomingImage;
    private HolderConfig outcomingImage;
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private ContentChecker contentChecker;

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        incomingText = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        outcomingText = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        incomingImage = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        outcomingImage = new HolderConfig(holder, layout, null);
        return this;
    }

    public <MESSAGE extends IMessage> MessageHolders registerContentType(
            byte type,
            Class<? extends BaseMessageViewHolder<?>> incomingHolder, Object incomingPayload, int incomingLayout,
            Class<? extends BaseMessageViewHolder<?>> outcomingHolder, Object outcomingPayload, int outcomingLayout,
            ContentChecker<MESSAGE> contentChecker) {
        contentTypes.add(new ContentTypeConfig(type,
                new HolderConfig(incomingHolder, incomingLayout, incomingPayload),
                new HolderConfig(outcomingHolder, outcomingLayout, outcomingPayload)));
        this.contentChecker = contentChecker;
        return this;
    }

    /** Positive for incoming messages, negative for the sender's own. */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        int sign = message.getUser().getId().equals(senderId) ? -1 : 1;
        for (ContentTypeConfig config : contentTypes) {
            if (contentChecker != null && contentChecker.hasContentFor(message, config.type)) {
                return sign * (CONTENT + config.type);
            }
        }
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            return sign * IMAGE;
        }
        return sign * TEXT;
    }

    ViewHolder<?> getHolder(ViewGroup parent, int viewType) {
        int kind = Math.abs(viewType);
        boolean incoming = viewType > 0;
        HolderConfig config = null;
        if (kind == TEXT) config = incoming ? incomingText : outcomingText;
        else if (kind == IMAGE) config = incoming ? incomingImage : outcomingImage;
        else {
            for (ContentTypeConfig type : contentTypes) {
                if (CONTENT + type.type == kind) config = incoming ? type.incoming : type.outcoming;
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            // Only a public constructor taking (View, Object) is looked up here; chatkit falls
            // back to a (View) constructor when that one is missing, so a holder having only
            // (View) fails here with IllegalStateException.
            return (ViewHolder<?>) config.holder.getConstructor(View.class, Object.class).newInstance(view, config.payload);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No holder " + config.holder, e);
        }
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        protected Object payload;
        boolean isSelected;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public boolean isSelected() {
            return isSelected;
        }

        @SuppressWarnings("unchecked")
        <T extends View> T view(String name) {
            return (T) itemView.findViewById(itemView.getResources().getIdentifier(name, "id", itemView.getContext().getPackageName()));
        }

        @Override
        public void onBind(MESSAGE message) {
            View bubble = view("bubble");
            if (bubble != null) bubble.setSelected(isSelected);
            TextView time = view("messageTime");
            if (time != null) time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            TextView text = view("messageText");
            if (text != null) text.setText(message.getText());
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends IncomingTextMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            ImageView image = view("image");
            if (image != null && imageLoader != null) imageLoader.loadImage(image, message.getImageUrl(), payload);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends IncomingImageMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
