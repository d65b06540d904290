// Stand-in for the Firebase Authentication result: what a successful sign-in task holds.
package com.google.firebase.auth;

/**
 * The result of a successful sign-in; callers only check that the task succeeded.
 */
public class AuthResult {

    /**
     * Unlike Firebase's AuthResult interface, this class has no getUser.
     */
    AuthResult() {
    }
}
