package jp.co.valvilio.appmarket.common.java;

/**
 * Convert the file size from byte.
 */
public class SizeUtil {

    private static final String SPACE = " ";

    /**
     * Convert byte size to label string.<br />
     * Use byte, KB, MB, GB unit label.
     * @param byteSize in byte
     * @param precision of label
     * @return byte size label
     */
    public static String byteSizeLabel(final long byteSize, int precision) {
        double v;
        String unit;
        // The comparisons are strict, so exactly 1024 bytes stays in bytes: "1024B ".
        if (1024 * 1024 * 1024 < byteSize) {
            v = byteSize / (1024d * 1024d * 1024d);
            unit = "GB";
        } else if (1024 * 1024 < byteSize) {
            v = byteSize / (1024d * 1024d);
            unit = "MB";
        } else if (1024 < byteSize) {
            v = byteSize / 1024d;
            unit = "KB";
        } else {
            v = byteSize;
            unit = "B" + SPACE;
        }
        // Fraction digits are truncated, not rounded. For example, 1100 bytes gives 1.07421875,
        // which is "1.07KB" with precision 2.
        String[] tokens = String.valueOf(v).split("\\.");
        String label = tokens[0];
        // Only the byte unit omits the fraction. It carries a trailing space instead.
        if (!("B" + SPACE).equals(unit)) {
            label += ".";
            for (int i = 0; i < precision && i < tokens[1].length(); i++) {
                label += tokens[1].substring(i, i + 1);
            }
        }
        label += unit;
        return label;
    }
}
