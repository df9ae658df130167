/*
 * Converts between a value and a pixel distance using one linear factor, 0.16 times maxValue.
 * toPixels uses the absolute value, so negative values give positive pixels.
 */
package se.tortenix.smspark.view.timepicker;

public class Scaler {

    Ratio ratio;

    public Scaler(float maxValue) {
        ratio = new Ratio(maxValue);
    }

    public float toValue(int pixels) {
        return ratio.toValue(pixels);
    }

    public int toPixels(float value) {
        return ratio.toPixels(Math.abs(value));
    }

    private class Ratio{
        float factor;

        Ratio(float maxValue) {
            // For example, maxValue 100 gives factor 16, so value 2 becomes 32 pixels.
            factor = 0.160f * maxValue;
        }

        int toPixels(float value) {
            return (int) (factor * value);
        }

        float toValue(float pixelFloat) {
            return pixelFloat / factor;
        }
    }
}
