/*
 * Holds provider settings as a mutable bean filled through setters. toSettings adapts the fields
 * into a key lookup and hands it to ProviderSettings.read, so the same blank-to-null rule applies.
 * The password is never stored in a field; it is passed in on each call.
 */
package mx.raldaro.database.spi;

import java.util.Optional;

/**
 * A bean carrier of the provider settings; the password is not held here
 * but passed to {@link #toSettings}.
 */
public class ProviderSettingsProps
{
    /**
     * All fields start null and any of them may stay unset; toSettings turns null or blank values
     * into null.
     */
    private String host;
    private String port;
    private String database;
    private String username;
    private String tls;
    private String caCertificate;
    private String collation;

    /**
     * The settings as a {@link ProviderSettings}.
     *
     * @param password the password, or {@code null}
     * @return the settings with blank normalized to {@code null}.
     */
    public ProviderSettings toSettings(Optional<String> password) {
        // Every key, unknown ones included, yields a non-null Optional, which is empty when the
        // field is null.
        return ProviderSettings.read(key -> Optional.ofNullable(switch (key) {
            case ProviderSettings.HOST  -> host;
            case ProviderSettings.PORT  -> port;
            case ProviderSettings.DATABASE  -> database;
            case ProviderSettings.USERNAME  -> username;
            case ProviderSettings.TLS  -> tls;
            case ProviderSettings.CA_CERTIFICATE -> caCertificate;
            case ProviderSettings.COLLATION   -> collation;
            // A null Optional and an empty Optional both give null here, so in either case no
            // password reaches the settings.
            case ProviderSettings.PASSWORD  -> password == null ? null : password.orElse(null);
            default -> null;
        }));
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }

    public String getDatabase() { return database; }
    public void setDatabase(String database) { this.database = database; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getTls() { return tls; }
    public void setTls(String tls) { this.tls = tls; }

    public String getCaCertificate() { return caCertificate; }
    public void setCaCertificate(String caCertificate) { this.caCertificate = caCertificate; }

    public String getCollation() { return collation; }
    public void setCollation(String collation) { this.collation = collation; }
}
