/*
 * Declares the backend's HTTP endpoints for Retrofit, which turns each method into a Call that
 * sends one request when executed or enqueued. RetrofitFactory.getRetrofit() builds the
 * implementation, parses answers with its shared Gson and delivers enqueued callbacks on the main
 * thread. Most calls post a ready-made RequestBody, usually JSON from RetrofitFactory.toJsonBody,
 * while the two HashMap bodies go through the Gson converter instead. The multipart calls take
 * text parts from createTextBody and image parts from createFilePart, and the three maps calls
 * return the raw body for the caller to parse.
 */
package api;

import com.teldalio.driver.models.datamodels.Document;
import com.teldalio.driver.models.responsemodels.AddWalletResponse;
import com.teldalio.driver.models.responsemodels.BankDetailResponse;
import com.teldalio.driver.models.responsemodels.CardsResponse;
import com.teldalio.driver.models.responsemodels.CountriesResponse;
import com.teldalio.driver.models.responsemodels.DocumentResponse;
import com.teldalio.driver.models.responsemodels.EarningResponse;
import com.teldalio.driver.models.responsemodels.GetTripsDetailResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModelResponse;
import com.teldalio.driver.models.responsemodels.LanguageResponse;
import com.teldalio.driver.models.responsemodels.ProviderDataResponse;
import com.teldalio.driver.models.responsemodels.SettingsDetailsResponse;
import com.teldalio.driver.models.responsemodels.TripHistoryDetailResponse;
import com.teldalio.driver.models.responsemodels.TripHistoryResponse;
import com.teldalio.driver.models.responsemodels.TripPathResponse;
import com.teldalio.driver.models.responsemodels.TripStatusResponse;
import com.teldalio.driver.models.responsemodels.VehicleDetailResponse;
import com.teldalio.driver.models.responsemodels.VehicleDocumentResponse;
import com.teldalio.driver.models.responsemodels.VerificationResponse;
import com.teldalio.driver.models.responsemodels.WalletHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * The backend endpoints ({@code api/<method>}). The three Google web calls go to the same base
 * URL, which answers them in Google's JSON format.
 */
public interface ProviderApi {

    /**
     * Multipart form: the text fields travel in params under their map keys and the three images
     * as separate parts. Retrofit leaves out a part that is null, so createFilePart's null for a
     * missing file simply omits that image. A null value inside params makes Retrofit throw, which
     * createTextBody avoids by sending null as an empty string.
     */
    @Multipart
    @POST("api/addBankDetail")
    Call<IsSuccessResponse> addBankDetail(@PartMap Map<String, RequestBody> params,
            @Part MultipartBody.Part front, @Part MultipartBody.Part back,
            @Part MultipartBody.Part additional);

    /**
     * Each plain POST sends its RequestBody unchanged, with the content type it was created with,
     * and the Gson converter parses the answer into the declared response class.
     */
    @POST("api/addCard")
    Call<IsSuccessResponse> addCard(@Body RequestBody body);

    @POST("api/addVehicle")
    Call<VehicleDetailResponse> addVehicle(@Body RequestBody body);

    @POST("api/addWalletAmount")
    Call<CardsResponse> addWalletAmount(@Body RequestBody body);

    @POST("api/addWalletByPaymentIntent")
    Call<AddWalletResponse> addWalletByPaymentIntent(@Body RequestBody body);

    @POST("api/applyReferralCode")
    Call<IsSuccessResponse> applyReferralCode(@Body RequestBody body);

    @POST("api/callUserViaApp")
    Call<IsSuccessResponse> callUserViaApp(@Body RequestBody body);

    @POST("api/cancelTripByProvider")
    Call<IsSuccessResponse> cancelTripByProvider(@Body RequestBody body);

    @POST("api/checkDestination")
    Call<IsSuccessResponse> checkDestination(@Body RequestBody body);

    @POST("api/completeTrip")
    Call<IsSuccessResponse> completeTrip(@Body RequestBody body);

    @POST("api/deleteBankDetail")
    Call<IsSuccessResponse> deleteBankDetail(@Body RequestBody body);

    @POST("api/deleteCard")
    Call<IsSuccessResponse> deleteCard(@Body RequestBody body);

    @POST("api/deleteProvider")
    Call<IsSuccessResponse> deleteProvider(@Body RequestBody body);

    @POST("api/forgotPassword")
    Call<IsSuccessResponse> forgotPassword(@Body RequestBody body);

    @POST("api/getAppSettings")
    Call<SettingsDetailsResponse> getAppSettings(@Body RequestBody body);

    @POST("api/getBankDetail")
    Call<BankDetailResponse> getBankDetail(@Body RequestBody body);

    @POST("api/getCards")
    Call<CardsResponse> getCards(@Body RequestBody body);

    /**
     * A GET with no body or query, whose answer is read through the same Gson converter.
     */
    @GET("api/getCountries")
    Call<CountriesResponse> getCountries();

    @POST("api/getDailyEarningDetail")
    Call<EarningResponse> getDailyEarningDetail(@Body RequestBody body);

