// Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Authentication, not served here): the
// result of FirebaseUser.getIdToken; the token's format is described in FirebaseAuth.java.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
