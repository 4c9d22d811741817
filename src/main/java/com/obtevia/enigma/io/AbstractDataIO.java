package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * The header every data file starts with: one CSV line per field, its name and then its value,
 * ahead of the section marker of the data itself.
 */
public abstract class AbstractDataIO {

    private final static String VERSION = "VERSION";
    private final static String MODEL = "MODEL";
    private final static String MODEL_NAME = "MODELNAME";
    private final static String DATA_TYPE = "DATATYPE";
    private final static String SAVED_TIME = "SAVEDTIME";
    private final static String TITLE = "TITLE";
    private final static String COMMENT = "COMMENT";

    /**
     * Sets the field a header line names. Unknown names and lines without a value are skipped,
     * and an empty model leaves the data's model as it is, so shared default files fit any model.
     */
    protected void readHeaderLine(InOutData object, String[] line) {
        if (line.length < 2) {
            return;
        }
        String name = line[0];
        String value = line[1];
        if (VERSION.equals(name)) {
            object.setVersion(value);
        } else if (MODEL.equals(name)) {
            if (value.length() > 0) {
                object.setModel(value);
            }
        } else if (MODEL_NAME.equals(name)) {
            object.setModelName(value);
        } else if (DATA_TYPE.equals(name)) {
            object.setDataType(value);
        } else if (SAVED_TIME.equals(name)) {
            object.setSavedTime(value);
        } else if (TITLE.equals(name)) {
            object.setTitle(value);
        } else if (COMMENT.equals(name)) {
            object.setComment(value);
        }
    }

    protected void writeHeader(InOutData object, Writer writer) throws IOException {
        CSVWriter csvWriter = new CSVWriter(writer);
        csvWriter.writeNext(new String[] { VERSION, text(object.getVersion()) });
        csvWriter.writeNext(new String[] { MODEL, text(object.getModel()) });
        csvWriter.writeNext(new String[] { MODEL_NAME, text(object.getModelName()) });
        csvWriter.writeNext(new String[] { DATA_TYPE, text(object.getDataType()) });
        csvWriter.writeNext(new String[] { SAVED_TIME, text(object.getSavedTime()) });
        csvWriter.writeNext(new String[] { TITLE, text(object.getTitle()) });
        csvWriter.writeNext(new String[] { COMMENT, text(object.getComment()) });
        csvWriter.flush();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
