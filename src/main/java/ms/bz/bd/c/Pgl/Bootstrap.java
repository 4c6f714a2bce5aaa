package ms.bz.bd.c.Pgl;

import android.content.Context;

import java.io.File;

public final class Bootstrap {
    public static void init() {
        pbly.fx(65537, new o0());

        pbly.fx(65538, new p0());
        pbly.fx(65539, new q0());
        pbly.fx(65540, new r0());
        pbly.fx(65541, new s0());
        pbly.fx(65542, new t0());
        pbly.fx(65543, new u0());

        r1 globalManager = new r1();
        pbly.fx(196609, globalManager);
        pbly.fx(196610, globalManager);
        pbly.fx(196611, globalManager);

        pblw activityManager;
        if (pbli.fx()) {
            activityManager = new o1();
        } else {
            activityManager = new pblj();
        }
        pblw.fx(activityManager);

        pbly.fx(131073, activityManager);
        pbly.fx(131074, activityManager);

        com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{});
    }

    static boolean copyAssets(Context context, String oldPath, String newPath) {
        try {
            String[] fileNames = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}) + fileName, newPath + (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}) + fileName);
                }
            } else {
                throw null;
            }
        } catch (Exception e) {
                com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{});
            return false;
        }
        return true;
    }
}
