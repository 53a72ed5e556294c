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
    private static float computeSteadyIntensity(float distance) {
        return (float)(0.0000002f * Math.pow(1852.0f * distance, 2.0) / Math.pow(0.74f, distance));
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
     * Computes steady * (flashDuration + 0.2) / flashDuration, so flashDuration must be nonzero. For
     * distance = 1 and flashDuration = 0.2: 0.905 * 0.4 / 0.2 is about 1.81, which rounds to 2.
     */
    public static int computeIntensity(float flashDuration, float distance) {
        double steady = (Math.pow(distance, 2) * 0.67 / Math.pow(0.74f, distance));

        return (int)Math.round((steady * (flashDuration + 0.2)) / flashDuration);
    }

    // Bisection search for the distance whose computed intensity rounds to the given one (at most 20 steps).
    public static float estimateDistance(float flashDuration, int intensity) {
        // The negated test also catches NaN. Any non-positive flashDuration becomes 1000, so the
        // division below never divides by zero.
        if (!(flashDuration > 0))
        {
            flashDuration = 1000;
        }

        // Zero returns 0 without searching.
        if (intensity == 0) {
            return 0.0f;
        }

        // Searches between 0.1 and 100. estimate is never negative, so a negative intensity leaves
        // d0 at 0.1.
        float d0 = 0.1f;
        float d1 = 0.1f;
        float dlow = 0.1f;
        float dhigh = 100;
        float estimate;

        int maxCount = 20;

        float dv = 0;
        int count = 0;
        while (true) {
            estimate = (computeSteadyIntensity(d0) * (0.2f + flashDuration)) / flashDuration;

            if (estimate < intensity) {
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

            // This check runs before the match test, so estimate is evaluated up to 21 times. The
            // returned d0 is the point after the last move, not the one just evaluated.
            if (count == maxCount) {
                break;
            }

            if (Math.round(estimate) == intensity) {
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
