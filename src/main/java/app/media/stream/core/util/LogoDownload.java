package app.media.stream.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.garderel.cordova.plugin.background.ForegroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Downloads a station logo and writes it to {@code <cacheDir>/SquareLogos/<id>-v<version>-s.png},
 * version being the text after "?v=" in the url, the file the services look for. It returns the
 * decoded Bitmap, or null when that fails, and also hands it to the de.garderel service, whose
 * rebuild shows logoBitmap.
 */
public class LogoDownload implements Callable<Bitmap> {

    private final String url;
    private final String id;
    private final Context context;
    private final ForegroundService service;

    public LogoDownload(String url, String id, ForegroundService service) {
        this(url, id, service, service);
    }

    protected LogoDownload(String url, String id, Context context) {
        this(url, id, context, null);
    }

    private LogoDownload(String url, String id, Context context, ForegroundService service) {
        this.url = url;
        this.id = id;
        this.context = context;
        this.service = service;
    }

    @Override
    public Bitmap call() {
        try {
            byte[] data = new ApiRequest("GET", url, "", "", "").fetch();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return null;
            }
            File directory = new File(context.getCacheDir(), "SquareLogos");
            directory.mkdirs();
            String version = url.substring(url.indexOf("?v=") + 3);
            try (FileOutputStream out = new FileOutputStream(new File(directory, id + "-v" + version + "-s.png"))) {
                out.write(data);
            }
            if (service != null) {
                service.logoBitmap = bitmap;
            }
            return bitmap;
        } catch (IOException ex) {
            return null;
        }
    }
}
