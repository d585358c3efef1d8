/*
 * Fetches Firebase Remote Config and turns its delimited string values into Category arrays. The
 * constructor loads XML defaults, and fetchConfig wraps a fetch followed by activation in a
 * Single. getCategories runs that fetch on every subscription, then reads the category, topic and
 * emoji lists from the active values.
 */
package co.welnevo.nelson.model.repositories.firebase;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Category;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RemoteConfigRepository {

    /**
     * Passed unchanged to fetch as its cache expiration in seconds; TimeUnit gives 12 * 60 = 720.
     */
    private static final long CACHE_EXPIRATION = TimeUnit.MINUTES.toSeconds(12);

    private final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigRepository() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The XML defaults give getString values before any fetched set has been activated.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    private Single<Void> fetchConfig() {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                remoteConfig.fetch(CACHE_EXPIRATION).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activation makes the fetched values the ones getString returns;
                            // without it, getCategories would read the previously active set.
                            remoteConfig.activateFetched();
                            subscriber.onSuccess(null);
                        } else {
                            // A failed fetch errors the Single, so getCategories emits no
                            // categories at all rather than building them from the defaults.
                            subscriber.onError(task.getException());
                        }
                    }
                });
            }
        });
    }

    Single<Category[]> getCategories() {
        // subscribeOn moves the subscription, and so the fetch request, onto the io scheduler.
        return fetchConfig().map(new Func1<Void, Category[]>() {
            @Override
            public Category[] call(Void ignored) {

                String delimiter = remoteConfig.getString("default_topics_delimiter");
                // String.split treats the delimiter as a regular expression, so a delimiter
                // containing regex characters changes how the lists are cut.
                String[] defaultTopics = remoteConfig.getString("default_topics").split(delimiter);
                String[] categoryNames = remoteConfig.getString("topic_categories").split(delimiter);

                int categoriesCount = categoryNames.length;
                Category[] categories = new Category[categoriesCount];

                for (int i = 0; i < categoriesCount; i++) {
                    String categoryName = categoryNames[i];

                    // Load key and emojis
                    String valuesKey = String.format("topic_values_%s", categoryName);
                    String emojisKey = String.format("topic_emojis_%s", categoryName);
                    // A list with no delimiter in it splits to one element and is replaced by the
                    // default topics; for example, with delimiter "," the value "a,b" keeps two
                    // options, while "a" uses the defaults.
                    String[] values = remoteConfig.getString(valuesKey).split(delimiter);

                    // Fall back to the default topics
                    if (values.length == 1) {
                        values = defaultTopics;
                    }

                    String[] emojis = remoteConfig.getString(emojisKey).split(delimiter);

                    // Build options
                    int optionsCount = values.length;
                    Category.CategoryOption[] options = new Category.CategoryOption[optionsCount];

                    for (int j = 0; j < optionsCount; j++) {
                        String name = values[j];
                        // Emojis pair with values by position; with three values and two emojis
                        // the third option gets a null emoji, and extra emojis are ignored.
                        String emoji = emojis.length > j ? emojis[j] : null;

                        options[j] = new Category.CategoryOption(name, emoji);
                    }

                    categories[i] = new Category(categoryName, options);
                }

                return categories;
            }
        }).subscribeOn(Schedulers.io());
    }

}
