/*
 * The consumption settings bound under runway.plugin.database.*: which provider, the namespace,
 * the pool cap, the statement timeout and the backup budget. The tuning values stay null when
 * unset, and DatabaseConfig.from supplies their fallbacks. The server keys of database 1.x are
 * still bound here, inherited from ProviderSettingsProps, only so that legacyKeys can name those
 * left in this old place.
 */
package mx.raldaro.database.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mx.raldaro.database.spi.ProviderSettings;
import mx.raldaro.database.spi.ProviderSettingsProps;

/**
 * The database plugin's own settings.
 */
public class DatabaseProps extends ProviderSettingsProps {

    private String provider;
    private String namespace;
    private Integer poolMax;
    private Integer statementTimeoutSeconds;
    private Integer backupBudgetMiB;
    /** A server key of database 1.x, like the inherited ones. */
    private String password;

    /** The server keys, by their {@link ProviderSettings} names, still set here. */
    public List<String> legacyKeys() {
        ProviderSettings s = toSettings(Optional.ofNullable(password));
        String[] values = {s.host(), s.port(), s.database(), s.username(), s.password(), s.tls(),
                s.caCertificate(), s.collation()};
        List<String> names = List.of(ProviderSettings.HOST, ProviderSettings.PORT, ProviderSettings.DATABASE,
                ProviderSettings.USERNAME, ProviderSettings.PASSWORD, ProviderSettings.TLS,
                ProviderSettings.CA_CERTIFICATE, ProviderSettings.COLLATION);
        List<String> set = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // ProviderSettings.read has already turned blank values into null.
            if (values[i] != null) {
                set.add(names.get(i));
            }
        }
        return set;
    }

    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public String getNamespace() { return namespace; }
    public void setNamespace(String namespace) { this.namespace = namespace; }

    public Integer getPoolMax() { return poolMax; }
    public void setPoolMax(Integer poolMax) { this.poolMax = poolMax; }

    public Integer getStatementTimeoutSeconds() { return statementTimeoutSeconds; }
    public void setStatementTimeoutSeconds(Integer statementTimeoutSeconds) {
        this.statementTimeoutSeconds = statementTimeoutSeconds;
    }

    public Integer getBackupBudgetMiB() { return backupBudgetMiB; }
    public void setBackupBudgetMiB(Integer backupBudgetMiB) { this.backupBudgetMiB = backupBudgetMiB; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
