// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, not served here): the
// signed-in account of the FirebaseAuth stand-in, with only the members the app calls. Like the real
// one, isEmailVerified() shows the state at sign-in or at the last reload().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private static final String GONE = "the account was deleted";

    private final FirebaseAuth auth;
    final FirebaseAuth.Account account;
    boolean verified;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.account = account;
        this.verified = account.verified;
    }

    public String getEmail() {
        return account.email;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    /** The mail is "sent"; FirebaseAuth.applyVerification(email) stands for clicking its link. */
    public Task<Void> sendEmailVerification() {
        if (!auth.exists(account)) return FirebaseAuth.failure(GONE);
        return Tasks.forResult(null);
    }

    public Task<Void> reload() {
        if (!auth.reload(this)) return FirebaseAuth.failure(GONE);
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!auth.exists(account)) return FirebaseAuth.failure(GONE);
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.token(account)));
    }

    public Task<Void> delete() {
        if (!auth.exists(account)) return FirebaseAuth.failure(GONE);
        auth.delete(this);
        return Tasks.forResult(null);
    }
}
