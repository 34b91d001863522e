/*
 * Drives the chat screen against the local Firebase database. A rider message written to the room
 * named by the last trip id must appear and be marked read. Typed text must be trimmed, stored and
 * cleared. The stored timestamp must keep Latin digits under an Arabic locale. The stored helper
 * mirrors the room, so the assertions can check what the screen wrote.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teldalio.driver.models.datamodels.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.PreferenceManager;
import backend.Host;

public class ChatTest extends AppTestBase {

    @Test
    public void theChatListsTheRoomSendsTypedTextAndMarksRiderMessagesRead() {
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveLastTripId("trip1");
        DatabaseReference room = FirebaseDatabase.getInstance().getReference().child("trip1");
        // written by the rider app
        DatabaseReference riderMessage = room.push();
        // In this test, type 10 and unread stand for a rider's message; the screen is expected to
        // flip its read flag.
        riderMessage.setValue(new Message(riderMessage.getKey(), "I am at the door", "2024-05-01T10:00:00.000Z", 10, false));
        // Listening starts before the screen opens, so every write the screen makes lands in this
        // list.
        List<Message> stored = stored(room);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.rcvChat);
        assertTrue(Host.runUntil(() -> Host.texts(list).contains("I am at the door") && stored.get(0).isIs_read()));

        Button send = chat.findViewById(R.id.btnSend);
        EditText input = chat.findViewById(R.id.messageEditText);
        // Text made only of spaces leaves the send button disabled.
        input.setText("   ");
        assertFalse(send.isEnabled());
        input.setText(" On my way ");
        send.performClick();
        assertEquals(2, stored.size());
        Message sent = stored.get(1);
        assertEquals("On my way", sent.getMessage());
        // 11 is the type expected on a message the screen sends, as against 10 for the rider's.
        assertEquals(11, sent.getType());
        assertFalse(sent.isIs_read());
        assertEquals("", input.getText().toString());
        assertFalse(send.isEnabled());
        assertTrue(Host.runUntil(() -> Host.texts(list).contains("On my way")));
    }

    @Test
    public void aMessageSentUnderALanguageWithItsOwnDigitsIsStampedInLatinDigits() {
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveLastTripId("trip1");
        List<Message> stored = stored(FirebaseDatabase.getInstance().getReference().child("trip1"));
        Locale before = Locale.getDefault();
        // Arabic in Egypt formats numbers with its own digits by default, so a timestamp built
        // with the default locale would fail the pattern below.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            ((EditText) chat.findViewById(R.id.messageEditText)).setText("On my way");
            chat.findViewById(R.id.btnSend).performClick();
        } finally {
            // Restored in finally so that later tests keep the JVM-wide default locale.
            Locale.setDefault(before);
        }
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getTime(), stored.get(0).getTime().matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"));
    }

    /** The room's messages as stored, kept up to date. */
    private static List<Message> stored(DatabaseReference room) {
        List<Message> stored = new ArrayList<>();
        room.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each change delivers the whole room, so the list is rebuilt rather than appended
                // to. Push keys sort by time, so index 0 is the oldest message.
                stored.clear();
                for (DataSnapshot child : snapshot.getChildren()) stored.add(child.getValue(Message.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return stored;
    }
}
