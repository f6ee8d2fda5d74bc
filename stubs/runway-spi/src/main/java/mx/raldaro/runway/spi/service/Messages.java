/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.service;

/** The platform's translated texts. */
public interface Messages {

    /** The console text for {@code code}, or the fallback, with the arguments filled in. */
    String console(String code, String fallback, Object... args);
}
