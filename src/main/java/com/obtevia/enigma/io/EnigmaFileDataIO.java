package com.obtevia.enigma.io;

/**
 * Reads and writes the .egm map files of template mode. A template, once chosen, becomes the
 * default data, so it holds the same header and MAP section as a saved map.
 */
public class EnigmaFileDataIO extends InjectionDataIO {
}
