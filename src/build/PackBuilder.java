import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: writes each folder of a source directory as a .pak in the layout that
 * ImageArchive.load reads. Usage: PackBuilder SOURCE OUT [SOURCE OUT ...]
 */
public class PackBuilder {

    public static void main(String[] args) throws IOException {
        for (int a = 0; a + 1 < args.length; a += 2) {
            File[] folders = new File(args[a]).listFiles(File::isDirectory);
            if (folders == null) {
                continue;
            }
            new File(args[a + 1]).mkdirs();
            for (File folder : folders) {
                pack(folder, new File(args[a + 1], folder.getName() + ".pak"));
            }
        }
    }

    static void pack(File folder, File out) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            int size = bytes.length;
            // parseNames splits the names block at every '\r' byte, those of the sizes too, so a
            // size with a 13 in it gets one padding byte.
            if ((size & 0xff) == 13 || (size >> 8 & 0xff) == 13) {
                size++;
            }
            if (size >= 32768) {
                throw new IOException(file + ": entries must stay under 32 KB");
            }
            new DataOutputStream(names).writeInt(size);
            names.write(file.getName().getBytes("UTF-8"));
            names.write('\r');
            data.write(bytes);
            data.write(new byte[size - bytes.length]);
        }
        DataOutputStream pak = new DataOutputStream(new FileOutputStream(out));
        pak.writeInt(12 + names.size() + data.size());
        pak.writeInt(names.size());
        pak.writeInt(files.length);
        names.writeTo(pak);
        data.writeTo(pak);
        pak.close();
    }
}
