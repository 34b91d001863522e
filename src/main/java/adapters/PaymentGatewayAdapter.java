/*
 * Supplies gateway names to a ListView-style widget. Each row's text view is cached in a holder
 * stored as the row's tag, so recycled rows skip findViewById.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teldalio.driver.R;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.PaymentGateway;

import java.util.ArrayList;

public class PaymentGatewayAdapter extends BaseAdapter {

    private final ArrayList<PaymentGateway> gateways;

    private final LayoutInflater inflater;

    public PaymentGatewayAdapter(Context context, ArrayList<PaymentGateway> gateways) {

        this.gateways = gateways;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Holds only the holder of the row handled by the latest getView call and is overwritten each
     * time.
     */
    private GatewayViewHolder currentHolder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_payment_list, parent, false);

            currentHolder = new GatewayViewHolder();

            currentHolder.nameView = (MyFontTextView) convertView.findViewById(R.id.tvPaymentName);

            convertView.setTag(currentHolder);

        } else {
            // A recycled row already carries its holder as its tag, so only the text needs
            // resetting.
            currentHolder = (GatewayViewHolder) convertView.getTag();
        }

        currentHolder.nameView.setText(gateways.get(position).getName());

        return convertView;
    }

    private class GatewayViewHolder {

        MyFontTextView nameView;

    }

    @Override
    public int getCount() {
        return gateways.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the gateway's name rather than the gateway object.
        return gateways.get(position).getName();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }
}