    /**
     * Map entries become URL query parameters, encoded by Retrofit, and a null key or value makes
     * the call throw. The answer is a ResponseBody handed over unconverted, so the caller must
     * read and close it.
     */
    @GET("maps/api/directions/json")
    Call<ResponseBody> getDirections(@QueryMap HashMap<String, String> params);

    /**
     * Handled like getDirections: non-null query values and a raw, unconverted answer.
     */
    @GET("maps/api/distancematrix/json")
    Call<ResponseBody> getDistanceMatrix(@QueryMap HashMap<String, String> params);

    @POST("api/getDocuments")
    Call<DocumentResponse> getDocuments(@Body RequestBody body);

    @GET("api/getEnglishLocale")
    Call<LanguageModelResponse> getEnglishLocale();

    @GET("api/getFrenchLocale")
    Call<LanguageModelResponse> getFrenchLocale();

    /**
     * Handled like getDirections: non-null query values and a raw, unconverted answer.
     */
    @GET("maps/api/geocode/json")
    Call<ResponseBody> getGeocode(@QueryMap HashMap<String, String> params);

    @POST("api/getLanguages")
    Call<LanguageResponse> getLanguages(@Body RequestBody body);

    @POST("api/getReferralCredit")
    Call<IsSuccessResponse> getReferralCredit(@Body RequestBody body);

    /**
     * This body is a HashMap rather than a RequestBody, so the Gson converter serialises it to a
     * JSON object, with nested values written by Gson's own rules.
     */
    @POST("api/getStripeAddCardIntent")
    Call<CardsResponse> getStripeAddCardIntent(@Body HashMap<String, Object> body);

    @POST("api/getTripDetail")
    Call<TripHistoryDetailResponse> getTripDetail(@Body RequestBody body);

    @POST("api/getTripHistory")
    Call<TripHistoryResponse> getTripHistory(@Body RequestBody body);

    @POST("api/getTripPath")
    Call<TripPathResponse> getTripPath(@Body RequestBody body);

    @POST("api/getTripStatus")
    Call<TripStatusResponse> getTripStatus(@Body RequestBody body);

    @POST("api/getTripsDetails")
    Call<GetTripsDetailResponse> getTripsDetails(@Body RequestBody body);

    @POST("api/getVehicleDetail")
    Call<VehicleDetailResponse> getVehicleDetail(@Body RequestBody body);

    @POST("api/getVerificationOtp")
    Call<VerificationResponse> getVerificationOtp(@Body RequestBody body);

    @POST("api/getWalletHistory")
    Call<WalletHistoryResponse> getWalletHistory(@Body RequestBody body);

    @POST("api/giveRating")
    Call<IsSuccessResponse> giveRating(@Body RequestBody body);

    @POST("api/loginProvider")
    Call<ProviderDataResponse> loginProvider(@Body RequestBody body);

    @POST("api/respondTrip")
    Call<IsSuccessResponse> respondTrip(@Body RequestBody body);

    @POST("api/selectCard")
    Call<IsSuccessResponse> selectCard(@Body RequestBody body);

    /**
     * Serialised by the Gson converter like getStripeAddCardIntent's HashMap body.
     */
    @POST("api/sendPaystackRequiredDetail")
    Call<CardsResponse> sendPaystackRequiredDetail(@Body HashMap<String, Object> body);

    @POST("api/setTripPath")
    Call<IsSuccessResponse> setTripPath(@Body RequestBody body);

    /**
     * Answered with the same TripStatusResponse type as getTripStatus.
     */
    @POST("api/setTripStatus")
    Call<TripStatusResponse> setTripStatus(@Body RequestBody body);

    @POST("api/setTripStopStatus")
    Call<TripStatusResponse> setTripStopStatus(@Body RequestBody body);

    @POST("api/toggleGoHome")
    Call<IsSuccessResponse> toggleGoHome(@Body RequestBody body);

    /**
     * The picture part comes before the map here, the reverse of addBankDetail; parameter order
     * sets the order of parts in the body, and a null picture is left out.
     */
    @Multipart
    @POST("api/updateProviderProfile")
    Call<ProviderDataResponse> updateProviderProfile(@Part MultipartBody.Part picture,
            @PartMap Map<String, RequestBody> params);

    @POST("api/updateLocation")
    Call<IsSuccessResponse> updateLocation(@Body RequestBody body);

    @POST("api/updateProviderSetting")
    Call<IsSuccessResponse> updateProviderSetting(@Body RequestBody body);

    @POST("api/updateVehicleDetail")
    Call<IsSuccessResponse> updateVehicleDetail(@Body RequestBody body);

    /**
     * Answered directly with a Document rather than a wrapper response type.
     */
    @Multipart
    @POST("api/uploadDocument")
    Call<Document> uploadDocument(@Part MultipartBody.Part picture,
            @PartMap Map<String, RequestBody> params);

    /**
     * Same part layout as uploadDocument, with a null picture omitted, but answered with
     * VehicleDocumentResponse.
     */
    @Multipart
    @POST("api/uploadVehicleDocument")
    Call<VehicleDocumentResponse> uploadVehicleDocument(@Part MultipartBody.Part picture,
            @PartMap Map<String, RequestBody> params);
}
