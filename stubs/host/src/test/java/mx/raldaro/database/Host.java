package mx.raldaro.database;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import mx.raldaro.database.internal.DatabaseRuntime;
import mx.raldaro.runway.host.HostApplication;
import mx.raldaro.runway.host.PluginHost;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The stand-in host started as the README starts it, on a home and a namespace of its own. */
public final class Host implements AutoCloseable {

    final ConfigurableApplicationContext context;
    final MockMvc mvc;
    final Path home;
    public final String namespace;

    private Host(ConfigurableApplicationContext context, Path home, String namespace) {
        this.context = context;
        this.home = home;
        this.namespace = namespace;
        this.mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) context)
                .apply(SecurityMockMvcConfigurers.springSecurity()).build();
    }

    public static Host start(Path home, String... args) {
        String given = "--runway.plugin.database.namespace=";
        String namespace = Stream.of(args).filter(a -> a.startsWith(given)).map(a -> a.substring(given.length()))
                .findFirst().orElse("t" + Long.toString(ThreadLocalRandom.current().nextLong(1L << 40), 36));
        List<String> all = new ArrayList<>(List.of("--server.port=0", "--runway.host.home=" + home));
        all.addAll(List.of(args));
        if (Stream.of(args).noneMatch(a -> a.startsWith(given))) {
            all.add(given + namespace);
        }
        return new Host(new SpringApplicationBuilder(HostApplication.class).run(all.toArray(String[]::new)),
                home, namespace);
    }

    public <T> T bean(String plugin, Class<T> type) {
        return context.getBean(PluginHost.class).bean(plugin, type).orElseThrow();
    }

    DatabaseRuntime runtime() {
        return bean("database", DatabaseRuntime.class);
    }

    public Host awaitStatus(DatabaseRuntime.Status status) {
        await(() -> runtime().status() == status, "status " + status + ", is " + runtime().health());
        return this;
    }

    static void await(BooleanSupplier condition, String what) {
        long end = System.nanoTime() + Duration.ofSeconds(40).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The operator's request. */
    public MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.with(user("operator").roles("OPERATOR")).with(csrf())).andReturn().getResponse();
    }

    public String page(String path) throws Exception {
        return call(get(path)).getContentAsString();
    }

    /** Posts a form and returns the page it redirects to, with its flash. */
    String postThenFollow(String path, String... params) throws Exception {
        var request = post(path);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        var result = mvc.perform(request.with(user("operator").roles("OPERATOR")).with(csrf())).andReturn();
        String target = result.getResponse().getRedirectedUrl();
        var next = get(target.replaceFirst("#.*", "")).flashAttrs(result.getFlashMap());
        return call(next).getContentAsString();
    }

    @Override
    public void close() {
        context.close();
    }
}
