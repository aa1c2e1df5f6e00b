/*
 * Stand-in for the Branch deep-link SDK's error type (its servers can't be had here).
 */
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
