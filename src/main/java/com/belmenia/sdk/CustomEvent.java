/*
 * Represents a named custom event with a creation time, an optional source and an optional map of
 * variables, and converts it to and from two forms: a JSON object for sending and a
 * comma-separated line for storage. createEventFromCsv parses the line that toCsv writes, turning
 * "null" or empty tokens back into null fields. The variables travel inside that line as Base64 of
 * their JSON text. toJson reports the time in whole seconds, while the CSV line keeps
 * milliseconds.
 */
package com.belmenia.sdk;

import android.text.TextUtils;
import android.util.Base64;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CustomEvent implements Event {
    private static final char CSV_DELIMITER = ',';
    private static final String JSON_VALUE = "name";
    private static final String JSON_DATE = "date";
    private static final String JSON_SOURCE = "source";
    private static final String JSON_VARS = "vars";

    /**
     * Expects "custom,name,millis,source[,base64vars]". String.split drops trailing empty tokens,
     * so a line ending in an empty vars field parses as four tokens. A date token that is not a
     * number throws NumberFormatException rather than ParseException.
     */
    public static CustomEvent createEventFromCsv(String csvString) throws ParseException {
        String[] tokens = csvString.split(CSV_DELIMITER + "");
        if (tokens.length < 4 || tokens.length > 5)
            throw new ParseException("Wrong number of tokens. Found <" + tokens.length + "> " +
                    "should be either 4 or 5", 0);
        if (!"custom".equals(tokens[0])) throw new ParseException("First token is not 'custom'", 0);
        // Vars are read only when a fifth token exists. toCsv writes the text "null" for a missing
        // source or missing vars, so "custom,open,1000,null,null" yields a null source and null
        // vars.
        String encodedVars = (tokens.length != 5 || tokenIsEmpty(tokens[4])) ? null : tokens[4];
        String source = tokenIsEmpty(tokens[3]) ? null : tokens[3];
        // An empty or "null" date falls back to the moment of parsing; otherwise the token is read
        // as epoch milliseconds, as toCsv writes them.
        Date createdAt = tokenIsEmpty(tokens[2]) ? new Date() : new Date(Long.valueOf(tokens[2]));
        String value = tokenIsEmpty(tokens[1]) ? null : tokens[1];
        return new CustomEvent(encodedVars, source, createdAt, value);
    }

    private static boolean tokenIsEmpty(String token) {
        return TextUtils.isEmpty(token) || "null".equals(token);
    }

    private String name = "";
    private String source;
    private Date createdAt = new Date();
    private HashMap<String, Object> vars = null;

    public CustomEvent() {
        super();
    }

    public CustomEvent(String value) {
        this();
        setValue(value);
    }

    public CustomEvent(String source, String value) {
        this(value);
        setSource(source);
    }

    public CustomEvent(String source, String value, JSONObject vars) {
        this(source, value);
        setVars(JSONMapper.toMap(vars));
    }

    /**
     * Called only by the CSV parser. Unlike the public constructors, it takes an explicit creation
     * time and Base64 vars, which getDecodedVars turns back into a map (null when absent or not
     * valid JSON).
     */
    private CustomEvent(String encodedVars, String source, Date createdAt, String value) {
        this(value);
        setSource(source);
        this.createdAt = createdAt;
        vars = getDecodedVars(encodedVars);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_VALUE, name);
            // Seconds since the epoch, truncated: a createdAt of 1500 ms is sent as 1.
            json.put(JSON_DATE, createdAt.getTime() / 1000);
            // The source and vars keys are left out entirely when absent, rather than sent as
            // null.
            if (!TextUtils.isEmpty(source)) json.put(JSON_SOURCE, source);
            if (vars != null) json.put(JSON_VARS, new JSONObject(vars));
        } catch (JSONException e) {
            Carnival.getLogger().e("Carnival", "Error converting CustomEvent to JSON: " + e.getLocalizedMessage());
        }

        return json;
    }

    @Override
    public String toCsv() {
        return "custom" + CSV_DELIMITER +
                name + CSV_DELIMITER +
                createdAt.getTime() + CSV_DELIMITER +
                source + CSV_DELIMITER +
                getEncodedVars();
    }

    public String getEncodedVars() {
        if (vars == null) return null;
        JSONObject json = new JSONObject(vars);
        // Encodes the platform default charset bytes of the JSON text; getDecodedVars reverses it
        // with the same Base64 flag and then maps the JSON back through JSONMapper.
        return new String(Base64.encode(json.toString().getBytes(), Base64.DEFAULT));
    }

    public HashMap<String, Object> getDecodedVars(String encodedVars) {
        if (encodedVars == null) return null;

        String decoded = new String(Base64.decode(encodedVars, Base64.DEFAULT));
        try {
            JSONObject json = new JSONObject(decoded);
            return JSONMapper.toMap(json);
        } catch (JSONException e) {
            Carnival.getLogger().e("Carnival", "Error converting vars String to JSON: " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public EventType getType() {
        return EventType.TYPE_CUSTOM;
    }

    public String getValue() {
        return name;
    }

    public void setValue(String value) {
        this.name = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        // A rejected source throws before the field changes, so the previous source is kept.
        if (!EventSource.isNameValid(source))
            throw new IllegalArgumentException("Event source (" + source + ") is not supported. See EventSource for valid sources");
        this.source = source;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public HashMap<String, Object> getVars() {
        return vars;
    }

    public void setVars(HashMap<String, Object> vars) {
        this.vars = vars;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CustomEvent)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        return (this.hashCode() == obj.hashCode());
    }

    @Override
    public int hashCode() {
        // Each field but vars is folded in as 29 * (previous + fieldHash), vars is added last; null
        // fields contribute 0.
        int hashCode = 29 * (348 + (name == null ? 0 : name.hashCode()));
        hashCode = 29 * (hashCode + (source == null ? 0 : source.hashCode()));
        hashCode = 29 * (hashCode + (createdAt == null ? 0 : createdAt.hashCode()));
        hashCode = hashCode + (vars == null ? 0 : vars.hashCode());
        return hashCode;
    }
}
