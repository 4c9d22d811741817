package com.obtevia.enigma.io;

/**
 * Data that is saved to and read from a file: the header fields every data file carries, and the
 * type that tells which kind of data it is.
 */
public interface InOutData {

    String getTitle();
    void setTitle(String title);

    String getComment();
    void setComment(String comment);

    String getVersion();
    void setVersion(String version);

    String getModel();
    void setModel(String model);

    String getModelName();
    void setModelName(String modelName);

    String getSavedTime();
    void setSavedTime(String savedTime);

    String getDataType();
    void setDataType(String dataType);
}
