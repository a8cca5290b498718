/*
 * Holds one candidate value of an experiment: a name and a probability, with the name "__DEFAULT"
 * marking the default bucket. It is filled from JSON by updateFromJson and compared by name and a
 * near-equal probability.
 */
package com.norlarix.model.experiment;

import com.google.common.base.Objects;
import com.norlarix.utils.GeometryUtils;
import com.norlarix.utils.Logger;
import com.norlarix.utils.json.JsonObject;

/**
 * A potential value for a {@link com.norlarix.model.experiment.Experiment}.
 * Also includes a probability for this bucket.
 */
public class ExperimentBucket {
    private static String defaultName = "__DEFAULT";

    private String name;
    private double probability;

    public ExperimentBucket(String name) {
        this.name = name;
    }

    public ExperimentBucket() {
    }

    /**
     * @param json JsonObject with string for name and double for probability
     */
    public void updateFromJson(JsonObject json) {
        // Applies the JSON only when this bucket has no name yet or its name equals the JSON
        // "name"; otherwise it logs and keeps its values. A fresh bucket therefore takes any name,
        // e.g. "b", and later updates must carry "b".
        if (name == null || name.length() <= 0 || name.equals(json.getObject("name"))) {
            readName(json, "name");
            readProbability(json, "probability");

        } else {
            Logger.errorCaller("PVExperiment name is not matched for update " + name + " with name " + json.getObject("name"));
        }
    }

    private void readName(JsonObject json, String key) {
        // A missing name becomes the empty string.
        setName(json.getStringOrDefault(key, ""));
    }

    private void readProbability(JsonObject json, String key) {
        // Leaves the current probability unchanged when the key is absent; a bucket never given
        // one has 0.
        if (json.getValue(key) != null) {
            setProbability(json.getDoubleOrDefault("probability", 0D));
        }
    }

    public void setName(String name) {
        if (this.name == null || !this.name.equals(name)) {
            this.name = name;
        }
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public String getName() {
        return this.name;
    }

    public double getProbability() {
        return probability;
    }

    public boolean isDefault() {
        // Compared by exact name, so "__default" is not a default bucket.
        return defaultName.equals(name);
    }

    @Override
    protected Object clone() {
        // Copies the name and probability into a new bucket.
        ExperimentBucket clone = new ExperimentBucket(name);
        clone.setProbability(probability);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        boolean sameValue = true;
        if (o != this) {
            if (!(o instanceof ExperimentBucket)) {
                sameValue = false;
            } else {
                ExperimentBucket other = (ExperimentBucket) o;
                // Names must match exactly, both null included, while probabilities only need to
                // be nearly equal as judged by GeometryUtils.
                if ((name == null ? other.name != null : !name.equals(other.name))
                        || !GeometryUtils.nearlyEqualDouble(probability, other.probability)) {
                    sameValue = false;
                }
            }
        }

        return sameValue;
    }

    @Override
    public String toString() {
        return String.format("PVExperimentBucket<%s, %f>", name, probability);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, probability);
    }

}
