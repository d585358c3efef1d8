package co.welnevo.nelson.model;

import android.net.Uri;
import android.support.v4.app.Fragment;

import co.welnevo.nelson.model.data.LoginState;

import rx.Observable;
import rx.Single;

/**
 * Account and profile operations. Each Single gives one result or an error. observeAccountChanges
 * keeps emitting login states.
 */
public interface AccountService {
  Single<Void> requestSmsCode(String phoneNumber);
  Single<User> verifyPhone(String cellNumber, String tokenText, String verificationCode);
  Single<User> loginWithFragment(Fragment fragment);
  Observable<LoginState> observeAccountChanges();
  Single<User> updateProfile(String firstName, String lastName, Uri picUri);
}
