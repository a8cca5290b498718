/*
 * Models one set's rank in a contest. The constructor reads a "set" object through ModelCache, a
 * required "rank" integer and an optional "contest" object. The public setters let callers attach
 * a set, rank or contest directly, which matters when the ranking JSON carries no contest. The
 * entity id comes from "id", and no image URL is offered.
 */
package com.norlarix.model;

import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

public class ContestRanking extends Entity {

    /**
     * The set being ranked
     */
    private SetModel set;

    /**
     * The rank of the set
     */
    private int rank;

    /**
     * The contest information can be populated if ranking data comes from outside of the
     * contest
     */
    private Contest contest;

    public ContestRanking(JsonObject json) {
        super(json);
    }

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        // readSet and readContest keep their current values when their key is not an object, but
        // rank is always read.
        readSet(json, "set");
        readRank(json, "rank");
        readContest(json, "contest");
    }

    @Override
    protected String readEntityId(JsonObject json) {
        return json.getString("id");
    }

    @Override
    public void reset() {
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        return null;
    }

    private void readSet(JsonObject json, String fieldName) {
        JsonObject setJson = json.optJsonObject(fieldName);
        if (setJson != null) {
            // The cast assumes ModelCache resolves the "set" JSON to a SetModel.
            set = (SetModel) ModelCache.getInstance().getModel(setJson);
        }
    }

    /**
     * see {@link #set}
     */
    public void setSet(SetModel set) {
        this.set = set;
    }

    private void readRank(JsonObject json, String fieldName) {
        // getInt has no fallback, so "rank" is expected in every ranking object.
        rank = json.getInt(fieldName);
    }

    /**
     * see {@link #rank}
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    private void readContest(JsonObject json, String fieldName) {
        JsonObject contestJson = json.optJsonObject(fieldName);
        if (contestJson != null) {
            // Builds a fresh Contest from the nested JSON rather than looking it up in ModelCache.
            this.contest = new Contest(contestJson);
        }
    }

    public void setContest(Contest contest) {
        this.contest = contest;
    }

    public SetModel getSet() {
        return set;
    }

    public int getRank() {
        return rank;
    }

    public Contest getContest() {
        return contest;
    }
}
