/*
 * Lists saved payment cards as masked numbers, with a marker on the default card, and hands taps
 * back to a subclass. Subclasses supply onCardSelected and onDeleteClick. Each holder registers
 * itself as the click listener for the card container and the delete icon and routes taps by view
 * id. The constructor also initialises the shared ApiManager with the activity.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiManager;
import com.teldalio.driver.PaymentActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.Card;

import java.util.ArrayList;

public abstract class PaymentCardAdapter extends RecyclerView.Adapter<PaymentCardAdapter
        .CardViewHolder> {

    private final ArrayList<Card> cards;

    private final ApiManager apiManager;

    private final PaymentActivity activity;

    public PaymentCardAdapter(PaymentActivity activity, ArrayList<Card> cards) {

        this.cards = cards;

        this.activity = activity;

        // The ApiManager is a shared instance, and it is re-initialized with this activity each time
        // an adapter is built.
        apiManager = ApiManager.getInstance();
        apiManager.initialize(activity);

    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(activity).inflate(R.layout.item_payment_card_list, parent,
                false);

        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {

        Card card = cards.get(position);

        String cardNo = card.getLastFour();

        String cardType = card.getCardType().toUpperCase();

        // Only the last four digits are shown behind a fixed mask; for example, "4242" becomes
        // "****4242".
        holder.cardNumber.setText("****" + cardNo);

        holder.cardContainer.setVisibility(View.VISIBLE);

        // An isDefault value of 1 marks the default card; any other value hides the tick.
        holder.selectedIcon.setVisibility(card.getIsDefault() == 1 ? View.VISIBLE :
                View.GONE);

    }

    /**
     * Receives the adapter position of the tapped card container; what selection means is up to
     * the subclass.
     */
    public abstract void onCardSelected(int position);

    /**
     * Receives the adapter position of the row whose delete icon was tapped; this adapter itself
     * neither removes the card nor notifies.
     */
    public abstract void onDeleteClick(int position);

    @Override
    public int getItemCount() {
        return cards.size();
    }

    protected class CardViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView cardNumber;

        LinearLayout cardContainer;

        ImageView deleteButton;

        ImageView selectedIcon;

        public CardViewHolder(View itemView) {
            super(itemView);

            cardNumber = (TextView) itemView.findViewById(R.id.tvCardNo);
            cardContainer = (LinearLayout) itemView.findViewById(R.id.llCreditCard);
            cardContainer.setOnClickListener(this);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            selectedIcon = (ImageView) itemView.findViewById(R.id.ivSelected);
            deleteButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.ivDelete:
                    // The position passed is getAdapterPosition, which RecyclerView reports as
                    // NO_POSITION (-1) for a row no longer in the adapter.
                    onDeleteClick(getAdapterPosition());
                    break;
                case R.id.llCreditCard:
                    onCardSelected(getAdapterPosition());
                    break;
            }

        }
    }

}
