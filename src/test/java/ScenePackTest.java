/*
 * Checks that ImageArchive.load reads a scene pack whatever size each read returns. load wraps the
 * bytes in a stream that returns at most chunk bytes per read. It fails unless the archive's
 * loaded flag is set. The test loads the test pack 100 bytes at a time. It also loads a copy
 * padded with zeros to 40000 bytes with its length rewritten, and a copy without the last byte of
 * its names block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ScenePackTest {

    Game game = Game.start();

    Object load(byte[] pack, int chunk) throws Exception {
        Object archive = game.type("ImageArchive").getConstructor().newInstance();
        // a stream that gives at most chunk bytes a read, as resource streams may
        InputStream in = new FilterInputStream(new ByteArrayInputStream(pack)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, chunk));
            }
        };
        Game.invoke(archive, "load", in);
        assertEquals(true, Game.of(archive, "loaded"));
        return archive;
    }

    @Test
    public void packsLoadFromShortReadsPastThirtyTwoKilobytesAndWithoutALastSeparator() throws Exception {
        byte[] pack = Files.readAllBytes(Paths.get("target/test-packs/x.pak"));
        Object archive = load(pack, 100);
        assertNotNull(Game.invoke(archive, "getImage", "/t1.i"));
        assertNull(Game.invoke(archive, "getStringByName", "/none.s"));

        // 40000 bytes: the length's third byte is 0x9c
        ByteBuffer large = ByteBuffer.allocate(40000).put(pack);
        // The int at offset 0 holds the pack's total length, so it must match the padded size.
        large.putInt(0, 40000);
        assertNotNull(Game.invoke(load(large.array(), 40000), "getImage", "/t1.i"));

        // the names block without its last '\r'
        int names = ByteBuffer.wrap(pack).getInt(4);
        // Keeps every byte except the one at 11 + names. With names 20, bytes 0 to 30 and 32
        // onward are kept.
        ByteBuffer cut = ByteBuffer.allocate(pack.length - 1).put(pack, 0, 11 + names).put(pack, 12 + names, pack.length - 12 - names);
        // Both length fields shrink by the one dropped byte.
        cut.putInt(0, pack.length - 1).putInt(4, names - 1);
        assertNotNull(Game.invoke(load(cut.array(), 40000), "getImage", "/t1.i"));
    }
}
