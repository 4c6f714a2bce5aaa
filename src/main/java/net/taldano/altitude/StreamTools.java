package net.taldano.altitude;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTools {
    /**
     * Reads the whole stream into memory and decodes it with the platform default charset. Both
     * streams are closed on success; on any exception the input stream is closed too, the
     * exception is logged and null is returned.
     */
    public static String streamToString(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int temp = 0;
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
            }
            out.close();
            in.close();
            return new String(out.toByteArray());
        }catch (Exception e){
            Log.e("edog",e.toString());
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
