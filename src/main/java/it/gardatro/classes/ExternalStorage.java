package it.gardatro.classes;

import it.gardatro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Storage locations by name: "sdCard" is the primary external storage, "externalSdCard" a
 * removable card, present only when one is mounted.
 */
public class ExternalStorage {

    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<String, File>();
        // The first mount is always the primary storage; a further one is a removable card.
        ArrayList<File> mounts = Utils.getMounts();
        map.put("sdCard", mounts.get(0));
        if (mounts.size() > 1) {
            map.put("externalSdCard", mounts.get(1));
        }
        return map;
    }
}
