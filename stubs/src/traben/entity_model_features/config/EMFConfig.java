/*
 * Stand-in for Entity Model Features' config: the ids of the models it leaves vanilla.
 */
package traben.entity_model_features.config;

import java.util.LinkedHashSet;
import java.util.Set;

public class EMFConfig {
    public Set<String> modelsNamesDisabled = new LinkedHashSet<>();

    public boolean isModelDisabled(String id) {
        return modelsNamesDisabled.contains(id);
    }
}
