/*
 * Checks the rules that printing rests on through direct calls, with no printer connected: raster
 * packing, status mapping, query-reply parsing, barcode commands, hex conversion, the connect-type
 * enum and the PrintCommand base.
 */
package com.galvedex;

import com.galvedex.print.command.PrintCommand;
import com.galvedex.print.convert.ByteConverter;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.status.PrinterStatusManager;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BmpUtils;
import com.galvedex.printerlib.util.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules that printing rests on, the status files and the command base.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    @Test
    public void rasterPacksEachRowsLastByteFromItsHighBit() {
        // Nine dots need two bytes per row, so the header gives width 2 and height 1. The ninth
        // dot becomes the high bit of the second byte, 0x80.
        int[] nine = new int[9];
        Arrays.fill(nine, BLACK);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0xFF, (byte) 0x80},
                BmpUtils.printDiskImagefile(nine, 9, 1));
        // Each row packs from its own high bit: B W W W W W W B is 0x81, and W B followed by six W
        // is 0x40.
        int[] eight = {BLACK, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, BLACK, WHITE, BLACK, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE};
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 1, 0, 2, 0, (byte) 0x81, 0x40},
                BmpUtils.printDiskImagefile(eight, 8, 2));
    }

    @Test
    public void statusByteRules() {
        TextRenderer renderer = TextRenderer.getInstance();
        // 0x12 → 0 and 0x04 → 3 also hold as the USB status when a query model's printer replies
        // with those bytes.
        assertEquals(0, renderer.statusFromByte((byte) 0x12));
        assertEquals(3, renderer.statusFromByte((byte) 0x04));
        assertEquals(7, renderer.statusFromByte((byte) 0x72));
        assertEquals(6, renderer.statusFromByte((byte) 0x20));
    }

    @Test
    public void queryRepliesAreReadFromHeaderToNul() {
        // With true, a leading 0x00 is skipped. The value runs from just after the 0x5F header to
        // the first NUL or to the end, and a reply with no header gives an empty string.
        assertEquals("1234", BytesUtil.readBufferBytesAnalysis(true, new byte[]{0x00, 0x5F, '1', '2', '3', '4', 0, '9'}));
        assertEquals("GX 01", BytesUtil.readBufferBytesAnalysis(false, new byte[]{0x5F, 'G', 'X', ' ', '0', '1'}));
        assertEquals("", BytesUtil.readBufferBytesAnalysis(true, new byte[]{0x12}));
    }

    @Test
    public void barcodeCommandsRefuseContentTheTypeRefuses() {
        // Type 2 emits 1D 6B 67, then the length 12, then the digits. A letter in type 2, and
        // these contents for types 5 and 9, give null.
        assertArrayEquals(new byte[]{0x1D, 0x6B, 67, 12, '5', '9', '0', '1', '2', '3', '4', '1', '2', '3', '4', '5'},
                PrintUtils.getPrintCode(2, "590123412345"));
        assertNull(PrintUtils.getPrintCode(2, "59012341234X"));
        assertNull(PrintUtils.getPrintCode(5, "12345"));
        assertNull(PrintUtils.getPrintCode(9, "1"));
        // Type 8 uses 73. Bytes after the {C prefix pass through as they are and count toward the
        // length 4.
        assertArrayEquals(new byte[]{0x1D, 0x6B, 73, 4, '{', 'C', 0x12, 0x34}, PrintUtils.getPrintCode(8, "{C\u0012\u0034"));
    }

    @Test
    public void hexTextRoundTrips() {
        // Input may contain spaces and lowercase letters; output is uppercase with no separators.
        assertArrayEquals(new byte[]{0x1B, 0x40, (byte) 0xFF}, ByteConverter.toBytes("1B 40 ff"));
        assertEquals("1B40FF", BytesUtil.bytesToHex(new byte[]{0x1B, 0x40, (byte) 0xFF}));
    }

    @Test
    public void statusFilesAndCodes() {
        // The device files don't exist on this machine: both readers give no code.
        assertEquals("", PrinterStatusManager.readStatusCode());
        assertEquals("", PrinterStatusManager.readIoStatus());
        // The empty code that the readers give here maps to -1. A code with no state of its own,
        // such as 101, gives 99.
        assertEquals(-1, PrinterStatusManager.codeToState(""));
        assertEquals(3, PrinterStatusManager.codeToState("011"));
        assertEquals(7, PrinterStatusManager.codeToState("001"));
        assertEquals(6, PrinterStatusManager.codeToState("110"));
        assertEquals(99, PrinterStatusManager.codeToState("101"));
    }

    @Test
    public void connectTypeFromItsValue() {
        for (IminPrintUtils.PrintConnectType type : IminPrintUtils.PrintConnectType.values()) {
            assertEquals(type, IminPrintUtils.PrintConnectType.intToEnum(type.getValue()));
        }
    }

    @Test
    public void commandBase() {
        PrintCommand command = new PrintCommand() {
            @Override
            public byte[] toBytes() {
                return new byte[]{0x1B, 0x40};
            }
        };
        assertEquals("1B40", command.toString());
        // Zero and a negative value leave the timeout at 500, while 900 is kept.
        command.setTimeout(0);
        command.setTimeout(-5);
        assertEquals(500, command.getTimeout());
        command.setTimeout(900);
        assertEquals(900, command.getTimeout());

        Vector<Byte> vector = new Vector<>(Arrays.asList((byte) 1, (byte) 2));
        assertArrayEquals(new byte[]{1, 2}, command.toByteArray(vector));
        assertArrayEquals(new byte[0], command.toByteArray(null));

        // The empty entry and c without a colon are skipped. a:3:4 keeps only 3, which replaces
        // the earlier 1. Empty input gives null.
        Map<String, String> params = PrintCommand.parseParams("a:1;;b:2;c;a:3:4".getBytes());
        assertEquals(Map.of("a", "3", "b", "2"), params);
        assertNull(PrintCommand.parseParams(new byte[0]));
    }
}
