// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: it holds this installation's push
// token, which Google's servers would issue; here whoever stands in for them sets it.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Null until set; Firebase fetches one.
     */
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
