/*
 * Stand-in for the discord-ipc library (com.jagrosh.discordipc, the variant using gson's JsonObject),
 * which the registry does not serve. Only the members the client calls.
 */
package com.jagrosh.discordipc.entities;

import com.google.gson.JsonObject;

/** The activity sent with SET_ACTIVITY. */
public final class RichPresence {

    private final ActivityType activityType;
    private final String details;
    private final String state;
    private final long startTimestamp;

    RichPresence(ActivityType activityType, String details, String state, long startTimestamp) {
        this.activityType = activityType;
        this.details = details;
        this.state = state;
        this.startTimestamp = startTimestamp;
    }

    /** The activity object of SET_ACTIVITY; unset parts are left out. */
    public JsonObject toJson() {
        // Only the type, details, state and start time go into this stub's JSON, while the
        // library's RichPresence also carries an end time, images, party data and join, spectate
        // and match secrets.
        JsonObject json = new JsonObject();
        if (activityType != null) json.addProperty("type", activityType.ordinal());
        if (details != null) json.addProperty("details", details);
        if (state != null) json.addProperty("state", state);
        if (startTimestamp > 0) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", startTimestamp);
            json.add("timestamps", timestamps);
        }
        return json;
    }

    public static final class Builder {
        private ActivityType activityType;
        private String details;
        private String state;
        private long startTimestamp;

        public Builder setActivityType(ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setDetails(String details) {
            this.details = details;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        /** Epoch seconds. */
        public Builder setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
            return this;
        }

        public RichPresence build() {
            return new RichPresence(activityType, details, state, startTimestamp);
        }
    }
}
