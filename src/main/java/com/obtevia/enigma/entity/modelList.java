package com.obtevia.enigma.entity;

/**
 * One entry of the model selection: the model code, its display name, maker and type, and the
 * model file holding its data. The free-trial entry has a name only.
 */
public class modelList {

    public String model;
    public String modelName;
    public String maker;
    public String enigmaType;
    public String filename;

    public modelList(String model, String modelName, String maker, String enigmaType, String filename) {
        this.model = model;
        this.modelName = modelName;
        this.maker = maker;
        this.enigmaType = enigmaType;
        this.filename = filename;
    }
}
