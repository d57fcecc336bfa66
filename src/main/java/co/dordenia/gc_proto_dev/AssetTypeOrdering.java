/*
 * Lookup table from an AssetType ordinal to a case number: image is 1, audio 2, video 3 and pdf 4.
 * The array is sized by values().length, so any constant not listed keeps 0. Each store sits in
 * its own try, so a constant missing at run time leaves its slot 0 instead of failing class
 * initialization.
 */
package co.dordenia.gc_proto_dev;

import co.dordenia.gc_proto_dev.utils.AssetType;

public abstract class AssetTypeOrdering {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$utils$AssetType;

    static {
        int[] map = new int[AssetType.values().length];
        try {
            map[AssetType.image.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[AssetType.audio.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[AssetType.video.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[AssetType.pdf.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$utils$AssetType = map;
    }
}
