/*
 * Stand-in for the runway platform: the host's own pages. The plug-in settings page (with the
 * database plug-in's connection tests), and the sites: create and delete (each sends a local
 * SiteLifecycleEvent to every SiteEventListener), back up a site into a zip holding each
 * BackupParticipant's entries under its key(), restore one from such a zip, and each site's
 * database line.
 */
package mx.raldaro.runway.host;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import mx.raldaro.database.console.DatabaseScreens;
import mx.raldaro.database.internal.ConnectionTester;
import mx.raldaro.runway.spi.BackupParticipant;
import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.spi.service.SiteEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/** The host's pages. */
@Controller
public class HostPages {

    private static final Logger log = LoggerFactory.getLogger(HostPages.class);

    private final PluginHost plugins;
    private final HostSites sites;

    public HostPages(PluginHost plugins, HostSites sites) {
        this.plugins = plugins;
        this.sites = sites;
    }

    @GetMapping("/")
    public String home() {
        return "redirect:/__app/sites";
    }

    /** A plug-in's settings page; the database plug-in's holds its connection tests. */
    @GetMapping("/__app/plugins/{id}/settings")
    public String settings(@PathVariable String id, Model model) {
        model.addAttribute("plugin", id);
        model.addAttribute("installed", plugins.context(id).isPresent());
        model.addAttribute("testable", plugins.bean(id, ConnectionTester.class)
                .map(ConnectionTester::testable).orElse(List.of()));
        return "host/plugin-settings";
    }

    @GetMapping("/__app/sites")
    public String sites(Model model) throws IOException {
        var screens = plugins.bean("database", DatabaseScreens.class);
        Map<String, DatabaseScreens.SiteLine> lines = new LinkedHashMap<>();
        for (String id : sites.list()) {
            lines.put(id, screens.map(s -> s.site(id)).orElse(null));
        }
        model.addAttribute("sites", lines);
        return "host/sites";
    }

    @PostMapping("/__app/sites")
    public String create(@RequestParam String id, RedirectAttributes flash) throws IOException {
        if (!HostSites.ID.matcher(id).matches() || sites.find(id).isPresent()) {
            flash.addFlashAttribute("error", "a new site's id is lower-case letters, digits and hyphens, not in use");
            return "redirect:/__app/sites";
        }
        Path folder = sites.folder(id);
        Files.createDirectories(folder);
        tell(new SiteLifecycleEvent(SiteLifecycleEvent.Kind.CREATED, id, true));
        flash.addFlashAttribute("message", "created site " + id);
        return "redirect:/__app/sites";
    }

    @PostMapping("/__app/sites/{id}/delete")
    public String delete(@PathVariable String id, RedirectAttributes flash) throws IOException {
        HostSiteFiles.deleteTree(sites.folder(id));
        tell(new SiteLifecycleEvent(SiteLifecycleEvent.Kind.DELETED, id, true));
        flash.addFlashAttribute("message", "deleted site " + id);
        return "redirect:/__app/sites";
    }

    private void tell(SiteLifecycleEvent event) {
        for (SiteEventListener listener : plugins.beans(SiteEventListener.class)) {
            listener.onSiteLifecycle(event);
        }
    }

    /** The site's backup: a zip holding each participant's entries under its key. */
    @GetMapping("/__app/sites/{id}/backup")
    public ResponseEntity<byte[]> backup(@PathVariable String id) throws IOException {
        if (sites.find(id).isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (BackupParticipant participant : plugins.beans(BackupParticipant.class)) {
                participant.export(entry -> {
                    zip.putNextEntry(new ZipEntry(participant.key() + "/" + entry));
                    return new FilterOutputStream(zip) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            out.write(b, off, len);
                        }

                        @Override
                        public void close() throws IOException {
                            zip.closeEntry();
                        }
                    };
                }, new SiteRef(id));
            }
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"site-" + id + ".zip\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM).body(bytes.toByteArray());
    }

    /** Restores a site from a backup zip, through each participant. */
    @PostMapping("/__app/sites/{id}/restore")
    public String restore(@PathVariable String id, @RequestParam("archive") MultipartFile archive,
                          RedirectAttributes flash) throws IOException {
        if (sites.find(id).isEmpty()) {
            flash.addFlashAttribute("error", "there is no site " + id);
            return "redirect:/__app/sites";
        }
        Path file = Files.createTempFile("restore-", ".zip");
        try {
            archive.transferTo(file);
            ZipFile zip = null;
            IOException damage = null;
            try {
                zip = new ZipFile(file.toFile());
            } catch (IOException e) {
                damage = e;
            }
            try {
                for (BackupParticipant participant : plugins.beans(BackupParticipant.class)) {
                    participant.importInto(reader(zip, damage, participant.key() + "/"), new SiteRef(id));
                }
                flash.addFlashAttribute("message", "restored site " + id);
            } catch (IOException | RuntimeException e) {
                log.warn("host: restoring site '{}' failed: {}", id, e.getMessage());
                flash.addFlashAttribute("error", "restoring site " + id + " failed: " + e.getMessage());
            } finally {
                if (zip != null) {
                    zip.close();
                }
            }
        } finally {
            Files.deleteIfExists(file);
        }
        return "redirect:/__app/sites";
    }

    /** One participant's entries; an archive that cannot be opened fails every read. */
    private static BackupReader reader(ZipFile zip, IOException damage, String prefix) {
        return new BackupReader() {
            @Override
            public boolean has(String entry) {
                if (damage != null) {
                    throw new UncheckedIOException("the archive cannot be read", damage);
                }
                return zip.getEntry(prefix + entry) != null;
            }

            @Override
            public InputStream open(String entry) throws IOException {
                if (damage != null) {
                    throw new IOException("the archive cannot be read", damage);
                }
                ZipEntry e = zip.getEntry(prefix + entry);
                if (e == null) {
                    throw new IOException("the archive has no entry " + prefix + entry);
                }
                return zip.getInputStream(e);
            }
        };
    }
}
