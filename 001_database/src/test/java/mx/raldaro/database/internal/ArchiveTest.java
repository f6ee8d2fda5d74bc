package mx.raldaro.database.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** Reading a backup's database entries, and what is refused before anything is written. */
class ArchiveTest {

    static final String HEADER = "{\"columns\":[{\"name\":\"id\",\"type\":\"BIGINT\"},{\"name\":\"body\",\"type\":\"VARCHAR(100)\"}]}";

    /** A backup of one table of plug-in notes holding the given rows (JSON arrays). */
    static Map<String, byte[]> archive(String... rows) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var gzip = new GZIPOutputStream(bytes)) {
            gzip.write((HEADER + "\n" + String.join("\n", rows) + (rows.length > 0 ? "\n" : "")).getBytes(StandardCharsets.UTF_8));
        }
        byte[] part = bytes.toByteArray();
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("manifest.json", ("{\"format\":1,\"dialect\":\"postgresql\",\"plugins\":{\"notes\":{\"version\":2}},"
                + "\"tables\":[{\"name\":\"notes__note\",\"plugin\":\"notes\"}],"
                + "\"sequences\":[{\"name\":\"notes__note_id\",\"plugin\":\"notes\",\"next\":\"7\",\"increment\":\"1\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        entries.put("tables/notes__note/index.json", ("{\"table\":\"notes__note\"," + HEADER.substring(1, HEADER.length() - 1)
                + ",\"rows\":" + rows.length + ",\"parts\":[{\"name\":\"part-00001.jsonl.gz\",\"rows\":" + rows.length
                + ",\"sha256\":\"" + Names.sha256Hex(part) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        entries.put("tables/notes__note/part-00001.jsonl.gz", part);
        entries.put("state.json", "{\"schema\":\"present\"}".getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    static Archive.Entries entries(Map<String, byte[]> map) {
        return new Archive.Entries() {
            @Override
            public boolean has(String entry) {
                return map.containsKey(entry);
            }

            @Override
            public byte[] read(String entry) throws IOException {
                if (!map.containsKey(entry)) {
                    throw new IOException("no " + entry);
                }
                return map.get(entry);
            }
        };
    }

    static Archive read(Map<String, byte[]> map, boolean postgres) throws IOException {
        return Archive.read(entries(map), 1024 * 1024, postgres);
    }

    static void replace(Map<String, byte[]> map, String entry, String from, String to) {
        map.put(entry, new String(map.get(entry), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsTheStateTheManifestAndEveryRow() throws Exception {
        var map = archive("[1,\"one\"]", "[\"12345678901234567890\",null]");
        assertThat(Archive.state(entries(map))).contains("present");
        Archive archive = read(map, true);
        assertThat(archive.plugins).containsEntry("notes", 2);
        assertThat(archive.tables("notes")).singleElement().satisfies(t -> assertThat(t.rows()).isEqualTo(2));
        assertThat(archive.sequences("notes")).containsExactly(new Archive.Sequence("notes__note_id", "notes", 7, 1));
        List<Object[]> rows = new ArrayList<>();
        Archive.forEachRow(map.get("tables/notes__note/part-00001.jsonl.gz"), "notes__note",
                archive.tables.get(0).columns(), 1 << 20, new long[1], rows::add);
        assertThat(rows).containsExactly(new Object[] {1L, "one"}, new Object[] {"12345678901234567890", null});
        assertThat(Archive.state(entries(Map.of()))).isEmpty();
    }

    @Test
    void refusesWhatDoesNotAddUp() throws Exception {
        var noManifest = archive("[1,\"a\"]");
        noManifest.remove("manifest.json");
        assertThatThrownBy(() -> read(noManifest, false)).hasMessage("the database backup has no manifest");

        var format = archive("[1,\"a\"]");
        replace(format, "manifest.json", "\"format\":1", "\"format\":2");
        assertThatThrownBy(() -> read(format, false)).hasMessageContaining("format is not one this plugin reads");

        var unlisted = archive("[1,\"a\"]");
        replace(unlisted, "manifest.json", "\"plugin\":\"notes\"}]", "\"plugin\":\"other\"}]");
        assertThatThrownBy(() -> read(unlisted, false)).hasMessageContaining("belongs to a plugin the manifest does not list");

        var badName = archive("[1,\"a\"]");
        replace(badName, "manifest.json", "\"name\":\"notes__note\"", "\"name\":\"../x\"");
        assertThatThrownBy(() -> read(badName, false)).hasMessage("the database backup holds a malformed table name");

        var damaged = archive("[1,\"a\"]");
        damaged.get("tables/notes__note/part-00001.jsonl.gz")[12] ^= 1;
        assertThatThrownBy(() -> read(damaged, false)).hasMessageContaining("does not match its checksum");

        var count = archive("[1,\"a\"]");
        replace(count, "tables/notes__note/index.json", "\"rows\":1,\"parts\"", "\"rows\":2,\"parts\"");
        assertThatThrownBy(() -> read(count, false)).hasMessage("table notes__note row count does not add up");

        var shape = archive("[1,\"a\",3]");
        assertThatThrownBy(() -> read(shape, false)).hasMessageContaining("has the wrong number of values");

        var nested = archive("[1,{\"a\":1}]");
        assertThatThrownBy(() -> read(nested, false)).hasMessage("a value in the backup is not a scalar");

        assertThatThrownBy(() -> Archive.read(entries(archive("[1,\"a\"]")), 10, false))
                .hasMessage("the database backup is larger than the backup budget");

        var nul = archive("[1,\"a\\u0000b\"]");
        assertThat(read(nul, false).tables).hasSize(1);
        assertThatThrownBy(() -> read(nul, true)).hasMessageContaining("NUL character, which PostgreSQL cannot store");
    }
}
