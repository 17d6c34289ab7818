// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: returns the default text,
// String.format'ed with the arguments when some are given.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resourceId and systemType are ignored, so no translated text is looked up.
     */
    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        if (defaultText != null && args != null && args.length > 0) {
            return String.format(defaultText, args);
        }
        return defaultText;
    }
}
