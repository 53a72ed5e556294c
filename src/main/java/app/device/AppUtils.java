package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppUtils {
    /**
     * Computes 2e-7 * (1852x)^2 / 0.74^x, which rises for x > 0, as the bisection requires. For x
     * = 1 it gives about 0.927.
     */
    private static float computeLoss(float loss) {
        return (float)(0.0000002f * Math.pow(1852.0f * loss, 2.0) / Math.pow(0.74f, loss));
    }

    public static String getVersionName(Context ctx) {
        String version = "1.0";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Computes tmp * (d + 0.2) / d, so d must be nonzero. For a = 1 and d = 0.2: 0.905 * 0.4 / 0.2
     * is about 1.81, which rounds to 2.
     */
    public static int computeRssi(float d, float a) {
        double tmp = (Math.pow(a, 2) * 0.67 / Math.pow(0.74f, a));

        double rssi = (tmp * (d + 0.2)) / d;

        return (int)Math.round(rssi);
    }

    // Bisection search for the distance whose computed loss rounds to the given rssi (at most 20 steps).
    public static float estimateDistance(float a, int rssi) {
        // The negated test also catches NaN. Any non-positive a becomes 1000, so the division at
        // 696 never divides by zero.
        if (!(a > 0))
        {
            a = 1000;
        }

        // Zero returns 0 without searching.
        if (rssi == 0) {
            return 0.0f;
        }

        // Searches between 0.1 and 100. loss is never negative, so a negative rssi leaves d0 at
        // 0.1.
        float d0 = 0.1f;
        float d1 = 0.1f;
        float dlow = 0.1f;
        float dhigh = 100;
        float loss;

        int maxCount = 20;

        float dv = 0;
        int count = 0;
        while (true) {
            loss = (computeLoss(d0) * (0.2f + a)) / a;

            if (loss < rssi) {
                dv = d1 - d0;
                if (d0 >= d1) {
                    dv = dhigh - d0;
                }
                dv /= 2.0f;
                d1 = d0;
                d0 += dv;

                dlow = d1;
            }
            else {
                dv = d0 - dlow;
                if (d0 >= d1) {
                    dv = d0 - d1;
                }
                dv /= 2.0f;
                d1 = d0;
                d0 -= dv;

                dhigh = d1;
            }

            // This check runs before the match test, so loss is evaluated up to 21 times. The
            // returned d0 is the point after the last move, not the one just evaluated.
            if (count == maxCount) {
                break;
            }

            if (Math.round(loss) == rssi) {
                break;
            }

            ++count;
        }

        return d0;
    }

    /**
     * Lines are joined without separators. Returns null if the asset cannot be opened or read.
     */
    public static String readAssetText(Context context, String name) {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        BufferedReader in = null;
        try {
            json = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            return buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (json != null) {
                    json.close();
                }
            }
            catch(IOException e) {
            }
        }

        return null;
    }
}
