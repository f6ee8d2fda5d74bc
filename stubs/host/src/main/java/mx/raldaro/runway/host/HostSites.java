/*
 * Stand-in for the runway platform: the sites are the folders under <home>/sites.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.Sites;

import org.springframework.stereotype.Component;

/** The host's sites, one folder each. */
@Component
public class HostSites implements Sites {

    /** A site id: lower-case letters, digits and hyphens. */
    static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,62}");

    private final Path root;

    public HostSites(HostProps props) {
        this.root = props.home().resolve("sites");
    }

    @Override
    public Optional<SiteView> find(String id) {
        return id != null && ID.matcher(id).matches() && Files.isDirectory(root.resolve(id))
                ? Optional.of(new SiteView(id)) : Optional.empty();
    }

    /** The site ids, sorted. */
    public List<String> list() throws IOException {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> dirs = Files.list(root)) {
            return dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(id -> ID.matcher(id).matches()).sorted().toList();
        }
    }

    /** The site's folder. */
    Path folder(String id) {
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("a site id is lower-case letters, digits and hyphens");
        }
        return root.resolve(id);
    }
}
