/*
 * The example consumer plug-in "notes": its DatabaseConsumer bean and its pages.
 */
package mx.raldaro.notes;

import mx.raldaro.database.spi.Databases;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The notes plug-in's wiring. */
@Configuration(proxyBeanMethods = false)
public class NotesPluginConfig {

    @Bean
    public NotesConsumer notesConsumer() {
        return new NotesConsumer();
    }

    @Bean
    public NotesController notesController(Databases databases, NotesConsumer notesConsumer) {
        return new NotesController(databases, notesConsumer);
    }
}
