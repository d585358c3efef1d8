/*
 * Declares the asynchronous account operations, each returning an RxJava Single, plus an
 * Observable stream of login state changes.
 */
package co.welnevo.nelson.model;

import android.net.Uri;
import android.support.v4.app.Fragment;

import co.welnevo.nelson.model.data.LoginState;

import rx.Observable;
import rx.Single;

public interface AccountService {
  Single<Void> verifySmsCode(String code);
  Single<User> verifyPhone(String countryCode, String number, String regionCode);
  Single<User> loginWithFragment(Fragment fragment);
  Observable<LoginState> observeAccountChanges();
  Single<User> updateProfile(String firstName, String lastName, Uri picUri);
}
