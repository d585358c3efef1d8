/*
 * Retrofit declaration of Giphy's trending and search GET endpoints, passing key, query and paging
 * values as query parameters and returning the raw response body.
 */
package co.welnevo.nelson.model.repositories.giphy;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Single;

interface GiphyAPI {
    @GET("v1/gifs/trending")
    Single<ResponseBody> getTrending(@Query("api_key") String apiKey, @Query("limit") int limit);

    @GET("v1/gifs/search")
    Single<ResponseBody> search(@Query("api_key") String apiKey, @Query("q") String query,
                      @Query("limit") int limit, @Query("offset") int offset);
}
