/*
 * Checks ResourceArchive's lookups by name for text, images and raw bytes, both on qd.pak and on
 * archives that writePak builds in the test-class folder. ScriptTest also feeds its scripts
 * through writePak.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** The .pak archives. */
class StorageTest {

    @Test
    void readsTextEntriesByName() throws Exception {
        Game.screen();
        ResourceArchive pak = new ResourceArchive("/qd.pak");
        // indexOf gives an entry's position or -1, and getText gives null for a missing name.
        assertEquals(0, pak.indexOf("/0.txt"));
        assertEquals(-1, pak.indexOf("/1.txt"));
        assertNull(pak.getText("/1.txt"));
        assertTrue(pak.getText("/0.txt").startsWith("游戏帮助\r\n"), "the byte-order mark is dropped");

        // The byte-order mark is stripped. getIntValue still finds HP when its value ends the text
        // with no CR.
        ResourceArchive sprite = writePak("/r.pak", new String[] { "t.r" }, "\uFEFFNM=狼\r\nHP=250".getBytes("UTF-8"));
        assertEquals("NM=狼\r\nHP=250", sprite.getText("/t.r"));
        assertEquals(250, SpellData.getIntValue(sprite.getText("/t.r"), "HP", 0), "a last value with no CR");
    }

    @Test
    void readsImagesAndUnpacksLzssEntries() throws Exception {
        Game.screen();
        byte[] png;
        try (InputStream in = StorageTest.class.getResourceAsStream("/mo.png")) {
            png = in.readAllBytes();
        }
        // 'a', 'b', 'c' as literals, then six bytes copied from window position 0xFEE
        byte[] packed = { 0x0A, 0x0B, 0x0C, 0x21, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3 };
        byte[] plain = { 'x', 'y', 'z' };
        ResourceArchive pak = writePak("/t.pak", new String[] { "a.png", "z.bin", "p.bin" }, png, packed, plain);

        // An entry that is not an image gives a null image, and p.bin comes back unchanged.
        assertEquals(160, pak.getImage("/a.png").getWidth());
        assertNull(pak.getImage("/z.bin"));
        assertEquals("abcabcabc", new String(pak.getBytes("/z.bin")));
        assertEquals("xyz", new String(pak.getBytes("/p.bin")));
    }

    /** Writes an archive among the test classes, in the layout ResourceArchive reads. */
    static ResourceArchive writePak(String name, String[] names, byte[]... entries) throws Exception {
        // Each index record holds the entry's length as a big-endian int, its name and a CR. The
        // data holds the entries back to back in the same order. DataOutputStream has no buffer of
        // its own, so each writeInt reaches index at once.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            new DataOutputStream(index).writeInt(entries[i].length);
            index.write(names[i].getBytes());
            index.write('\r');
            data.write(entries[i]);
        }
        // The file goes under the test classes' root, where new ResourceArchive(name) finds it.
        File file = new File(new File(StorageTest.class.getResource("/").toURI()), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The header holds the total length including its own 12 bytes, then the index size,
            // then the entry count.
            out.writeInt(12 + index.size() + data.size());
            out.writeInt(index.size());
            out.writeInt(names.length);
            index.writeTo(out);
            data.writeTo(out);
        }
        return new ResourceArchive(name);
    }
}
