/*
 * Turns search box and text field input into Observables of query strings. Each one emits a value
 * only after 900 ms pass without newer input, and the timing runs on the Android main thread.
 */
package co.welnevo.nelson.util;

import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

public class RxSearch {

    public static Observable<String> searchQueries(final SearchView searchView) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Each subscription sets the SearchView's only query listener, which replaces any
                // earlier one, so only the latest subscriber gets values. Returning false leaves
                // SearchView's default handling in place.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // A submit sends the same text through the debounce as typing does.
                        subscriber.onNext(s);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String  s) {
                        subscriber.onNext(s);
                        return false;
                    }
                });
            }
        }).debounce(900, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static Observable<String> textChanges(final EditText editText) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Unlike the SearchView listener, watchers are added, so each subscription
                // attaches another watcher to the field.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        subscriber.onNext(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }).debounce(900, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread());
    }
}
