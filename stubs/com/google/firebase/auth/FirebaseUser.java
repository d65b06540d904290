// Stand-in for the Firebase Authentication user: the anonymous user FirebaseAuth signs in.
package com.google.firebase.auth;

/**
 * A signed-in user; callers only check whether there is one.
 */
public class FirebaseUser {

    /**
     * Unlike Firebase's FirebaseUser, this has no uid or other properties.
     */
    FirebaseUser() {
    }
}
