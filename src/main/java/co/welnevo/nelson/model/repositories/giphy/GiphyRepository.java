/*
 * Fetches trending and searched GIFs from the Giphy HTTP API and turns the JSON responses into Gif
 * arrays. Each public method maps its Retrofit Single through parseGifs. It also subscribes on the
 * io scheduler, so both the request and the parsing leave the caller's thread.
 */
package co.welnevo.nelson.model.repositories.giphy;

import co.welnevo.nelson.model.Gif;
import co.welnevo.nelson.model.repositories.NearbyRepository;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Single;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GiphyRepository implements NearbyRepository {
    private static final String API_KEY = "YOUR_GIPHY_API_KEY";

    /**
     * Built when the repository is constructed, reading the base URL from an app string resource,
     * so the app context must already be available then. With no converter factory added,
     * responses stay raw ResponseBody.
     */
    private final GiphyAPI api = new Retrofit.Builder()
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .baseUrl(co.welnevo.nelson.NelsonApp.getAppContext().getString(co.welnevo.nelson.R.string.giphy_url))
            .build()
            .create(GiphyAPI.class);

    @Override
    public Single<Gif[]> getTrending(int limit) {
        return api.getTrending(API_KEY, limit)
                .map(new Func1<ResponseBody, Gif[]>() {
                    @Override
                    public Gif[] call(ResponseBody response) {
                        return toGifs(response);
                    }

                    public Gif[] toGifs(ResponseBody response) {
                        return parseGifs(response);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Gif[]> search(String query, int limit, int offset) {
        return api.search(API_KEY, query, limit, offset)
                .map(new Func1<ResponseBody, Gif[]>() {
                    @Override
                    public Gif[] call(ResponseBody response) {
                        return toGifs(response);
                    }

                    public Gif[] toGifs(ResponseBody response) {
                        return parseGifs(response);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Reads the whole body as text and converts each element of its data array in order; an empty
     * array gives a zero-length result. IO and JSON failures are rethrown unchecked, which the
     * surrounding map turns into an error on the Single.
     */
    private static Gif[] parseGifs(ResponseBody response) {
        try {
            JSONArray array = new JSONObject(response.string()).getJSONArray("data");
            final int length = array.length();
            Gif[] result = new Gif[length];
            for (int i = 0; i < length; i++) {
                result[i] = Gif.fromJson(array.getJSONObject(i));
            }
            return result;
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
