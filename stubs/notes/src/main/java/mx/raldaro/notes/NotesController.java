/*
 * The notes plug-in's pages: add and list the notes of the current site, or of a site named by
 * id from background work, and one app-scope action. Answers are plain text.
 */
package mx.raldaro.notes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import mx.raldaro.database.spi.DatabaseException;
import mx.raldaro.database.spi.Databases;
import mx.raldaro.database.spi.Dialect;
import mx.raldaro.database.spi.PluginDatabase;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.database.spi.ScopeNotReadyException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Notes, per site. */
@RestController
public class NotesController {

    /** Notes per page. */
    static final int PAGE = 10;

    private final Databases databases;
    private final NotesConsumer consumer;

    public NotesController(Databases databases, NotesConsumer consumer) {
        this.databases = databases;
        this.consumer = consumer;
    }

    private PluginDatabase db() {
        return databases.of(consumer);
    }

    @GetMapping("/sites/{site}/notes")
    public String list(@PathVariable String site, @RequestParam(defaultValue = "0") int page) {
        return list(db().currentSite(), page);
    }

    @PostMapping("/sites/{site}/notes")
    public String add(@PathVariable String site, @RequestParam String text) {
        return add(db().currentSite(), text);
    }

    @GetMapping("/notes/site/{site}")
    public String listInBackground(@PathVariable String site, @RequestParam(defaultValue = "0") int page) {
        return list(db().siteInBackground(site), page);
    }

    @PostMapping("/notes/site/{site}")
    public String addInBackground(@PathVariable String site, @RequestParam String text) {
        return add(db().siteInBackground(site), text);
    }

    /** The app-wide action: counts its own calls in the app schema. */
    @PostMapping("/notes/app")
    public String app() {
        Dialect d = db().dialect();
        long hits = db().app().transaction(c -> {
            try (PreparedStatement up = c.prepareStatement(
                    "UPDATE " + d.quote("notes__stats") + " SET hits = hits + 1 WHERE name = 'app'")) {
                if (up.executeUpdate() == 0) {
                    try (PreparedStatement in = c.prepareStatement(
                            "INSERT INTO " + d.quote("notes__stats") + " (name, hits) VALUES ('app', 1)")) {
                        in.executeUpdate();
                    }
                }
            }
            try (PreparedStatement q = c.prepareStatement(
                    "SELECT hits FROM " + d.quote("notes__stats") + " WHERE name = 'app'");
                 ResultSet rs = q.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        });
        return "app actions: " + hits + "\n";
    }

    private String add(Scope scope, String text) {
        Dialect d = db().dialect();
        long id = scope.transaction(c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + d.quote("notes__note")
                    + " (id, body) VALUES (" + d.nextValue("notes__note_id") + ", ?)")) {
                ps.setString(1, text);
                ps.executeUpdate();
            }
            return d.lastValue(c, "notes__note_id");
        });
        return "note " + id + " added to site " + scope.siteId() + "\n";
    }

    private String list(Scope scope, int page) {
        Dialect d = db().dialect();
        return scope.read(c -> {
            StringBuilder out = new StringBuilder();
            try (PreparedStatement ps = c.prepareStatement("SELECT id, body FROM " + d.quote("notes__note")
                    + " ORDER BY id " + d.limitOffset(PAGE, page * PAGE));
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.append(rs.getLong(1)).append(": ").append(rs.getString(2)).append('\n');
                }
            }
            return out.toString();
        });
    }

    @ExceptionHandler(ScopeNotReadyException.class)
    public ResponseEntity<String> notReady(ScopeNotReadyException e) {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.reason() + ": " + e.getMessage() + "\n");
    }

    @ExceptionHandler(DatabaseException.class)
    public ResponseEntity<String> unavailable(DatabaseException e) {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage() + "\n");
    }

    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<String> refused(RuntimeException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage() + "\n");
    }
}
