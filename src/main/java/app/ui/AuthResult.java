package app.ui;

/** Outcome of an account call. expired marks a session the server no longer accepts. */
public final class AuthResult {
    public final boolean success, expired;
    public final String message;
    // Set by the login answer only
    public boolean requirePasswordReset, forgotPasswordRecommended;
    public String resetChallengeToken = "";

    public AuthResult(boolean success, String message) {
        this.success = success;
        this.message = message;
        this.expired = false;
    }

    /** A failure; expired sends the user back to the login screen. */
    public AuthResult(String message, boolean expired) {
        this.success = false;
        this.message = message;
        this.expired = expired;
    }
}
