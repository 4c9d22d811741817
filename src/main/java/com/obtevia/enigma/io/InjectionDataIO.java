package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes a map file: the header, then a MAP marker line followed by one line per
 * throttle position (the position, then one value per engine-speed column from the lowest), and
 * for maps with dwell a DWELL marker line followed by one line of dwell values per column.
 */
public class InjectionDataIO extends AbstractDataIO implements InOutDataIO {

    private final static String MARK_MAP = "MAP";
    private final static String MARK_DWELL = "DWELL";

    @Override
    public void read(InOutData object, Reader reader) throws IOException {
        InjectionData data = (InjectionData) object;
        CSVReader csvReader = new CSVReader(reader);

        String section = null;
        String[] line;
        while ((line = csvReader.readNext()) != null) {
            if (MARK_MAP.equals(line[0]) || MARK_DWELL.equals(line[0])) {
                section = line[0];
            } else if (section == null) {
                readHeaderLine(object, line);
            } else if (section.equals(MARK_MAP)) {
                readMapLine(data, line);
            } else {
                readDwellLine(data, line);
            }
        }
    }

    @Override
    public void write(InOutData object, Writer writer) throws IOException {
        InjectionData data = (InjectionData) object;
        CSVWriter csvWriter = new CSVWriter(writer);

        writeHeader(object, writer);

        csvWriter.writeNext(new String[] { MARK_MAP });
        int columns = columnCount(data);
        for (int tps = data.minThrottlePosition(); tps <= data.maxThrottlePosition(); tps += data.scaleOfThrottlePosition()) {
            String[] row = new String[columns + 1];
            row[0] = String.valueOf(tps);
            for (int column = 0; column < columns; column++) {
                row[column + 1] = String.valueOf(data.getInjecton(tps, engineSpeed(data, column)));
            }
            csvWriter.writeNext(row);
        }

        if (data.hasDwell()) {
            csvWriter.writeNext(new String[] { MARK_DWELL });
            String[] row = new String[data.getDwellCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = String.valueOf(data.getDwellWithIndex(i));
            }
            csvWriter.writeNext(row);
        }
        csvWriter.flush();
    }

    /**
     * A line for a throttle position outside the map is skipped, and cells past the last column
     * are ignored; a cell that is not an integer throws NumberFormatException.
     */
    private void readMapLine(InjectionData data, String[] line) {
        int tps = Integer.parseInt(line[0]);
        if (tps < data.minThrottlePosition() || tps > data.maxThrottlePosition()) {
            return;
        }
        int columns = columnCount(data);
        for (int column = 0; column < columns && column + 1 < line.length; column++) {
            data.setInjection(Integer.parseInt(line[column + 1]), tps, engineSpeed(data, column));
        }
    }

    private void readDwellLine(InjectionData data, String[] line) {
        for (int i = 0; i < data.getDwellCount() && i < line.length; i++) {
            data.setDwellWithIndex(Integer.parseInt(line[i]), i);
        }
    }

    private static int columnCount(InjectionData data) {
        return (data.maxEngineSpeed() - data.minEngineSpeed()) / data.scaleOfEngineSpeed() + 1;
    }

    private static int engineSpeed(InjectionData data, int column) {
        return data.minEngineSpeed() + column * data.scaleOfEngineSpeed();
    }
}
