/*
 * Stand-in for the runway platform: the host services every plug-in may use (the request's site,
 * console texts, the operator's permissions), the web wiring that maps the plug-ins' controllers,
 * and the settings a plug-in context is given.
 */
package mx.raldaro.runway.host;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.RequestContext;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.webmvc.autoconfigure.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The host's services. */
@Configuration(proxyBeanMethods = false)
public class HostServices {

    /** A site request's path: /sites/{id}/... */
    private static final Pattern SITE_PATH = Pattern.compile("/sites/([^/]+)(/.*)?");

    /** The site of the current request, from its /sites/{id}/ path. */
    @Bean
    RequestContext requestContext(HostSites sites) {
        return () -> {
            if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
                return Optional.<SiteView>empty();
            }
            var request = attributes.getRequest();
            Matcher m = SITE_PATH.matcher(request.getRequestURI().substring(request.getContextPath().length()));
            return m.matches() ? sites.find(m.group(1)) : Optional.<SiteView>empty();
        };
    }

    /** Console texts: the fallback, with its arguments filled in. */
    @Bean
    Messages messages() {
        return (code, fallback, args) -> args.length == 0 ? fallback : MessageFormat.format(fallback, args);
    }

    /** The permission check the plug-ins' screens name as {@code @authz.may(...)}. */
    @Bean
    Authz authz() {
        return new Authz();
    }

    /** The operator holds every permission. */
    public static final class Authz {
        public boolean may(String permission) {
            Authentication a = SecurityContextHolder.getContext().getAuthentication();
            return a != null && a.isAuthenticated()
                    && a.getAuthorities().stream().anyMatch(g -> "ROLE_OPERATOR".equals(g.getAuthority()));
        }
    }

    /** A handler mapping that also takes the controllers of the plug-in contexts. */
    @Bean
    WebMvcRegistrations pluginControllers() {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new PluginHandlerMapping();
            }
        };
    }

    static final class PluginHandlerMapping extends RequestMappingHandlerMapping {
        void register(Object controller) {
            detectHandlerMethods(controller);
        }
    }

    /** Registered in every plug-in context: settings binding and the screens' permission checks. */
    @Configuration(proxyBeanMethods = false)
    @EnableConfigurationProperties
    @EnableMethodSecurity
    static class PluginContext {
    }
}
