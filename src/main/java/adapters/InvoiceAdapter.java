/*
 * Lists Invoice lines, each with a title, a price and a subtitle, and marks the referral bonus
 * line with a discount label. The context used for that string comparison is taken from the parent
 * in onCreateViewHolder.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.Invoice;

import java.util.ArrayList;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter
        .InvoiceViewHolder> {

    private final ArrayList<Invoice> invoices;

    /**
     * Set on the first onCreateViewHolder call. RecyclerView creates a holder before binding it,
     * so onBindViewHolder finds this set.
     */
    private Context context;

    public InvoiceAdapter(ArrayList<Invoice> invoices) {
        this.invoices = invoices;
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invoice, parent, false);

        return new InvoiceViewHolder(v);

    }

    @Override
    public void onBindViewHolder(InvoiceViewHolder holder, int position) {
        Invoice invoice = invoices.get(position);

        holder.titleView.setText(invoice.getTitle());
        // The price is shown as getPrice returns it, with no formatting here.
        holder.priceView.setText(invoice.getPrice());
        holder.subPriceView.setText(invoice.getSubTitle());

        // The discount label appears only when the title exactly equals the text_referral_bonus
        // string. Any other title hides it, which also clears it on recycled rows.
        holder.discountView.setVisibility(TextUtils.equals(invoice.getTitle(),
                context.getResources().getString(R.string.text_referral_bonus)) ?
                View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount() {
        return invoices.size();
    }

    protected class InvoiceViewHolder extends RecyclerView.ViewHolder {


        TextView subPriceView, priceView, titleView, discountView;

        public InvoiceViewHolder(View itemView) {
            super(itemView);

            subPriceView = (TextView) itemView.findViewById(R.id.tvSubPriceValue);
            priceView = (TextView) itemView.findViewById(R.id.tvPriceValue);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            discountView = (TextView) itemView.findViewById(R.id.tvDiscount);
        }

    }
}
