import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs each folder of readable files into a .pak archive, the format ResourceArchive
 * reads. java build/Pak.java SOURCE_ROOT OUTPUT_DIR
 *
 * Archive: total length, index length and entry count (4 bytes each, big-endian), the index (per
 * entry a 4-byte size, the name without its leading '/', then CR), then the entries back to back.
 * PNG files are stored as they are. A .map file is a readable map turned into loadMap's layout.
 * Any other file is text: stored as UTF-8 with CR LF line ends behind a byte-order mark, because
 * the game drops the first character of a text entry.
 */
public class Pak {

    public static void main(String[] args) throws IOException {
        File[] dirs = new File(args[0]).listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (File file : files) {
                byte[] entry = entry(file);
                // The index is split at CR, so no size byte may be 0x0D: pad the entry until none is.
                while (((entry.length >> 8) & 0xff) == 0x0D || (entry.length & 0xff) == 0x0D) {
                    entry = Arrays.copyOf(entry, entry.length + 1);
                    entry[entry.length - 1] = (byte) (isPng(entry) || file.getName().endsWith(".map") ? 0 : ' ');
                }
                if (entry.length >= 32768) {
                    throw new IOException(file + ": an entry must stay under 32 KB");
                }
                new DataOutputStream(index).writeInt(entry.length);
                index.write(file.getName().getBytes(StandardCharsets.UTF_8));
                index.write('\r');
                data.write(entry);
            }
            File out = new File(args[1], dir.getName() + ".pak");
            out.getParentFile().mkdirs();
            try (DataOutputStream pak = new DataOutputStream(new FileOutputStream(out))) {
                pak.writeInt(12 + index.size() + data.size());
                pak.writeInt(index.size());
                pak.writeInt(files.length);
                index.writeTo(pak);
                data.writeTo(pak);
            }
        }
    }

    static boolean isPng(byte[] b) {
        return b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    static byte[] entry(File file) throws IOException {
        byte[] raw = Files.readAllBytes(file.toPath());
        if (isPng(raw)) {
            return raw;
        }
        String text = new String(raw, StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r\n", "\n");
        if (file.getName().endsWith(".map")) {
            return map(text);
        }
        return ("\uFEFF" + text.replace("\n", "\r\n")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A readable map: the first line holds the tile width and height; each following line is a
     * row of cells, a cell being the ground tile and, after a '/', the tile drawn over the sprites
     * (a negative tile blocks the way); a line "@x,y,script" puts a script on a cell. '#' starts
     * a comment line. Out comes width, height, tile width, tile height, two bytes a cell row by
     * row, the event count, and per event its cell index (2 bytes), name length and name.
     */
    static byte[] map(String text) throws IOException {
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        int width = 0, height = 0, eventCount = 0;
        String[] tile = null;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (tile == null) {
                tile = line.split("\\s+");
            } else if (line.startsWith("@")) {
                String[] f = line.substring(1).split(",");
                byte[] name = f[2].trim().getBytes(StandardCharsets.UTF_8);
                new DataOutputStream(events).writeShort(Integer.parseInt(f[1].trim()) * width + Integer.parseInt(f[0].trim()));
                events.write(name.length);
                events.write(name);
                eventCount++;
            } else {
                String[] row = line.split("\\s+");
                width = row.length;
                height++;
                for (String cell : row) {
                    String[] layers = cell.split("/");
                    cells.write(Integer.parseInt(layers[0]));
                    cells.write(layers.length > 1 ? Integer.parseInt(layers[1]) : 0);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(width);
        out.write(height);
        out.write(Integer.parseInt(tile[0]));
        out.write(Integer.parseInt(tile[1]));
        cells.writeTo(out);
        out.write(eventCount);
        events.writeTo(out);
        return out.toByteArray();
    }
}
