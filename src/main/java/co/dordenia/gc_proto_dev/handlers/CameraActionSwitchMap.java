/*
 * Lookup table from a CameraJavascriptAction ordinal to a case number: takePhoto 1, takeVideo 2,
 * scanQRCode 3, unknown 4. The array length follows values(), unlisted constants stay 0, and a
 * constant missing at run time leaves its slot 0.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class CameraActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$CameraJavascriptAction;

    static {
        int[] map = new int[CameraJavascriptAction.values().length];
        try {
            map[CameraJavascriptAction.takePhoto.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[CameraJavascriptAction.takeVideo.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[CameraJavascriptAction.scanQRCode.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[CameraJavascriptAction.unknown.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$CameraJavascriptAction = map;
    }
}
