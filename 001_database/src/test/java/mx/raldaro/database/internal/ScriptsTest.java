/*
 * Pins the rules a plug-in's migrations rest on. It covers Scripts.parseIndex, which reads the
 * ordered list of script files; normalize and split, which turn a script into statements;
 * checksum, which fingerprints a script; and the Names prefix rules that keep plug-ins' tables
 * apart.
 */
package mx.raldaro.database.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The rules a plug-in's migrations rest on: the index, the statements, the checksum, the prefix. */
class ScriptsTest {

    @Test
    void indexListsDenseVersionsAndSkipsCommentsAndBlanks() {
        // Comment lines and blank lines are skipped, and CRLF endings and surrounding spaces are
        // trimmed. Versions start at 1.
        var entries = Scripts.parseIndex("# site scope\n\nV1__notes.sql\r\n  V2__more.sql  \n");
        assertThat(entries).containsExactly(new Scripts.Entry(1, "V1__notes.sql"), new Scripts.Entry(2, "V2__more.sql"));
        // Versions must be dense. After V1 only V2 is accepted, so both a gap (V3) and a repeat
        // (V1) are refused.
        assertThatThrownBy(() -> Scripts.parseIndex("V1__a.sql\nV3__c.sql"))
                .hasMessage("index line 2: expected V2, found V3__c.sql");
        assertThatThrownBy(() -> Scripts.parseIndex("V1__a.sql\nV1__b.sql")).hasMessageContaining("expected V2");
        // A leading zero and a path both fail the file-name pattern.
        assertThatThrownBy(() -> Scripts.parseIndex("V01__a.sql")).hasMessageContaining("is not V<n>__<name>.sql");
        assertThatThrownBy(() -> Scripts.parseIndex("../V1__a.sql")).hasMessageContaining("is not V<n>__<name>.sql");
    }

    @Test
    void splitCarvesAtMarkersAndDropsCommentOnlyChunks() {
        // normalize drops the byte-order mark and the CRs. A marker line splits even with spaces
        // around it. A chunk holding only comments, like the header, is dropped. A marker followed
        // by more text is not a marker, so it stays in the last statement.
        String script = Scripts.normalize(("\uFEFF-- header only\n-- runway:next\nCREATE TABLE a (x int)\r\n"
                + "  -- runway:next  \n-- a comment\nCREATE INDEX i ON a (x)\n-- runway:next trailing\n")
                .getBytes(StandardCharsets.UTF_8));
        assertThat(Scripts.split(script)).containsExactly("CREATE TABLE a (x int)",
                "-- a comment\nCREATE INDEX i ON a (x)\n-- runway:next trailing");
    }

    @Test
    void statementsThatMoveTheSchemaAreRefused() {
        // Statements are numbered from 1. The keyword is matched in any case, after a block
        // comment, through set_config, and inside a MySQL executable comment.
        assertThatThrownBy(() -> Scripts.split("CREATE TABLE a (x int)\n-- runway:next\nuse other"))
                .hasMessageStartingWith("statement 2 changes the connection's schema or session");
        assertThatThrownBy(() -> Scripts.split("/* x */ SET search_path = other")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Scripts.split("select set_config('search_path', 'x', false)"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Scripts.split("/*!100000 USE other */")).isInstanceOf(IllegalArgumentException.class);
        // Setting a user variable does not touch the schema, so it passes.
        assertThat(Scripts.split("SET @x = 1")).hasSize(1);
    }

    @Test
    void checksumIgnoresLineEndingsAndTrailingBlanksOnly() {
        String unix = Scripts.normalize("CREATE TABLE a (x int)\n".getBytes(StandardCharsets.UTF_8));
        String windows = Scripts.normalize("CREATE TABLE a (x int)  \r\n\r\n".getBytes(StandardCharsets.UTF_8));
        // The checksum is taken after normalize, so CRLF endings and trailing blanks do not change
        // it, while any change to the text does.
        assertThat(Scripts.checksum(windows)).isEqualTo(Scripts.checksum(unix));
        assertThat(Scripts.checksum(Scripts.normalize("CREATE TABLE a (y int)"))).isNotEqualTo(Scripts.checksum(unix));
    }

    @Test
    void prefixesAreFoldedShortenedAndMustNotClash() {
        // Upper case is folded and the hyphen becomes an underscore. An id too long for the limit
        // is cut to exactly PREFIX_MAX characters, keeping its folded head and still ending in two
        // underscores.
        assertThat(Names.pluginPrefix("Notes-Pro")).isEqualTo("notes_pro__");
        String hashed = Names.pluginPrefix("a-very-long-plugin-identifier-indeed");
        assertThat(hashed).hasSize(Names.PREFIX_MAX).startsWith("a_very_long_plu_").endsWith("__");
        // The prefixes clash when one begins with the other: blog__tags__note would fit under
        // both. "blogs__" does not begin with "blog__".
        assertThat(Names.prefixesClash("blog__", "blog__tags__")).isTrue();
        assertThat(Names.prefixesClash("blog__", "blogs__")).isFalse();
        assertThat(Names.isReservedPrefix(Names.pluginPrefix("rw_x"))).isTrue();
    }
}
