/*
 * Checks NetworkCodec.validate on a well-formed list response and on several broken ones. Also
 * checks that decodeResponse and decryptResponse undo their own output when applied twice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class CodecTest {
    /**
     * Eight fields with field 6 set to 2, so two record lines must follow.
     */
    private static final String HEADER = "9|0|t|-|-|-|2|1\n";
    /**
     * Two record lines of four fields each, the fewest that validate accepts.
     */
    private static final String RECORDS = "1|a|11|-1\n2|b|12|13\n";
    private final NetworkCodec codec = new NetworkCodec();

    @Test
    public void validateAcceptsTheFormAndAppliesIt() {
        assertTrue(codec.validate(HEADER + RECORDS + "x1|x2", true, true));
        assertEquals("9", DataFetcher.requestParams[0]);
        assertEquals("2", DataFetcher.requestParams[6]);
        assertEquals(2, DataFetcher.itemRecords.length);
        assertEquals("13", ((Vector) DataFetcher.itemRecords[1].elementAt(0)).elementAt(3));
        assertArrayEquals(new String[]{"x1", "x2"}, DataFetcher.itemIds);

        // Zero records followed by an empty item line give an empty itemIds array.
        assertTrue(codec.validate(HEADER.replace("|2|", "|0|") + "\n", true, true));
        assertEquals(0, DataFetcher.itemIds.length);
        // With apply false nothing is copied, so requestParams[6] keeps the "0" of the call
        // before.
        assertTrue(codec.validate(HEADER.replace('9', '4') + RECORDS, false, false));
        assertEquals("0", DataFetcher.requestParams[6]);
    }

    @Test
    public void validateRefusesBrokenForms() {
        // Every refused form must leave this value in place, which shows that a refusal applies
        // nothing.
        DataFetcher.requestParams[6] = "kept";
        // An empty text yields a one-field header, so header[6] fails and validate returns false.
        assertFalse(codec.validate("", false, true));
        // The header has seven fields.
        assertFalse(codec.validate("9|0|t|-|-|-|2\n" + RECORDS, false, true));
        assertFalse(codec.validate(HEADER.replace("|2|", "|x|") + RECORDS, false, true));
        // The first record has only three fields.
        assertFalse(codec.validate(HEADER + "1|a|11\n2|b|12|13\n", false, true));
        // Only one record line for a count of 2.
        assertFalse(codec.validate(HEADER + "1|a|11|-1\n", false, true));
        // trim drops the last newline, so no item line follows the records.
        assertFalse(codec.validate(HEADER + RECORDS.trim(), true, true));
        assertEquals("kept", DataFetcher.requestParams[6]);
    }

    @Test
    public void codecRoundTripsWithAndWithoutAKey() throws Exception {
        byte[] text = "9|0|ü".getBytes("UTF-8");
        byte[] coded = NetworkCodec.decodeResponse(text.clone(), "key");
        assertFalse(new String(coded, "UTF-8").equals("9|0|ü"));
        // XOR with the same key twice restores the original bytes.
        assertArrayEquals(text, NetworkCodec.decodeResponse(coded, "key"));
        assertArrayEquals(text, NetworkCodec.decodeResponse(text.clone(), ""));
        assertNull(NetworkCodec.decodeResponse(null, "key"));
        assertNull(codec.decryptResponse(null, ""));
        assertArrayEquals(text, codec.decryptResponse(codec.decryptResponse(text.clone(), ""), ""));
        // An empty key in decryptResponse falls back to the class's own key, so the bytes do
        // change.
        assertFalse(java.util.Arrays.equals(text, codec.decryptResponse(text.clone(), "")));
    }
}
