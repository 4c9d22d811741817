package com.obtevia.enigma.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads data from, and writes it to, a data file's text.
 */
public interface InOutDataIO {

    void read(InOutData object, Reader reader) throws IOException;

    void write(InOutData object, Writer writer) throws IOException;
}
