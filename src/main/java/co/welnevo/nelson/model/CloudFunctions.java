/*
 * Wraps Parse cloud function calls; blockUser sends the user id as "userID" and gets the result in
 * the callback.
 */
package co.welnevo.nelson.model;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Map;

public class CloudFunctions {
  public static final String TAG = CloudFunctions.class.getSimpleName();

  public static void blockUser(String userId, FunctionCallback<String> cb) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("userID", userId);

    ParseCloud.callFunctionInBackground("blockUser", parameters, cb);
  }
}
