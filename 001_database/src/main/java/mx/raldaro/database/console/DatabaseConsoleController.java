/*
 * Serves the database plugin's operator console. A GET renders the health snapshot inside the
 * operator layout. Three POST actions run a connection test or a schema recovery, then redirect
 * with their outcome as a flash attribute. Test actions return to the plugin settings dialogue and
 * recovery returns to this screen's base path, so each page reads its own pair of flash keys.
 * Every message goes through Messages.console with an English fallback, and test-result keys are
 * derived from the result category's name.
 */
package mx.raldaro.database.console;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.database.internal.ConnectionTester;
import mx.raldaro.database.internal.Consumer;
import mx.raldaro.database.internal.DatabaseCore;
import mx.raldaro.database.internal.DatabaseRuntime;
import mx.raldaro.database.internal.DatabasesImpl;
import mx.raldaro.database.internal.Migrator;
import mx.raldaro.database.internal.ProviderChoice;
import mx.raldaro.database.internal.Registry;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The plugin's console screen, rendered under the operator layout.
 *
 * <p>GET renders the health screen (snapshot from {@link DatabaseScreens#health}), and the
 * actions POST back: a one-shot connection test ({@link ConnectionTester}) and the recovery
 * of a problem row. Every endpoint is gated on {@code CONFIGURE_PLATFORM}.
 */
@Controller
@ConsoleScreen
@RequestMapping("/__app/database")
public class DatabaseConsoleController {

    /** Controller base path. */
    static final String BASE = "/__app/database";

    /** The gate every screen + action carry. */
    static final String GATE = "@authz.may('CONFIGURE_PLATFORM')";

    /** The console content template this controller renders into the layout's content slot. */
    static final String CONTENT = "__plugin__/database/health";

    /** Page-title message key. */
    static final String TITLE_KEY = "database.console.title";

    /** Flash key carrying the recovery result to the redirected GET. */
    static final String FLASH = "databaseFlash";
    /** Flash key carrying the error result to the redirected GET. */
    static final String FLASH_ERROR = "databaseError";
    /** Flash key carrying a successful connection-test outcome to the settings dialogue. */
    static final String TEST_FLASH = "databaseTest";
    /** Flash key carrying a failed connection-test outcome. */
    static final String TEST_FLASH_ERROR = "databaseTestError";
    /** The settings dialogue the connection tests return to. */
    static final String SETTINGS_PAGE = "/__app/plugins/database/settings#db-tests";

    private static final Logger log = LoggerFactory.getLogger(DatabaseConsoleController.class);

    private final DatabaseScreens screens;

    private final ConnectionTester tester;

    private final DatabaseCore core;

    private final DatabasesImpl databases;

    private final Messages messages;

    public DatabaseConsoleController(final DatabaseScreens screens,
                                     final ConnectionTester tester,
                                     final DatabaseCore core, final DatabasesImpl databases,
                                     final Messages messages) {
        this.screens = screens;
        this.tester = tester;
        this.core = core;
        this.databases = databases;
        this.messages = messages;
    }

    /** The health screen, the console's landing page. */
    @GetMapping
    @PreAuthorize(GATE)
    public String health(final Model model) {
        // The returned view is the shared layout, and the actual content template travels in the
        // model under contentTemplate together with the snapshot (db) and the title key.
        model.addAttribute("db", this.screens.health());
        model.addAttribute("contentTemplate", CONTENT);
        model.addAttribute("pageTitleKey", TITLE_KEY);
        return "operator/op-layout";
    }

    /** The one-shot test against the running runtime. Returns to the settings dialogue. */
    @PostMapping("/test-running")
    @PreAuthorize(GATE)
    public String testRunning(final RedirectAttributes redirectAttributes) {
        // The tester runs against the current runtime, and result() turns its category into a
        // message and redirects to the settings dialogue.
        return result(redirectAttributes, this.tester.running());
    }

    /**
     * The one-shot test from the saved settings of one provider, which must be testable.
     * Returns to the settings dialogue.
     */
    @PostMapping("/test-saved")
    @PreAuthorize(GATE)
    public String testSaved(
            @RequestParam(name = "provider", defaultValue = "") final String provider,
            final RedirectAttributes redirectAttributes) {
        // A provider outside the testable set, including the blank default when the parameter is
        // absent, gets a NO_PROVIDER result built here and never reaches the tester. Its detail is
        // ProviderChoice.plugin applied to the name, or to "?" when the name is blank.
        if (!this.tester.testable().contains(provider)) {
            return result(redirectAttributes,
                    new ConnectionTester.Result(ConnectionTester.Category.NO_PROVIDER,
                            ProviderChoice.plugin(provider.isBlank() ? "?" : provider)));
        }
        return result(redirectAttributes, this.tester.saved(provider));
    }

    /** The recovery action for one problem row. */
    @PostMapping("/recover")
    @PreAuthorize(GATE)
    public String recover(@RequestParam(name = "schema") final String schema,
                          @RequestParam(name = "plugin") final String plugin,
                          @RequestParam(name = "action") final String action,
                          final RedirectAttributes redirectAttributes) {
        final Migrator.Recovery recovery;
        try {
            // Upper-casing with Locale.ROOT lets any casing of a constant name match regardless of
            // the server locale. A name matching no constant throws IllegalArgumentException and
            // ends in the "Unknown action." flash.
            recovery = Migrator.Recovery.valueOf(action.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            return back(redirectAttributes, FLASH_ERROR,
                    console("database.recover.unknown", "Unknown action."));
        }
        final DatabaseRuntime runtime = this.core.runtime();
        // Checked before any registry read, so an unavailable database gets its own message rather
        // than the generic failure.
        if (!runtime.available()) {
            return back(redirectAttributes, FLASH_ERROR,
                    console("database.recover.unavailable", "The database is not available."));
        }
        try {
            // The issue is looked up again by schema and plugin id instead of being taken from the
            // form. A row resolved since the page was rendered therefore matches nothing, and only
            // the first match is used.
            final Optional<Registry.Issue> issue = runtime.registry().issues().stream()
                    .filter(candidate -> candidate.schema().equals(schema)
                            && candidate.pluginId().equals(plugin))
                    .findFirst();
            // Recovery needs the consumer object itself, so a plugin id that is not among the
            // registered consumers also ends in the "no such problem" flash.
            final Optional<Consumer> consumer = this.databases.consumers().stream()
                    .filter(c -> c.pluginId().equals(plugin))
                    .findFirst();
            if (issue.isEmpty() || consumer.isEmpty()) {
                // the issue is gone or the plugin is not a consumer — nothing acts
                return back(redirectAttributes, FLASH_ERROR,
                        console("database.recover.none",
                                "There is no such problem to act on (it may have been resolved)."));
            }
            final Registry.Issue i = issue.get();
            // The scope kind comes from the issue's schema: equal to the registry's app schema
            // means APP, and any other schema means SITE.
            final Scope.Kind kind = i.schema().equals(runtime.registry().appSchema())
                    ? Scope.Kind.APP : Scope.Kind.SITE;
            // This call is what changes data. The audit line below is written only when it returns
            // normally; a thrown failure goes to the catch instead.
            this.core.migrator().recover(consumer.get(), kind, i.schema(), recovery);
            // Logged at warn with the operator name and the issue's prior state and version, so
            // each manual recovery leaves an audit record.
            log.warn("database: operator '{}' ran {} for plugin '{}' in schema '{}' (was {} at version {})",
                    operator(), recovery, plugin, i.schema(), i.state(), i.version());
        } catch (final SQLException | RuntimeException e) {
            // SQLException and runtime failures alike become the generic failed flash. The detail
            // text from describe goes only to the log, never to the page.
            log.warn("database: recovery {} for plugin '{}' in schema '{}' failed: {}",
                    recovery, plugin, schema, DatabaseRuntime.describe(e));
            return back(redirectAttributes, FLASH_ERROR,
                    console("database.recover.failed", "The action failed; see the log."));
        }
        return back(redirectAttributes, FLASH,
                console("database.recover.done",
                        "Done. The plugin checks its tables again on its next database call."));
    }

    private String result(final RedirectAttributes redirectAttributes,
                          final ConnectionTester.Result result) {
        // The key follows the category name: AUTHENTICATION gives database.test.authentication,
        // and DATABASE_MISSING gives database.test.database_missing.
        final String key = "database.test." + result.category().name().toLowerCase(Locale.ROOT);
        // Any category without its own case takes the default branch, which uses the fixed key
        // database.test.other instead of the derived one.
        final String text = switch (result.category()) {
            case OK -> console(key, "Connected: {0}.", result.detail());
            case INVALID_SETTINGS -> console(key, "The settings cannot be used: {0}", result.detail());
            case NO_PROVIDER -> console(key, "The provider plugin {0} is not installed.", result.detail());
            case UNREACHABLE -> console(key, "The server could not be reached.");
            case TLS -> console(key, "The TLS handshake failed (certificate or TLS settings).");
            case AUTHENTICATION -> console(key, "The server refused the username or password.");
            case DATABASE_MISSING -> console(key, "The database does not exist on the server, or the account has no access to it.");
            case UNSUPPORTED_SERVER -> console(key, "The server is not supported: {0}", result.detail());
            case NOT_AVAILABLE -> console(key, "The database is not in use: {0}", result.detail());
            default -> console("database.test.other", "The test failed; see the server log.");
        };
        // Only OK lands under TEST_FLASH. Every other category, NOT_AVAILABLE included, is shown
        // as an error flash.
        redirectAttributes.addFlashAttribute(
                result.category() == ConnectionTester.Category.OK ? TEST_FLASH : TEST_FLASH_ERROR,
                text);
        return "redirect:" + SETTINGS_PAGE;
    }

    /** The authenticated operator — the audit name for every recovery the console runs. */
    private static String operator() {
        // Read from the security context bound to the current request thread; with no
        // authentication the audit line names "unknown".
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null ? "unknown" : auth.getName();
    }

    private String console(final String code, final String fallback, final Object... args) {
        // The arguments fill the {0} placeholders of the fallback texts used above.
        return this.messages.console(code, fallback, args);
    }

    private static String back(final RedirectAttributes redirectAttributes, final String kind,
                               final String text) {
        // A flash attribute survives exactly one redirect, so the message shows on the next GET of
        // the base path and is gone on a later reload.
        redirectAttributes.addFlashAttribute(kind, text);
        return "redirect:" + BASE;
    }

}
