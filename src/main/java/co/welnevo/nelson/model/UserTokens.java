/*
 * Parse object of class UserTokens holding the Firebase custom sign-in token.
 */
package co.welnevo.nelson.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("UserTokens")
public class UserTokens extends ParseObject {

    public String getFirebaseAuthToken() {
        return getString("firebaseAuthToken");
    }
}
