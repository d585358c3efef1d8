package co.welnevo.nelson.util;

import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import rx.d_2;
import rx.i_2;

public class RxSearch {

    public static d_2<String> searchQueries(final SearchView searchView) {
        // The listener is attached only when the Observable is subscribed. setOnQueryTextListener
        // holds one listener, so a new subscription replaces the previous one.
        return d_2.a(new d_2.a_2<String>() {
            @Override
            public void call(final i_2<? super String> subscriber) {
                searchView.setOnQueryTextListener(new SearchView.c_2() {
                    @Override
                    public boolean a(String s) {
                        subscriber.onNext(s);
                        // Returning false reports the event as not handled, so SearchView's
                        // default behaviour still runs.
                        return false;
                    }

                    @Override
                    public boolean b(String  s) {
                        subscriber.onNext(s);
                        return false;
                    }
                });
            }
        }).a(900, TimeUnit.MILLISECONDS, rx.a.b.a_2.a());
    }

    public static d_2<String> textChanges(final EditText editText) {
        return d_2.a(new d_2.a_2<String>() {
            @Override
            public void call(final i_2<? super String> subscriber) {
                // Each subscription adds another watcher. Nothing here removes one.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Emits the whole current text after every edit, not just the changed
                        // part.
                        subscriber.onNext(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }).a(900, TimeUnit.MILLISECONDS, rx.a.b.a_2.a());
    }
}
