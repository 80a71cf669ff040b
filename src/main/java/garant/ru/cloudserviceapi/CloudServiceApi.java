/*
 * Declares a Retrofit HTTP interface and holds three base addresses as constants. It offers a
 * streamed GET of a document source from any full URL, two POST services sent with custom headers
 * and a map body, and a streamed POST for search hints. Each call returns the raw response body.
 */
package garant.ru.cloudserviceapi;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface CloudServiceApi {
    public static final String baseUrl = "http://api.app.example";
    public static final String baseCloudUrl = "https://cloud.app.example:8181";
    public static final String baseSourceUrl = "http://sources.app.example";
    @Streaming
    @GET
    Call<ResponseBody> getDocSource(@Url String url);
    @POST("AGAppRegistrationService")
    Call<ResponseBody> register(@HeaderMap Map<String, String> typeSoft, @Body Map<String, Object> params);
    @POST("AGDocStoreService")
    Call<ResponseBody> getDoc(@HeaderMap Map<String, String> typeSoft, @Body Map<String, Object> params);
    @POST("/api/search-hints")
    @Streaming
    Call<ResponseBody> getHints(@Body Map<String, Object> params);
}
