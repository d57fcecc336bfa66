/*
 * Lookup table from an AssetType ordinal to a case number, with the order reversed from
 * AssetTypeOrdering: pdf is 1, video 2, audio 3 and image 4. A constant that is missing at run
 * time, or that is not listed, keeps slot value 0.
 */
package co.dordenia.gc_proto_dev;

import co.dordenia.gc_proto_dev.utils.AssetType;

public abstract class AssetTypeSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$utils$AssetType;

    static {
        int[] map = new int[AssetType.values().length];
        try {
            map[AssetType.pdf.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[AssetType.video.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[AssetType.audio.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[AssetType.image.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$utils$AssetType = map;
    }
}
