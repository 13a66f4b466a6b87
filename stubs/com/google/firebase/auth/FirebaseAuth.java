// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, not served here): a plain
// sign-in service kept in memory in this JVM, with only the members the app calls.
//
// Accounts live in a static registry (email -> account). Email sign-up and sign-in check the password;
// a new email account is unverified until applyVerification(email) is called (the verification link
// "clicked"); accounts that sign in with Google are verified. Tasks complete at once and deliver their
// listeners the way play-services-tasks does (on the main thread).
//
// ID token format (read by the hub replacement, stubs/hub): a plain unsigned token
//     "stub." + base64url-without-padding(UTF-8 JSON {"uid", "email", "name", "email_verified"})
// where name is "" when the account has none (email accounts). Google ID tokens accepted by
// signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)) are the ones the googleid
// stand-in makes: "google." + base64url(JSON {"sub", "email", "name"}).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static int nextUid = 1;

    private volatile FirebaseUser currentUser;

    /** One registered account. */
    static final class Account {
        final String uid;
        final String email;
        String password;
        String name;
        boolean verified;

        Account(String email, String password, String name, boolean verified) {
            this.uid = "uid" + nextUid++;
            this.email = email;
            this.password = password;
            this.name = name;
            this.verified = verified;
        }
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test hook: the verification link sent to this address has been clicked. */
    public static void applyVerification(String email) {
        synchronized (ACCOUNTS) {
            Account account = ACCOUNTS.get(email);
            if (account != null) account.verified = true;
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (ACCOUNTS) {
            Account account = ACCOUNTS.get(email);
            if (account == null || account.password == null || !account.password.equals(password)) {
                return failure("email and password do not match an account");
            }
            return Tasks.forResult(signIn(account));
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (ACCOUNTS) {
            if (email.isEmpty() || password.isEmpty()) {
                return failure("an email and a password are needed");
            }
            if (ACCOUNTS.containsKey(email)) {
                return failure("an account with this email exists already");
            }
            Account account = new Account(email, password, null, false);
            ACCOUNTS.put(email, account);
            return Tasks.forResult(signIn(account));
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (ACCOUNTS) {
            if (!ACCOUNTS.containsKey(email)) {
                return failure("no account with this email");
            }
            return Tasks.forResult(null);
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        synchronized (ACCOUNTS) {
            JSONObject claims = credential.idToken == null ? null : decode(credential.idToken, "google.");
            String email = claims == null ? "" : claims.optString("email");
            if (email.isEmpty()) {
                return failure("not a Google ID token of the googleid stand-in");
            }
            Account account = ACCOUNTS.get(email);
            if (account == null) {
                account = new Account(email, null, claims.optString("name"), true);
                ACCOUNTS.put(email, account);
            }
            // Google vouches for the address.
            account.verified = true;
            if (account.name == null || account.name.isEmpty()) account.name = claims.optString("name");
            return Tasks.forResult(signIn(account));
        }
    }

    public void signOut() {
        currentUser = null;
    }

    static <T> Task<T> failure(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }

    private AuthResult signIn(Account account) {
        currentUser = new FirebaseUser(this, account);
        return new AuthResult() { };
    }

    // Members that FirebaseUser reaches through its auth.

    boolean reload(FirebaseUser user) {
        synchronized (ACCOUNTS) {
            Account account = ACCOUNTS.get(user.account.email);
            if (account != user.account) return false;
            user.verified = account.verified;
            return true;
        }
    }

    boolean exists(Account account) {
        synchronized (ACCOUNTS) {
            return ACCOUNTS.get(account.email) == account;
        }
    }

    void delete(FirebaseUser user) {
        synchronized (ACCOUNTS) {
            ACCOUNTS.remove(user.account.email, user.account);
            FirebaseUser current = currentUser;
            if (current != null && current.account == user.account) currentUser = null;
        }
    }

    static String token(Account account) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", account.uid).put("email", account.email)
                .put("name", account.name == null ? "" : account.name).put("email_verified", account.verified);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return "stub." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject decode(String token, String prefix) {
        if (!token.startsWith(prefix)) return null;
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(token.substring(prefix.length()));
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | org.json.JSONException e) {
            return null;
        }
    }
}
