/*
 * Loads the driver's wallet history from the server once per creation and lists it, and a tap on
 * any row opens WalletDetailActivity for that entry. setupList creates the backing list and
 * adapter. fetchWalletHistory posts the session token and provider ID with Retrofit, shows a
 * progress dialog, and in the async callback adds the returned entries to that same list. A row's
 * position indexes the shared list directly, so the adapter and the click handler always see the
 * same data.
 */
package com.teldalio.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teldalio.driver.models.datamodels.WalletHistory;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.WalletHistoryResponse;

import adapters.WalletHistoryAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.RecyclerItemClickListener;
import listeners.OnItemClickListener;

import java.util.ArrayList;

import app.util.AppLogger;
import app.util.AppUtils;
import api.ProviderApi;
import api.RetrofitFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletHistoryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ArrayList<WalletHistory> walletHistories;
    private WalletHistoryAdapter adapter;
    LanguageModel languageModel;
    public static final String LOG_TAG = WalletHistoryActivity.class.getName();
    /**
     * setupList must run before fetchWalletHistory because the callback writes to walletHistories
     * and the adapter. languageModel must be parsed before the fetch because the loading message
     * reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_history);
        setupToolbar();
        recyclerView = (RecyclerView) this.findViewById(R.id.rcvWalletData);
        setupList();
        Gson gson = new Gson();
         languageModel = gson.fromJson(userSession.getLanguageJson(), LanguageModel.class);
        fetchWalletHistory();
        setToolbarTitle(languageModel!=null?languageModel.text_wallet_history:getResources().getString(R.string.text_wallet_history));
    }

    /**
     * The request runs asynchronously. Results land in the shared list later on the callback, so
     * nothing after the enqueue call can rely on the data being there.
     */
    private void fetchWalletHistory() {
        String loadMsg = languageModel!=null?languageModel.msg_loading:getResources().getString(R.string.msg_loading);
        AppUtils.showProgressDialog(this,loadMsg,false,null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", userSession.getSessionToken());
            jsonObject.put("user_id", userSession.getProviderId());
            jsonObject.put("type", 11);


            RetrofitFactory.getRetrofit().create(ProviderApi.class).getWalletHistory(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<WalletHistoryResponse>() {
                @Override
                public void onResponse(Call<WalletHistoryResponse> call, Response<WalletHistoryResponse> response) {
                    // The progress dialog is dismissed only inside this branch. A server-side
                    // failure with a valid response shows an error toast for the returned code.
                    if (apiManager.isValidResponse(response)) {
                        AppUtils.dismissProgressDialog();
                        if (response.body().isSuccess()) {
                            // Entries are appended, not replacing earlier ones. Since this runs
                            // only from onCreate, the list is empty beforehand.
                            walletHistories.addAll(response.body().getWalletHistory());
                            adapter.notifyDataSetChanged();
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(),WalletHistoryActivity.this);
                        }

                    }
                }

                @Override
                public void onFailure(Call<WalletHistoryResponse> call, Throwable t) {
                    // Network failures are logged and close the progress dialog, and the list
                    // stays as it was.
                    AppLogger.logError(WalletHistoryActivity.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();

                }
            });
        } catch (JSONException jsonException) {

            AppLogger.logException(LOG_TAG, jsonException);
        }

    }

    /**
     * Sends the entry under the "BUNDLE" key that WalletDetailActivity reads, and slides the new
     * screen in from the right.
     */
    private void openWalletDetail(WalletHistory walletHistory) {
        Intent intent = new Intent(WalletHistoryActivity.this, WalletDetailActivity.class);
        intent.putExtra("BUNDLE", walletHistory);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void setupList() {
        walletHistories = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WalletHistoryAdapter(this, walletHistories);
        recyclerView.setAdapter(adapter);
        // The touch listener reports an adapter position, which matches the walletHistories index
        // because the adapter is built on that same list. Long clicks are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openWalletDetail(walletHistories.get(position));
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();
    }

    @Override
    public void onAdminDeclined() {

        resetModeAndOpenDrawer();
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn)
            dismissGpsDialog();
        else
            showGpsDialog();

    }

    /**
     * Uses the left-to-right slide, which mirrors the right-to-left slide used when opening a
     * detail screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {

    }
}
