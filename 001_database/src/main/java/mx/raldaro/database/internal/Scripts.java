/*
 * Turns the raw bytes of plugin migrations into checked, ordered work. normalize removes a BOM,
 * unifies line endings and drops trailing blanks, so the checksum stays the same across platforms.
 * parseIndex reads the index into versions that must run 1, 2, 3 with no gaps. split carves a
 * normalized script into statements and throws if any statement would change the connection's
 * schema or session. Both checksum and split expect text that has already been normalized, because
 * split recognizes only LF line breaks.
 */
package mx.raldaro.database.internal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing and splitting of plugin migrations: an ordered index listing file names, one
 * per line, and a multi-statement script carved at {@code -- runway:next} markers.
 */
public final class Scripts {

    /** Marker line between statements. */
    public static final String SEPARATOR = "-- runway:next";

    /** Per-script size cap in bytes. */
    public static final int MAX_SCRIPT_BYTES = 1024 * 1024;

    /**
     * Allows versions from 1 to 999999999 with no leading zero, so parseInt never overflows. For
     * example, V12__add_users.sql gives version 12.
     */
    private static final Pattern SCRIPT_NAME = Pattern.compile(
            "V([1-9][0-9]{0,8})__([A-Za-z0-9_]{1,100})\\.sql");

    private Scripts() {}

    /** An index entry: the dense version and the exact file name. */
    public record Entry(int version, String fileName) {}

    /** Parse the index, strict: one file name per line, blanks and # comments skipped. */
    public static List<Entry> parseIndex(String text) {
        List<Entry> entries = new ArrayList<>();
        int line = 0;
        // The limit of -1 keeps empty lines. The counter also counts blank and comment lines, so
        // an error names the physical line.
        for (String raw : normalize(text).split("\n", -1)) {
            line++;
            String name = raw.strip();
            if (name.isEmpty() || name.startsWith("#")) continue;
            Matcher m = SCRIPT_NAME.matcher(name);
            if (!m.matches())
                throw new IllegalArgumentException("index line " + line + " is not V<n>__<name>.sql: " + name);
            int version = Integer.parseInt(m.group(1));
            // A version must equal its position among the accepted entries. After V1 and V2, only
            // V3 passes, so a repeat such as V2 or a jump such as V4 is rejected.
            int expected = entries.size() + 1;
            if (version != expected)
                throw new IllegalArgumentException("index line " + line + ": expected V" + expected + ", found " + name);
            entries.add(new Entry(version, name));
        }
        return List.copyOf(entries);
    }

    /** Normalize bytes to text: LF line endings, no per-line trailing whitespace, no BOM. */
    public static String normalize(byte[] bytes) {
        return normalize(new String(bytes, StandardCharsets.UTF_8));
    }

    public static String normalize(String text) {
        String s = text;
        if (!s.isEmpty() && s.charAt(0) == '\uFEFF') s = s.substring(1);
        // CRLF is replaced first, so a Windows line break becomes one newline and not two.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder out = new StringBuilder(s.length());
        for (String line : s.split("\n", -1)) out.append(line.stripTrailing()).append('\n');
        // For example, "a \r\nb\r\n\r\n" becomes "a\nb".
        return out.toString().stripTrailing();
    }

    /** Checksum of a normalized script. */
    public static String checksum(String normalized) {
        return Names.sha256Hex(normalized);
    }

    /**
     * Split a normalized script into statements: carve at separator lines, keep each
     * chunk whole. Comment-only chunks are dropped; USE and session search_path commands
     * are refused — a migration never changes the connection's schema.
     */
    public static List<String> split(String normalized) {
        List<String> statements = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        for (String line : normalized.split("\n", -1)) {
            // A marker line may be indented. A line that has other text after the marker is not a
            // separator and stays inside the chunk.
            if (line.strip().equals(SEPARATOR)) {
                add(statements, chunk.toString());
                chunk.setLength(0);
            } else {
                chunk.append(line).append('\n');
            }
        }
        // Flushes the last chunk, so a script with no markers yields a single statement.
        add(statements, chunk.toString());
        return List.copyOf(statements);
    }

    private static void add(List<String> statements, String chunk) {
        // The stripped body keeps its leading comments when stored. The code after those comments
        // is used only for the refusal check.
        String body = chunk.strip();
        String code = withoutLeadingComments(body);
        if (code.isEmpty()) return;
        Matcher refused = REFUSED.matcher(code);
        // The statement number counts only kept statements, not the dropped comment-only chunks.
        if (refused.find())
            throw new IllegalArgumentException("statement " + (statements.size() + 1)
                    + " changes the connection's schema or session, which a migration may not do: "
                    + firstLine(code));
        statements.add(body);
    }

    /**
     * Code-start refusals: USE, SET SESSION, SET [LOCAL] search_path, and
     * set_config('search_path', ...) — anything that would move the connection's schema.
     */
    private static final Pattern REFUSED = Pattern.compile(
            "(?is)^(use\\b|set\\s+(session\\b|local\\s+search_path\\b|search_path\\b)"
                    + "|select\\s+set_config\\s*\\(\\s*'search_path')");

    /**
     * A chunk's code start: comments are skipped, but a MySQL versioned comment
     * executes its payload — {@code /*!80000 USE a *&#47;} runs as USE — so the payload is
     * unwrapped for the examination and the refusal still applies.
     */
    static String withoutLeadingComments(String text) {
        int i = 0;
        int n = text.length();
        // Skips whitespace, line comments and block comments. An unterminated block comment
        // consumes the rest, so the chunk is dropped as comment-only.
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("--", i)) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (text.startsWith("/*", i) && !text.startsWith("/*!", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else {
                break;
            }
        }
        String rest = text.substring(i);
        if (rest.startsWith("/*!")) {
            String inner = rest.substring(3).replaceFirst("^[0-9]{5,6}", "");
            return inner.stripLeading();   // the examination sees what MySQL will execute
        }
        return rest;
    }

    private static String firstLine(String code) {
        int nl = code.indexOf('\n');
        String line = nl < 0 ? code : code.substring(0, nl);
        // The quoted line is cut to 80 characters so that error messages stay short.
        return line.length() > 80 ? line.substring(0, 80) + "…" : line;
    }
}
