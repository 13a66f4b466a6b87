// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication, not served here): the
// result of a sign-in task. The app reads none of its members.
package com.google.firebase.auth;

public interface AuthResult {
}
