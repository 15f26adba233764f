/*
 * Tints colors equal to a stored target color, blending them toward a configured color by a
 * strength derived from a contrast value and the screen density, with an optional faint overlay.
 * The Context constructor reads the switch and colors from preferences and the density from
 * display metrics, so an instance keeps the settings read at creation.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import colors.IntPrefs;
import keys.PrefKeys;
import util.PrefUtils;

public class ContrastTint {
    private final boolean enabled;
    private final int blendColor;
    private final int overlayColor;
    private final int targetColor;
    private final float density;

    private static final int alphaLimit = (int) Math.round(0.02 * 255);

    public ContrastTint(Context context) {
        this(
                PrefUtils.getBoolean(context, PrefKeys.enabled, false),
                IntPrefs.getInt(context, PrefKeys.blendColor, 0),
                IntPrefs.getInt(context, PrefKeys.overlayColor, 0),
                IntPrefs.getInt(context, PrefKeys.targetColor, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public float computeAlpha(float contrastRatio) {
        if (density <= 0 || contrastRatio <= 0) {
            return 0;
        }

        // Example: ratio 2 at density 2 gives 2 + 4.5 × log1p(1) ≈ 5.12, returned as 0.0512; any
        // positive ratio gives at least 0.02.
        float alpha = 2f + 4.5f * (float) Math.log1p(contrastRatio / density);
        return Math.min(alpha / 100, 1f);
    }

    public int blendColor(int color, float alpha) {
        alpha = computeAlpha(alpha);

        int originalAlpha = Color.alpha(color);

        // The blend works on the opaque color, and the original alpha is put back at the end.
        color = ColorUtils.setAlphaComponent(color, 0xff);
        int out = IntPrefs.blend(color, blendColor, alpha);

        // computeAlpha returns 0 or at least 0.02, so the overlay is skipped only for a
        // non-positive density or ratio, or with no overlay color; it is added at alpha 5 (0.02 ×
        // 255 rounded).
        if (alpha > 0 && overlayColor != 0) {
            out = IntPrefs.composite(out, ColorUtils.setAlphaComponent(overlayColor, alphaLimit));
        }

        return ColorUtils.setAlphaComponent(out, originalAlpha);
    }

    public int adjustColor(int color, float alpha) {
        return enabled && matchesTarget(color) ? blendColor(color, alpha) : color;
    }

    public ContrastTint(boolean enabled, int blendColor, int overlayColor, int targetColor, float density) {
        this.enabled = enabled;
        this.blendColor = blendColor;
        this.overlayColor = overlayColor;
        this.targetColor = targetColor;
        this.density = density;
    }

    private boolean matchesTarget(int color) {
        // Only the argument's alpha is forced, so a target stored with any alpha other than 0xff
        // never matches.
        return ColorUtils.setAlphaComponent(color, 0xff) == targetColor;
    }

    public int adjustDefaultColor(float alpha) {
        return adjustColor(targetColor, alpha);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
