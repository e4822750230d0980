package app.ui;

/**
 * Plain data holder. The token and email fields start null until assigned.
 */
public final class AuthRecord {
    public String accessToken, refreshToken, email;
    public boolean enabled; public int level;
}
