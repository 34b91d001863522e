package listeners;

import android.view.View;

/**
 * Told of a tap or a long press on a list row.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
