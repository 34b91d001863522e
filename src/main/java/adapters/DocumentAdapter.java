/*
 * Renders Document entries as rows with a thumbnail, a width-limited title and optional expiry,
 * ID-number and option labels. Each bind loads the picture with Glide from the base image URL and
 * works out the title's maximum width from the screen width and fixed dimensions. It then shows or
 * hides each optional label according to flags on the document. The list and the context come from
 * the constructor and are only read here.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiManager;
import app.util.AppConstants;
import app.util.AppLogger;
import com.bumptech.glide.Glide;
import com.teldalio.driver.DocumentActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.Document;

import java.text.ParseException;
import java.util.ArrayList;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter
        .DocumentViewHolder> {

    private final ArrayList<Document> documents;

    private final Context context;

    public DocumentAdapter(Context context, ArrayList<Document> documents) {
        this.documents = documents;
        this.context = context;

    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);

        return new DocumentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        Document document = documents.get(position);
        // The stored picture value is treated as a path appended to AppConstants.IMAGE_BASE_URL.
        String url = AppConstants.IMAGE_BASE_URL + document.getDocumentPicture();
        // The uploading drawable serves as both placeholder and error image, and the image is
        // requested at 200 by 200 pixels.
        Glide.with(context).load(url).dontAnimate().placeholder(R.drawable.uploading)
                .override(200, 200)
                .error(R.drawable.uploading)
                .into(holder.documentImage);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Subtracts from the screen width twice each of the bill line, bill margin three and bill
        // margin two, the photo size once, and the horizontal activity margin four times in all
        // (it appears twice, each doubled).
        int titleMaxWidth = screenWidth - (this.context.getResources().getDimensionPixelSize(R.dimen.dimen_bill_line) * 2)
                - (this.context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2) -
                (this.context.getResources().getDimensionPixelSize(R.dimen.dimen_bill_margin_three) * 2) - (this
                .context.getResources().getDimensionPixelSize(R.dimen.dimen_bill_margin_two) * 2)
                - this.context.getResources().getDimensionPixelSize(R.dimen.driver_history_photo_size) - (this
                .context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2);
        holder.titleView.setMaxWidth(titleMaxWidth);

        if (document.isIsExpiredDate()) {
            holder.expireDateView.setVisibility(View.VISIBLE);
            // Starts as the bare label; the formatted date is appended only when a non-empty
            // expiry string parses with the server format.
            String expDate = context.getResources().getString(R.string.text_expire_date);
            try {
                if (!TextUtils.isEmpty(document.getExpiredDate())) {
                    expDate = expDate + " " +
                            ApiManager.getInstance().dateFormat.format(ApiManager.getInstance().serverDateFormat.parse
                                    (document.getExpiredDate()));
                }
            } catch (ParseException e) {
                // A parse failure is logged under the DocumentActivity tag, and the label is still
                // shown without a date.
                AppLogger.logException(DocumentActivity.class.getSimpleName(), e);
            }
            holder.expireDateView.setText(expDate);
        } else {
            holder.expireDateView.setVisibility(View.GONE);
        }
        // Each optional view is set to VISIBLE or GONE explicitly because recycled holders keep
        // the visibility of the row they showed before.
        if (document.isIsUniqueCode()) {
            holder.idNumberView.setVisibility(View.VISIBLE);
            String idNumber = context.getResources().getString(R.string.text_id_number)
                    + " " + document.getUniqueCode();
            holder.idNumberView.setText(idNumber);
        } else {
            holder.idNumberView.setVisibility(View.GONE);
        }
        holder.titleView.setText(document.getName());
        int option = document.getOption();

        // Only an option value of exactly 1 shows the option label; any other value hides it.
        if (option == 1) {
            holder.optionView.setVisibility(View.VISIBLE);
        } else {
            holder.optionView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    protected class DocumentViewHolder extends RecyclerView.ViewHolder {

        ImageView documentImage;

        MyFontTextView titleView;

        LinearLayout uploadLayout;

        MyFontTextView idNumberView;

        MyFontTextView expireDateView;

        MyFontTextView optionView;

        public DocumentViewHolder(View itemView) {
            super(itemView);

            documentImage = (ImageView) itemView.findViewById(R.id.ivDocumentImage);
            titleView = (MyFontTextView) itemView.findViewById(R.id.tvDocumentTittle);
            uploadLayout = (LinearLayout) itemView.findViewById(R.id.llDocumentUpload);
            idNumberView = (MyFontTextView) itemView.findViewById(R.id.tvIdNumber);
            expireDateView = (MyFontTextView) itemView.findViewById(R.id.tvExpireDate);
            optionView = (MyFontTextView) itemView.findViewById(R.id.tvOption);

        }

    }

}
