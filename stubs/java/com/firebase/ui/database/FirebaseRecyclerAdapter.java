/*
 * Stand-in for FirebaseUI's FirebaseRecyclerAdapter (com.firebaseui:firebase-ui-database, not
 * served): lists the children of a node while listening, in key order, and tells the list which
 * items were added or changed.
 */
package com.firebase.ui.database;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<String> keys = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            update(snapshot);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.query.addValueEventListener(listener);
        }
    }

    /** Stops listening and empties the list. */
    public void stopListening() {
        if (listening) {
            listening = false;
            options.query.removeEventListener(listener);
            keys.clear();
            items.clear();
            values.clear();
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);

    private void update(DataSnapshot snapshot) {
        List<String> oldKeys = new ArrayList<>(keys);
        List<String> oldValues = new ArrayList<>(values);
        keys.clear();
        items.clear();
        values.clear();
        for (DataSnapshot child : snapshot.getChildren()) {
            keys.add(child.getKey());
            items.add(options.parser.parseSnapshot(child));
            values.add(String.valueOf(child.getValue(Object.class)));
        }
        // Any removed key redraws the whole list, and a reordered child is never reported as a
        // move, whereas FirebaseUI notifies each removal and move item by item.
        if (!keys.containsAll(oldKeys)) {
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < keys.size(); i++) {
            int old = oldKeys.indexOf(keys.get(i));
            if (old < 0) {
                notifyItemInserted(i);
            } else if (!oldValues.get(old).equals(values.get(i))) {
                notifyItemChanged(i);
            }
        }
    }
}
