// Stand-in for the Affymetrix Fusion SDK's CHP reader registry (affymetrix.fusion.chp.FusionCHPDataReg):
// reads a CHP file whose data type a reader was registered for.
package affymetrix.fusion.chp;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FusionCHPDataReg {

    private static final Set<String> DATA_TYPES = ConcurrentHashMap.newKeySet();

    static void register(String... dataTypeIds) {
        DATA_TYPES.addAll(Set.of(dataTypeIds));
    }

    /**
     * Returns null when the file is of a format or data type that no registered reader takes.
     */
    public static FusionCHPData read(String fileName) throws IOException {
        FusionCHPData data = FusionCHPData.read(Path.of(fileName));
        return data != null && DATA_TYPES.contains(data.dataTypeId) ? data : null;
    }
}
