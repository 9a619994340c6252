package core;

import java.util.List;

/**
 * Tells which of the SDK's optional features the config lists.
 */
public class FeatureFilter {

    private final List<String> featureList;

    public FeatureFilter(List<String> featureList) {
        this.featureList = featureList;
    }

    public boolean isEnabled(String feature) {
        return featureList != null && featureList.contains(feature);
    }
}
