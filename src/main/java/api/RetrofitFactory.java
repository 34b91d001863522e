package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;

import app.util.AppConstants;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instances for ProviderApi and the request bodies the calls send.
 */
public class RetrofitFactory {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final MediaType IMAGE = MediaType.parse("image/*");

    private static Gson gson;
    private static Retrofit retrofit;

    public RetrofitFactory() {
    }

    /**
     * The shared instance on {@link AppConstants#BASE_URL}.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new RetrofitFactory().createRetrofit(AppConstants.BASE_URL);
        }
        return retrofit;
    }

    public Retrofit createRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                // The answers reach the screens on the main thread.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static RequestBody toJsonBody(JSONObject jsonObject) {
        return RequestBody.create(JSON, jsonObject.toString());
    }

    /**
     * A text part; null is sent as an empty string.
     */
    public static RequestBody createTextBody(String value) {
        return RequestBody.create(TEXT, value == null ? "" : value);
    }

    public static RequestBody createTextBody(int value) {
        return createTextBody(String.valueOf(value));
    }

    /**
     * An image file part named {@code partName}, or null when there is no such file.
     */
    public static MultipartBody.Part createFilePart(Context context, String filePath, String partName) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        return MultipartBody.Part.createFormData(partName, file.getName(), RequestBody.create(IMAGE, file));
    }
}
