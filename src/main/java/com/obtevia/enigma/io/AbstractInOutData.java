/*
 * Holds the metadata of a saved data set: model, version, data type, title, comment and save time.
 * Setters record the values parsed from input, and the isValid methods then report whether those
 * values match what the concrete type expects. getDataType comes from the interface and is
 * supplied by subclasses.
 */
package com.obtevia.enigma.io;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInOutData implements InOutData {
    private static final String APPLICATION_NAME = "andriod-enigma";

    private String modelName = "";
    private String model = "";
    private String inVersion;
    private String inDataType;
    private String inModelName;
    private String title;
    private String comment;
    private String savedTime;

    public String getModelName() {
        return this.modelName;
    }

    public String getModel() {
        return this.model;
    }

    public String getVersion() {
        return this.inVersion;
    }

    /**
     * A null comment comes back as an empty string; any other value is trimmed of surrounding
     * whitespace.
     */
    public String getComment() {
        if (this.comment == null) {
            return "";
        }
        return StringUtils.trim(this.comment);
    }

    public String getTitle() {
        if (this.title == null) {
            return "";
        }
        return StringUtils.trim(this.title);
    }

    public void setVersion(String version) {
        this.inVersion = version;
    }

    /**
     * Stores the name twice: as the value read from input and as the current model name.
     */
    public void setModelName(String modelName) {
        this.inModelName = modelName;
        this.modelName = modelName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDataType(String dataType) {
        this.inDataType = dataType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * getVersion returns inVersion in this class, so this is true whenever a version has been set,
     * unless a subclass overrides getVersion to return an expected version.
     */
    public boolean isValidVersion() {
        if (inVersion != null && inVersion.equals(getVersion())) {
            return true;
        }
        return false;
    }

    /**
     * Every model name is accepted.
     */
    public boolean isValidModelName() {
        return true;
    }

    public boolean isValidDataType() {
        // Compares the data type read from input with the one the concrete class reports. An input
        // type that was never set fails the check.
        if (inDataType != null && inDataType.equals(getDataType())) {
            return true;
        }
        return false;
    }
    public String getApplicationName() {
        return APPLICATION_NAME;
    }

    public String getSavedTime() {
        return this.savedTime;
    }

    public void setSavedTime(String time) {
        this.savedTime = time;
    }

}
