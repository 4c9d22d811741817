/*
 * Reads and writes PumpData as CSV. Header lines come first, up to a line whose first cell is
 * exactly "PUMP". After that, three sections are read in a fixed order: switch and time, then
 * quantities, then percents. Each section is taken from the next line whose first cell matches
 * that section's pattern; non-matching lines are skipped. Writing emits the header, the marker and
 * the three section lines in the same order.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Pattern;

public class PumpDataIO extends AbstractDataIO implements InOutDataIO {

    private final static int TYPE_SWITCH = 1;
    private final static int TYPE_QUANTITY = 2;
    private final static int TYPE_PERCENT = 3;
    /**
     * The position in TYPES equals the type constant, so patterns[type] and TYPES[type] line up,
     * and slot 0 stands for the header state.
     */
    private final static int[] TYPES = { 0, TYPE_SWITCH, TYPE_QUANTITY, TYPE_PERCENT };

    private static Pattern[] patterns = {
            null,
            switchPattern(),
            quentityPattern(),
            percentPattern()
    };

    private String mark = "PUMP";

    @Override
    public void read(InOutData object, Reader reader) throws IOException {

        PumpData data = (PumpData) object;
        CSVReader csvReader = new CSVReader(reader);

        // A type of 0 means the marker has not been seen yet.
        int type = 0;

        String[] line;
        while ((line = csvReader.readNext()) != null) {

            if (type > 0) {
                // Only the first cell is checked. In the quantity section "1234" matches, but
                // "12345" is skipped as if it were an unrelated line.
                if (!patterns[type].matcher(line[0]).find()) {
                    continue;
                }

                switch (TYPES[type]) {
                    case TYPE_SWITCH:
                        readSwitch(data, line);
                        type++;
                        break;
                    case TYPE_QUANTITY:
                        readQuantity(data, line);
                        type++;
                        break;
                    case TYPE_PERCENT:
                        readPercent(data, line);
                        type++;
                        break;
                    default:
                }

            } else {

                if (mark.equals(line[0])) {
                    type = TYPE_SWITCH;
                } else {
                    // header
                    readHeaderLine(object, line);
                }
            }

            // After the percent section the type reaches 4, so any lines after it are not read.
            if (type >= TYPES.length) {
                break;
            }
        }
    }

    @Override
    public void write(InOutData object, Writer writer) throws IOException {

        PumpData data = (PumpData) object;
        CSVWriter csvWriter = new CSVWriter(writer);

        writeHeader(object,writer);

        csvWriter.writeNext(new String[] { mark });

        // The time is written through getTime, so a stored value below 100 is saved as 500.
        csvWriter.writeNext(new String[] { data.isSwitchOn() ? "1" : "0",
                String.valueOf(data.getTime()) });

        csvWriter.writeNext(getPumpQuantityArray(data));
        csvWriter.writeNext(getPumpPercentArray(data));
    }

    private void readSwitch(PumpData data, String[] line) {
        String value = line[0];
        // Any first cell other than "1" turns the switch off.
        if ("1".equals(value)) {
            data.setSwitchOn(true);
        } else {
            data.setSwitchOn(false);
        }

        if (line.length > 1) {
            try {
                data.setTime(Integer.parseInt(line[1]));
            } catch (Exception ex) {
                // An unparsable time is stored as 0, which getTime then reports as 500.
                data.setTime(0);
            }
        }
    }

    private void readQuantity(PumpData data, String[] line) {
        for (int i = 0; i < data.getQuantityDataCount() && i < line.length; i++) {
            // Cells past the tenth are ignored, and a shorter line keeps the earlier values. A
            // non-numeric cell after the first throws NumberFormatException out of read.
            data.setQuantity(i, Integer.valueOf(line[i]));
        }
    }

    private void readPercent(PumpData data, String[] line) {
        // Percents are cleared first, so a short line leaves the remaining entries at 0.
        // Quantities, by contrast, keep their previous values.
        for (int i = 0; i < data.getPercentDatas().length; i++) {
            data.setPercent(i, 0);
        }

        for (int i = 0; i < data.getPercentDataCount() && i < line.length; i++) {
            data.setPercent(i, Integer.valueOf(line[i]));
        }
    }

    private String[] getPumpQuantityArray(PumpData data) {
        String[] arr = new String[data.getQuantityDataCount()];
        for (int i = 0; i < data.getQuantityDataCount(); i++) {
            arr[i] = String.valueOf(data.getQuantity(i));
        }
        return arr;
    }

    private String[] getPumpPercentArray(PumpData data) {
        String[] arr = new String[data.getPercentDataCount()];
        for (int i = 0; i < data.getPercentDataCount(); i++) {
            arr[i] = String.valueOf(data.getPercent(i));
        }
        return arr;
    }

    private static Pattern switchPattern() {
        return Pattern.compile("^([01]{1})$");
    }

    private static Pattern quentityPattern() {
        // This accepts 1 to 4 digits, for quantity values up to 9999.
        return Pattern.compile("^([0-9]{1,4})$");
    }

    private static Pattern percentPattern() {
        // This accepts 1 to 3 digits, so a first percent cell of 1000 or more makes the line be
        // skipped.
        return Pattern.compile("^([0-9]{1,3})$");
    }
}
