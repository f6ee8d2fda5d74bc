/*
 * Converts single column values between JDBC and a portable archive form and back, and decides
 * whether an archived column type may be restored into a target type. read turns a cell into a
 * String, Long, Double, Boolean or null according to the column's base type. bind accepts those
 * same forms and sets them on a statement, with the postgres flag choosing how JSON and zoned
 * timestamps are passed. Type names are compared only after base strips any parenthesised
 * precision.
 */
package mx.raldaro.database.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Reads and binds column values in a portable form for backups, and groups column types into
 * {@link #family families} for compatibility checks.
 */
final class Portable {

    /** Marks a column type that cannot be carried through a backup. */
    static final String UNSUPPORTED = "UNSUPPORTED:";

    /** UTC timestamps with microsecond precision and a trailing {@code Z}. */
    private static final DateTimeFormatter INSTANT = DateTimeFormatter
            .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
            .withZone(ZoneOffset.UTC);

    private Portable() {
    }

    /** The portable family of one provider column type. */
    static String family(String type) {
        // Types outside the three groups form a family of their own, so DECIMAL, DOUBLE, BOOLEAN,
        // DATE, TIME and BYTES are each compatible only with themselves. VARCHAR(255) and TEXT
        // both map to TEXT.
        return switch (base(type)) {
            case "SMALLINT", "INTEGER", "BIGINT" -> "INTEGER";
            case "VARCHAR", "TEXT", "JSON" -> "TEXT";
            case "TIMESTAMP", "TIMESTAMPTZ" -> "TIMESTAMP";
            default -> base(type);
        };
    }

    /** A parametric type with its precision stripped: {@code VARCHAR(255)} is {@code VARCHAR}. */
    static String base(String type) {
        // Example: "DECIMAL(10,2)" gives "DECIMAL"; a type with no parenthesis is returned
        // unchanged.
        int paren = type.indexOf('(');
        return paren < 0 ? type : type.substring(0, paren);
    }

    /** True if neither type is unsupported and both belong to the same family. */
    static boolean compatible(String archived, String target) {
        // Unsupported types are refused even when both sides carry the same marked type, so such
        // columns never pass the check.
        if (archived.startsWith(UNSUPPORTED) || target.startsWith(UNSUPPORTED)) {
            return false;
        }
        return family(archived).equals(family(target));
    }

    /** An instant in the portable text form. */
    static String instant(Instant value) {
        // The pattern always prints six fraction digits. Digits below a microsecond are dropped,
        // and whole seconds still show ".000000".
        return INSTANT.format(value);
    }

    /** Reads one cell of {@code type} as an archive value. */
    static Object read(ResultSet rs, int index, String type, boolean timestampWithTimeZone)
            throws SQLException {
        return switch (base(type)) {
            // A BIGINT is returned as decimal text while smaller integers come back as Long;
            // integer() in bind accepts both forms.
            case "BIGINT" -> {
                // getLong gives 0 for SQL NULL, so wasNull must be asked straight after the get to
                // tell the two apart. The same holds for the DOUBLE and BOOLEAN branches.
                long value = rs.getLong(index);
                yield rs.wasNull() ? null : Long.toString(value);
            }
            case "SMALLINT", "INTEGER" -> {
                long value = rs.getLong(index);
                yield rs.wasNull() ? null : Long.valueOf(value);
            }
            case "DECIMAL" -> {
                // toPlainString avoids exponent notation, so a value of 1E+3 is archived as "1000"
                // and parses back exactly in bind.
                BigDecimal value = rs.getBigDecimal(index);
                yield value == null ? null : value.toPlainString();
            }
            case "DOUBLE" -> {
                double value = rs.getDouble(index);
                // NaN and the infinities are kept as the text "NaN", "Infinity" or "-Infinity",
                // which bind turns back into doubles with Double.parseDouble.
                yield rs.wasNull() ? null : (Double.isFinite(value) ? Double.valueOf(value) : Double.toString(value));
            }
            case "BOOLEAN" -> {
                boolean value = rs.getBoolean(index);
                yield rs.wasNull() ? null : Boolean.valueOf(value);
            }
            case "VARCHAR", "TEXT", "JSON" -> rs.getString(index);
            case "DATE" -> {
                LocalDate value = rs.getObject(index, LocalDate.class);
                yield value == null ? null : value.toString();
            }
            case "TIME" -> {
                LocalTime value = rs.getObject(index, LocalTime.class);
                yield value == null ? null : value.toString();
            }
            case "TIMESTAMP" -> {
                LocalDateTime value = rs.getObject(index, LocalDateTime.class);
                yield value == null ? null : value.toString();
            }
            case "TIMESTAMPTZ" -> {
                // With zone support, the driver's offset is applied when converting to an instant.
                // Without it, the stored wall-clock value is taken to be UTC. Both paths produce
                // the same Z-terminated text.
                if (timestampWithTimeZone) {
                    OffsetDateTime value = rs.getObject(index, OffsetDateTime.class);
                    yield value == null ? null : instant(value.toInstant());
                }
                LocalDateTime value = rs.getObject(index, LocalDateTime.class);
                yield value == null ? null : instant(value.toInstant(ZoneOffset.UTC));
            }
            case "BYTES" -> {
                byte[] value = rs.getBytes(index);
                // Bytes are archived as standard Base64 and decoded with the matching decoder in
                // bind.
                yield value == null ? null : Base64.getEncoder().encodeToString(value);
            }
            // Unknown types throw SQLException here, while bind throws IllegalArgumentException
            // for the same case.
            default -> throw new SQLException("column type cannot be backed up: " + type);
        };
    }

    /** Binds one archive value into a {@code type} parameter. */
    static void bind(PreparedStatement ps, int index, String type, Object value, boolean postgres)
            throws SQLException {
        String base = base(type);
        // setNull still needs a JDBC type code, which sqlType derives from the base type.
        if (value == null) {
            ps.setNull(index, sqlType(base));
            return;
        }
        switch (base) {
            case "SMALLINT", "INTEGER", "BIGINT" -> ps.setLong(index, integer(value));
            // DECIMAL accepts only text, matching the string read writes; a Number here is
            // rejected by text().
            case "DECIMAL" -> ps.setBigDecimal(index, new BigDecimal(text(value)));
            // Both the finite Double and the text forms written by read bind back here.
            case "DOUBLE" -> ps.setDouble(index, value instanceof Number n
                    ? n.doubleValue() : Double.parseDouble(text(value)));
            case "BOOLEAN" -> {
                // Only a real Boolean is accepted; text such as "true" is refused.
                if (value instanceof Boolean b) {
                    ps.setBoolean(index, b);
                } else {
                    throw new IllegalArgumentException("not a boolean");
                }
            }
            case "VARCHAR", "TEXT" -> ps.setString(index, text(value));
            case "JSON" -> {
                if (postgres) {
                    // On PostgreSQL the JSON text is passed with Types.OTHER rather than as a
                    // plain string.
                    ps.setObject(index, text(value), Types.OTHER);
                } else {
                    ps.setString(index, text(value));
                }
            }
            case "DATE" -> ps.setObject(index, LocalDate.parse(text(value)));
            case "TIME" -> ps.setObject(index, LocalTime.parse(text(value)));
            // TIMESTAMP and TIMESTAMPTZ share a family, so this text may come from either branch
            // of read; wallClock handles both the plain and the Z-terminated form.
            case "TIMESTAMP" -> ps.setObject(index, wallClock(text(value)));
            case "TIMESTAMPTZ" -> {
                // For PostgreSQL the instant is bound with a UTC offset; other drivers get the UTC
                // wall-clock time as a LocalDateTime.
                Instant instant = moment(text(value));
                if (postgres) {
                    ps.setObject(index, instant.atOffset(ZoneOffset.UTC));
                } else {
                    ps.setObject(index, LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
                }
            }
            case "BYTES" -> ps.setBytes(index, Base64.getDecoder().decode(text(value)));
            default -> throw new IllegalArgumentException("column type cannot be restored: " + type);
        }
    }

    private static int sqlType(String base) {
        return switch (base) {
            case "SMALLINT" -> Types.SMALLINT;
            case "INTEGER" -> Types.INTEGER;
            case "BIGINT" -> Types.BIGINT;
            case "DECIMAL" -> Types.DECIMAL;
            case "DOUBLE" -> Types.DOUBLE;
            case "BOOLEAN" -> Types.BOOLEAN;
            case "DATE" -> Types.DATE;
            case "TIME" -> Types.TIME;
            case "TIMESTAMP" -> Types.TIMESTAMP;
            case "TIMESTAMPTZ" -> Types.TIMESTAMP_WITH_TIMEZONE;
            case "BYTES" -> Types.VARBINARY;
            case "JSON" -> Types.OTHER;
            // Anything else, VARCHAR and TEXT included, binds as a string.
            default -> Types.VARCHAR;
        };
    }

    private static long integer(Object value) {
        // Example: Long 5, Integer 5 and the text "5" all bind as 5, while a Double such as 5.0 is
        // rejected.
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return ((Number) value).longValue();
        }

        // `longValueExact` refuses a value that does not fit in a long.
        if (value instanceof BigInteger big) {
            return big.longValueExact();
        }

        if (value instanceof String s) {
            // Long.parseLong throws NumberFormatException for text that is not an in-range decimal
            // integer, such as "12.0".
            return Long.parseLong(s);
        }

        throw new IllegalArgumentException("not an integer");
    }

    private static String text(Object value) {
        if (value instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException("not a string");
    }

    /** Parses archive text as a wall-clock value; text with a trailing {@code Z} is read as a UTC instant. */
    private static LocalDateTime wallClock(String text) {
        if (text.endsWith("Z")) {
            return LocalDateTime.ofInstant(Instant.parse(text), ZoneOffset.UTC);
        }
        return LocalDateTime.parse(text);
    }

    /** Parses archive text as an instant; text without a trailing {@code Z} is taken as UTC. */
    private static Instant moment(String text) {
        if (text.endsWith("Z")) {
            return Instant.parse(text);
        }
        // Text written by read for a TIMESTAMP column has no Z, so such a value reaches this
        // branch when it is restored into a TIMESTAMPTZ column.
        return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
    }
}
