/*
 * Checks Portable, which carries backup values from one engine to another. compatible decides
 * whether a column type recorded in a backup can be restored into another column type. bind puts
 * one value on a PreparedStatement, choosing the setter by column type and by whether the target
 * is PostgreSQL. The bind helper hands Portable a proxy statement that records each call, so every
 * case asserts both the setter Portable picked and the converted value it passed.
 */
package mx.raldaro.database.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The portable values a backup carries between engines, and which column types accept them. */
class PortableTest {

    /** Binds one value and returns the setter called and the value it got. */
    static List<Object> bind(String type, Object value, boolean postgres) throws Exception {
        // Each call adds two items, the method name and args[1]. args[1] is the value, since
        // args[0] is the parameter index. containsExactly on two items therefore also proves that
        // bind made exactly one call.
        List<Object> calls = new ArrayList<>();
        PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(PortableTest.class.getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    calls.add(args[1]);
                    // Returning null is enough here because every PreparedStatement setter is
                    // void.
                    return null;
                });
        Portable.bind(ps, 1, type, value, postgres);
        return calls;
    }

    @Test
    void typesAreCompatibleWithinTheirFamily() {
        // Types of one family match whatever their length, width or precision, so a varchar can go
        // into text and a smallint into a bigint.
        assertThat(Portable.compatible("VARCHAR(255)", "TEXT")).isTrue();
        assertThat(Portable.compatible("SMALLINT", "BIGINT")).isTrue();
        assertThat(Portable.compatible("TIMESTAMP", "TIMESTAMPTZ")).isTrue();
        assertThat(Portable.compatible("DECIMAL(10,2)", "DECIMAL(12,4)")).isTrue();
        assertThat(Portable.compatible("BIGINT", "TEXT")).isFalse();
        // An UNSUPPORTED type never matches, not even the same UNSUPPORTED type.
        assertThat(Portable.compatible("UNSUPPORTED:uuid", "UNSUPPORTED:uuid")).isFalse();
    }

    @Test
    void valuesBindAsTheEngineStoresThem() throws Exception {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly. The value travels as a
        // string and must reach setLong unchanged.
        assertThat(bind("BIGINT", "9007199254740993", false)).containsExactly("setLong", 9007199254740993L);
        assertThat(bind("DECIMAL(10,2)", "12.50", false)).containsExactly("setBigDecimal", new BigDecimal("12.50"));
        assertThat(bind("DOUBLE", "NaN", false)).containsExactly("setDouble", Double.NaN);
        // The fraction .000006 s becomes 6000 ns. PostgreSQL gets an OffsetDateTime in UTC; the
        // other engine (next case) gets a LocalDateTime with the offset dropped.
        assertThat(bind("TIMESTAMPTZ", "2024-01-02T03:04:05.000006Z", true))
                .containsExactly("setObject", OffsetDateTime.of(2024, 1, 2, 3, 4, 5, 6000, ZoneOffset.UTC));
        assertThat(bind("TIMESTAMPTZ", "2024-01-02T03:04:05.000006Z", false))
                .containsExactly("setObject", LocalDateTime.of(2024, 1, 2, 3, 4, 5, 6000));
        assertThat(bind("TIMESTAMP", "2024-01-02T03:04:05Z", false))
                .containsExactly("setObject", LocalDateTime.of(2024, 1, 2, 3, 4, 5));
        assertThat(bind("BYTES", "AQI=", false)).containsExactly("setBytes", new byte[] {1, 2});
        // A null binds setNull, and args[1] is then the JDBC type code for the column.
        assertThat(bind("TIMESTAMPTZ", null, false)).containsExactly("setNull", Types.TIMESTAMP_WITH_TIMEZONE);
    }

    @Test
    void valuesOfTheWrongShapeAreRefused() {
        // A boolean column wants a JSON boolean, not its text. An integer column refuses 5.0 even
        // though it is whole. A long column throws ArithmeticException on a BigInteger beyond the
        // long range. A decimal column wants a string, so the double 1.5 is refused.
        assertThatThrownBy(() -> bind("BOOLEAN", "true", false)).hasMessage("not a boolean");
        assertThatThrownBy(() -> bind("INTEGER", 5.0, false)).hasMessage("not an integer");
        assertThatThrownBy(() -> bind("BIGINT", new BigInteger("99999999999999999999"), false))
                .isInstanceOf(ArithmeticException.class);
        assertThatThrownBy(() -> bind("DECIMAL(5,1)", 1.5, false)).hasMessage("not a string");
        assertThatThrownBy(() -> bind("UNSUPPORTED:uuid", "x", false)).hasMessageContaining("cannot be restored");
    }
}
