/*
 * Pins the reconcile sweep's two decisions. SiteSchemas.droppable judges whether a recorded schema
 * may be dropped, from its state, its change time and the schema names still mapped to sites.
 * SiteSchemas.parse reads a site folder's token file into a FolderState. A fixed clock keeps the
 * grace arithmetic exact.
 */
package mx.raldaro.database.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** What the reconcile sweep decides: which recorded schemas it drops, and how it reads a site's token file. */
class SweepRulesTest {

    static final Instant NOW = Instant.parse("2026-01-01T12:00:00Z");

    /**
     * The row is always schema rw_s_a_1 of site a, so the mapped set decides whether that one
     * schema is still in use.
     */
    static boolean droppable(String state, Instant changed, Set<String> mapped) {
        return SiteSchemas.droppable(new Registry.SchemaRow("rw_s_a_1", "a", 1, state, changed), mapped, NOW);
    }

    @Test
    void retiredSchemasWaitOutTheirGraceAndLeftoversGo() {
        // A retired schema stays for RETIRED_GRACE after its change. One minute in it is kept; one
        // second past the grace it goes. With no change time it is never dropped.
        assertThat(droppable(SiteSchemas.RETIRED, NOW.minusSeconds(60), Set.of())).isFalse();
        assertThat(droppable(SiteSchemas.RETIRED, NOW.minus(SiteSchemas.RETIRED_GRACE).minusSeconds(1), Set.of())).isTrue();
        assertThat(droppable(SiteSchemas.RETIRED, null, Set.of())).isFalse();
        // A schema left in a staging, creating or dropping state goes at once, unless a site still
        // maps to it.
        for (String leftover : new String[] {SiteSchemas.STAGING, SiteSchemas.CREATING, SiteSchemas.DROPPING}) {
            assertThat(droppable(leftover, NOW, Set.of())).isTrue();
            assertThat(droppable(leftover, NOW, Set.of("rw_s_a_1"))).isFalse();
        }
        // A live schema is kept even after a day.
        assertThat(droppable(SiteSchemas.LIVE, NOW.minusSeconds(86_400), Set.of())).isFalse();
    }

    @Test
    void aTokenFileNamesOnlyItsOwnSite() {
        String token = "0123456789abcdef0123456789abcdef";
        // The file must name this site. A file naming another site is FOREIGN. A token that does
        // not fit the expected form counts as ABSENT. Comment lines before the adopt line are
        // skipped.
        assertThat(SiteSchemas.parse("a", "site: a\ntoken: " + token + "\n"))
                .isEqualTo(new SiteSchemas.Folder(SiteSchemas.FolderState.TOKEN, token));
        assertThat(SiteSchemas.parse("a", "site: b\ntoken: " + token).state()).isEqualTo(SiteSchemas.FolderState.FOREIGN);
        assertThat(SiteSchemas.parse("a", "token: XYZ").state()).isEqualTo(SiteSchemas.FolderState.ABSENT);
        assertThat(SiteSchemas.parse("a", "# restored\n" + SiteSchemas.ADOPT_LINE).state()).isEqualTo(SiteSchemas.FolderState.ADOPT);
        assertThat(SiteSchemas.parse("a", SiteSchemas.FRESH_LINE).state()).isEqualTo(SiteSchemas.FolderState.FRESH);
    }
}
