/*
 * Shows and sends the chat messages of the current trip, kept in a Firebase Realtime Database node
 * keyed by the trip id. onCreate calls initFirebase first, so the database reference, the UTC
 * timestamp format and the room id exist. It then wires the views and only at the end builds the
 * live list in setupRecyclerView, which needs all three. The adapter listens for changes only
 * between onResume and onPause. Sending adds a new child with a pushed key under the room, and
 * markAsRead sets that child's is_read flag.
 */
package com.teldalio.driver;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.teldalio.driver.adapter.ChatAdapter;
import com.teldalio.driver.models.datamodels.Message;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.singleton.CurrentTrip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.util.AppUtils;

public class ChatActivity extends BaseActivity
        implements GoogleApiClient.OnConnectionFailedListener {
    private Button sendButton;
    private EditText messageEditText;
    private RecyclerView recyclerView;
    private ChatAdapter chatAdapter;
    private DatabaseReference messagesRef;
    /**
     * Holds "Demo" only until initFirebase replaces it with the stored trip id, which names the
     * trip's chat room. onCreate does that
     * before the list query is built.
     */
    private String chatRoomId = "Demo";
    private SimpleDateFormat dateFormat;
    private LanguageModel language;

    /**
     * Builds a FirebaseUI adapter over every child of the room node, parsing each snapshot into a
     * Message, and keeps the view scrolled to new entries as they arrive.
     */
    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end makes a short conversation sit at the bottom, next to the input
        // field.
        layoutManager.setStackFromEnd(true);

        SnapshotParser<Message> parser = snapshot -> {
            return ChatActivity.toMessage(snapshot);
        };
        // Needs messagesRef and chatRoomId from initFirebase; if this ran before it, messagesRef
        // would be null and this line would throw.
        DatabaseReference query = messagesRef.child(chatRoomId);
        FirebaseRecyclerOptions<Message> options = new FirebaseRecyclerOptions.Builder<Message>().setQuery(query, parser).build();
        chatAdapter = new ChatAdapter(this, options);

        chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Example: after one append to nine items there are 10, positionStart is 9 and
                // chatCount is 9; if item 8 was the last fully visible, or none was, it scrolls to
                // 9. An insert at position 3 takes the else branch and jumps to the last item, 9.
                int chatCount = chatAdapter.getItemCount() - 1;
                int lastVisiblePosition = layoutManager.
                        findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (chatCount) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    recyclerView.scrollToPosition(positionStart);
                } else {
                    recyclerView.scrollToPosition(chatCount);
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(chatAdapter);
    }

    private void initFirebase() {
        // The pattern writes a literal Z, and setting the zone to UTC on the next line makes that
        // suffix accurate.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        messagesRef = FirebaseDatabase.getInstance().getReference();
        chatRoomId = userSession.getTripId();
    }

    /**
     * Maps the snapshot onto Message through the database's bean mapping; being static, the parser
     * lambda in setupRecyclerView uses no activity state.
     */
    private static Message toMessage(DataSnapshot snapshot) {
        return snapshot.getValue(Message.class);
    }

    /**
     * push().getKey() makes a new child key on the device, so the id is known before the write and
     * is both stored in the message and used as its path. Nothing is written if messagesRef is
     * null or the key is empty, and the text is trimmed before it is stored.
     */
    private void sendMessage() {

        if (messagesRef != null) {
            String messageId = messagesRef.child(chatRoomId).push().getKey();
            if (!TextUtils.isEmpty(messageId)) {
                Message message = new Message(messageId, messageEditText.
                        getText().toString().trim(),
                        dateFormat.format(new Date()), 11, false);
                messagesRef.child(chatRoomId).child(messageId).setValue(message);
                // Clearing the field fires the text watcher, which disables the send button again.
                messageEditText.setText("");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation pair after the default back handling.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only the send button registers this activity as its click listener on this screen.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnSend:
                sendMessage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupToolbar();

        setToolbarTitle(getResources().getString(R.string.text_chat_to_user)
                + " " + CurrentTrip.getInstance().getUserFirstName()
                + " " + CurrentTrip.getInstance().getUserLastName());
        initFirebase();
        // The session keeps translated strings as JSON; when that parses to null, the if below
        // falls back to the bundled string resources.
        language = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        recyclerView = findViewById(R.id.rcvChat);
        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        // Starts disabled and half transparent because the input starts empty.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);
        messageEditText = findViewById(R.id.messageEditText);

        if (language != null) {
            setToolbarTitle(language.text_chat_to_user + " " + CurrentTrip.getInstance().getUserFirstName()
                    + " " + CurrentTrip.getInstance().getUserLastName());
            messageEditText.setHint(language.text_enter_your_message);
            sendButton.setText(language.text_send);
        } else {
            setToolbarTitle(getResources().getString(R.string.text_chat_to_user)
                    + " " + CurrentTrip.getInstance().getUserFirstName()
                    + " " + CurrentTrip.getInstance().getUserLastName());
            messageEditText.setHint(getResources().getString(R.string.text_enter_your_message));
            sendButton.setText(getResources().getString(R.string.text_send));
        }

        messageEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Enables sending only when the text has a non-space character; for example three
            // spaces trim to length 0 and keep the button disabled.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                    sendButton.setAlpha(1.0f);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setAlpha(0.5f);
                }
            }
        });

        // Runs last because it needs both initFirebase's values and the recyclerView found above.
        setupRecyclerView();

    }

    @Override
    public void onPause() {
        // Stops the live database listener while the screen is hidden.
        if (chatAdapter != null) {
            chatAdapter.stopListening();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the listener each time the screen becomes visible, including right after
        // onCreate.
        if (chatAdapter != null) {
            chatAdapter.startListening();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppUtils.showToast("Google Connection Failed", this);
    }


    /**
     * These inherited callbacks do nothing on this screen.
     */
    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
    }

    @Override
    public void onAdminApproved() {
    }

    @Override
    public void onAdminDeclined() {
    }

    @Override
    public void onInternetStatusChanged(boolean isInternetOn) {
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Sets is_read on the message with this key under the current room; initFirebase must have run
     * so that messagesRef is set.
     */
    public void markAsRead(String chatID) {
        messagesRef.child(chatRoomId).child(chatID).child("is_read").setValue(true);
    }

}
