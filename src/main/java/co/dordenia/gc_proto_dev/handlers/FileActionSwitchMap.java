/*
 * Lookup table from a FileJavascriptAction ordinal to a case number: openChooser 1, saveImageAsset
 * 2, share 3, download 4, upload 5, cancelUpload 6, unknown 7. The numbers follow this listing,
 * not the enum order, so the slot at upload's ordinal holds 5 wherever upload is declared.
 * Unlisted constants, and constants missing at run time, leave their slot 0.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class FileActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$FileJavascriptAction;

    static {
        int[] map = new int[FileJavascriptAction.values().length];
        try {
            map[FileJavascriptAction.openChooser.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[FileJavascriptAction.saveImageAsset.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[FileJavascriptAction.share.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[FileJavascriptAction.download.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[FileJavascriptAction.upload.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[FileJavascriptAction.cancelUpload.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[FileJavascriptAction.unknown.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$FileJavascriptAction = map;
    }
}
