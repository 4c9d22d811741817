package com.obtevia.enigma.io;

/**
 * Reads and writes the .egp pump files of template mode. They hold the same header and PUMP
 * section as a saved pump file.
 */
public class EnigmaPumpDataIO extends PumpDataIO {
}
