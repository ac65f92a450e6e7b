package jp.co.valvilio.appmarket.common.java;

import java.lang.annotation.Annotation;

/**
 * Utilities for annotations.
 */
public final class AnnotationUtil {

    /** prohibit to new instance */
    private AnnotationUtil() {}

    /**
     * Return true if contains instance of type
     */
    public static boolean containsInstanceOf(Annotation[] annotations, Class<? extends Annotation> type) {
        // Matches only the exact annotation type, and returns on the first match. A null array
        // throws.
        for (Annotation e : annotations) {
            if (e.annotationType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get instance by type from annotations
     */
    public static <T extends Annotation> Object findByClass(Annotation[] annotations, Class<T> type) {
        // Returns the first annotation of exactly this type, or null when none is present.
        for (Annotation a : annotations) {
            if (a.annotationType().equals(type)) {
                return a;
            }
        }
        return null;
    }
}
