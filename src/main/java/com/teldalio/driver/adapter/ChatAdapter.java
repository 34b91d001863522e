/*
 * Binds a live Firebase chat query to one row layout, placing each message by its sender type.
 * Server timestamps are parsed as UTC and then shown through ApiManager's shared time format. When
 * an unread rider message is bound, the adapter asks ChatActivity to mark it read. Because a mark
 * can only take effect once the data changes, the same message may trigger that request again on
 * each rebind until then.
 */
package com.teldalio.driver.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.teldalio.driver.ChatActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import api.ApiManager;

/**
 * The messages of a chat room: the driver's own (type 11) on the right, the rider's (type 10) on
 * the left. A rider's message is marked read when it shows.
 */
public class ChatAdapter extends FirebaseRecyclerAdapter<Message, ChatAdapter.MessageViewHolder> {

    private final ChatActivity chatActivity;
    /**
     * The pattern quotes Z as a literal, so it carries no offset; the constructor fixes the zone
     * to UTC so the time is not read in the device zone.
     */
    private final SimpleDateFormat messageTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    public ChatAdapter(ChatActivity chatActivity, FirebaseRecyclerOptions<Message> options) {
        super(options);
        this.chatActivity = chatActivity;
        messageTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both senders share one layout; only the row's gravity changes at bind time.
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull Message message) {
        // Only type 11 aligns to the end; every other type, including 10, aligns to the start.
        holder.itemLayout.setGravity(message.getType() == 11 ? Gravity.END : Gravity.START);
        holder.messageText.setText(message.getMessage());
        // A missing time makes parse throw NullPointerException and a malformed one throws
        // ParseException; both leave the time blank and the message still shows.
        try {
            holder.timeText.setText(ApiManager.getInstance().timeFormat.format(messageTimeFormat.parse(message.getTime())));
        } catch (ParseException | NullPointerException e) {
            holder.timeText.setText("");
        }
        // A read rider message and the driver's own messages never trigger the call.
        if (message.getType() == 10 && !message.isIs_read()) {
            // after the list's layout pass, which the write's change notice must not interrupt
            holder.itemView.post(() -> chatActivity.markAsRead(message.getId()));
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout itemLayout;
        final TextView messageText;
        final TextView timeText;

        MessageViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.llChatItem);
            messageText = itemView.findViewById(R.id.tvMessage);
            timeText = itemView.findViewById(R.id.tvMessageTime);
        }
    }
}
