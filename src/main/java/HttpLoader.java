import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a scene pack that neither the jar nor the record stores hold, in a thread of its own.
 * The pack is kept as record 1 of the store that ImageArchive.openStream falls back to, listed in
 * 'PAK', and then the canvas loads the scene and its held script goes on.
 */
public class HttpLoader implements Runnable {

    private GameCanvas canvas;
    private String url;

    public void setListener(GameCanvas listener) {
        canvas = listener;
    }

    public void request(String address) {
        url = address;
        new Thread(this).start();
    }

    public void run() {
        String scene = canvas.requestedScene;
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                connection.close();
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            connection.close();
            String name = ImageArchive.stripPathSeparators(scene);
            SaveStore.delete(name);
            SaveStore store = new SaveStore();
            store.open(name);
            store.add(bytes.toByteArray());
            store.close();
            store.open("PAK");
            store.add(name.getBytes());
            store.close();
            canvas.loadError = null;
            canvas.loadScene(scene);
        } catch (Exception e) {
            canvas.loadError = "下载失败：" + scene;
            canvas.showMessage("无法下载场景，请稍后再试！", 1500, (byte) 0);
            canvas.pendingLoad = true;
        }
    }
}
