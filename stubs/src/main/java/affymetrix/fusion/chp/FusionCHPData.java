// Stand-in for the Affymetrix Fusion SDK's CHP file (affymetrix.fusion.chp.FusionCHPData): reads the
// first data set of a Command Console generic data file (big-endian, magic number 59). The older
// GCOS/XDA CHP formats are not supported.
package affymetrix.fusion.chp;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FusionCHPData {

    private static final int MAGIC = 59;

    final String dataTypeId;
    final int rowCount;
    private final ByteBuffer buffer;
    private final int dataStart;
    private final int[] columnTypes;
    private final int[] columnOffsets;
    private final int rowSize;

    private FusionCHPData(String dataTypeId, ByteBuffer buffer, int dataStart, int[] columnTypes, int[] columnSizes, int rowCount) {
        this.dataTypeId = dataTypeId;
        this.buffer = buffer;
        this.dataStart = dataStart;
        this.columnTypes = columnTypes;
        this.rowCount = rowCount;
        columnOffsets = new int[columnSizes.length];
        int offset = 0;
        for (int i = 0; i < columnSizes.length; i++) {
            columnOffsets[i] = offset;
            offset += columnSizes[i];
        }
        rowSize = offset;
    }

    /**
     * Returns null when the file is not a generic data file.
     */
    static FusionCHPData read(Path file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
        try {
            if (b.get() != MAGIC) {
                return null;
            }
            b.get(); // version
            int groupCount = b.getInt();
            int groupPosition = b.getInt();
            String dataTypeId = text(b, false);
            if (groupCount < 1) {
                throw new IOException("No data group in " + file);
            }
            // the rest of the file's header (file id, date, locale, parameters, parents) is not read
            b.position(groupPosition);
            b.getInt(); // position of the next data group
            b.position(b.getInt()); // first data set
            int dataStart = b.getInt();
            b.getInt(); // position of the next data set
            text(b, true); // data set name
            for (int i = b.getInt(); i > 0; i--) {
                text(b, true); // parameter name
                b.position(b.position() + b.getInt()); // parameter value
                text(b, true); // parameter type
            }
            int columnCount = b.getInt();
            int[] types = new int[columnCount];
            int[] sizes = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                text(b, true); // column name
                types[i] = b.get() & 0xff;
                sizes[i] = b.getInt();
            }
            return new FusionCHPData(dataTypeId, b, dataStart, types, sizes, b.getInt());
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Damaged generic data file: " + file, e);
        }
    }

    /**
     * A length-prefixed string: 8-bit characters, or 16-bit (big-endian) ones when wide.
     */
    private static String text(ByteBuffer b, boolean wide) {
        int length = b.getInt() * (wide ? 2 : 1);
        String s = new String(b.array(), b.position(), length, wide ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII);
        b.position(b.position() + length);
        return s;
    }

    /**
     * The value in a row and column of the data set: a Byte, Short, Integer, Float or String by the
     * column's type (unsigned ones widened).
     */
    Object value(int row, int column) throws IOException, UnsignedOutOfLimitsException {
        int p = dataStart + row * rowSize + columnOffsets[column];
        try {
            switch (columnTypes[column]) {
                case 0:
                    return buffer.get(p);
                case 1:
                    return buffer.get(p) & 0xff;
                case 2:
                    return buffer.getShort(p);
                case 3:
                    return buffer.getShort(p) & 0xffff;
                case 4:
                    return buffer.getInt(p);
                case 5:
                    int u = buffer.getInt(p);
                    if (u < 0) {
                        throw new UnsignedOutOfLimitsException("Unsigned value " + Integer.toUnsignedString(u) + " exceeds the int range");
                    }
                    return u;
                case 6:
                    return buffer.getFloat(p);
                case 7:
                case 8:
                    return text(buffer.duplicate().position(p), columnTypes[column] == 8);
                default:
                    throw new IOException("Unknown column type " + columnTypes[column]);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException | BufferUnderflowException e) {
            throw new IOException("Truncated generic data file", e);
        }
    }
}
